package io.belnofen.r2dbc.mysql.client;

public class WeaveClientAccess {

	/** The agent's DB-connection id: the hash of mysql://host:port/database, the same for every client of one database. */
	public static int getDBC(Client client) {
		return ("mysql://" + client.getHost() + ":" + client.getPort() + "/" + client.getDatabase()).hashCode();
	}
}
