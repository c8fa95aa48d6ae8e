package org.springframework.http.server.reactive;

// Stand-in for the agent (the host) and Spring's side of it: serves HTTP on Reactor Netty at 127.0.0.1
// with the woven ReactorHttpHandlerAdapter.apply as handler; the answer lists the request's headers.
import java.util.Map;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.api.weaving.OriginMethod;

public class HostExample {

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		DisposableServer server = HttpServer.create().host("127.0.0.1").port(port).handle(HostExample::serve).bindNow();
		System.out.println("listening on http://127.0.0.1:" + server.port());
		server.onDispose().block();
	}

	static Mono<Void> serve(HttpServerRequest request, HttpServerResponse response) {
		OriginMethod.set(() -> original(request, response));
		return new ReactorHttpHandlerAdapter().apply(request, response);
	}

	/** What Spring's own apply does first, building the headers adapter, then an answer with the request's headers. */
	static Mono<Void> original(HttpServerRequest request, HttpServerResponse response) {
		new NettyHeadersAdapter(request.requestHeaders());
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : request.requestHeaders()) {
			text.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
		}
		return response.sendString(Mono.just(text.toString())).then();
	}
}
