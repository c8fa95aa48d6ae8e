package io.belnofen.r2dbc.mysql.client;

// Stand-in for the r2dbc MySQL driver (served by no registry): a connection to one database.
public class Client {

	private final String host;
	private final int port;
	private final String database;

	public Client(String host, int port, String database) {
		this.host = host;
		this.port = port;
		this.database = database;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getDatabase() {
		return database;
	}
}
