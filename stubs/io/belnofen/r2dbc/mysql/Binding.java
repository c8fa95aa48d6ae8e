package io.belnofen.r2dbc.mysql;

// Stand-in for the r2dbc MySQL driver (served by no registry): the parameters of one execution.
public class Binding {

	private final MySqlParameter[] parameters;

	public Binding(MySqlParameter... parameters) {
		this.parameters = parameters;
	}

	public MySqlParameter[] getParameters() {
		return parameters;
	}
}
