package io.belnofen.r2dbc.mysql.constant;

// Stand-in for the r2dbc MySQL driver (served by no registry): column types.
public enum MySqlType {
	NULL, INT, BIGINT, DOUBLE, VARCHAR
}
