package io.belnofen.r2dbc.mysql;

// Stand-in for the r2dbc MySQL driver (served by no registry): a statement whose named parameters are sent as '?'.
public class Query {

	private final String sql;

	public Query(String sql) {
		this.sql = sql;
	}

	public String getFormattedSql() {
		return sql.replaceAll(":\\w+", "?");
	}
}
