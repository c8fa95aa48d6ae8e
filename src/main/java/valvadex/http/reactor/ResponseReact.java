/*
 * Adapts a Reactor Netty server response to the agent's Response view, giving its status as a
 * plain number.
 */
package valvadex.http.reactor;

import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.api.trace.Response;

public class ResponseReact implements Response {

	private final HttpServerResponse response;

	public ResponseReact(HttpServerResponse response) {
		this.response = response;
	}

	public int getStatus() {
		// The status is read at each call, so a late caller sees the status set by then.
		return response.status().code();
	}
}
