package io.belnofen.r2dbc.mysql.message.server;

// Stand-in for the r2dbc MySQL driver (served by no registry): a message from the server.
public interface ServerMessage {
}
