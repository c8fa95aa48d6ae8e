package com.github.vallelor.sql.db;

// Stand-in for the vallelor r2dbc driver (served by no registry): the rows of a result.
public class ResultSet {
}
