/*
 * Adapts a Reactor Netty server request to the agent's Request view, giving the HTTP method name
 * and the request path.
 */
package valvadex.http.reactor;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.api.trace.Request;

public class RequestReact implements Request {

	private final HttpServerRequest request;

	public RequestReact(HttpServerRequest request) {
		this.request = request;
	}

	public String getMethod() {
		return request.method().name();
	}

	public String getRequestURI() {
		// fullPath leaves out the query string, so a request for /orders?id=1 is reported as
		// /orders.
		return request.fullPath();
	}
}
