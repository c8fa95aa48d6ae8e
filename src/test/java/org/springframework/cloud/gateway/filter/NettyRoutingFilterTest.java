/*
 * Checks the woven NettyRoutingFilter against a local Reactor Netty server. Each routed call is
 * recorded as an httpc step of the transaction named in the wtp-tx-exchange header, with its
 * status and reason or, when the connection fails, its error and status 0.
 */
package org.springframework.cloud.gateway.filter;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.cloud.gateway.support.ServerWebExchangeUtils.*;

import java.net.URI;

import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;

import valvadex.LiveTx;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;

class NettyRoutingFilterTest {

	final NettyRoutingFilter filter = new NettyRoutingFilter() {
		public int getOrder() {
			return 0;
		}
	};

	/** Routes to url as the gateway's own filter does, for the transaction named in the request header. */
	Mono<Void> route(String txid, String url) {
		MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/in").header("wtp-tx-exchange", txid));
		exchange.getAttributes().put(GATEWAY_REQUEST_URL_ATTR, URI.create(url));
		// The original filter body is a real GET that stores its response under
		// CLIENT_RESPONSE_ATTR, where the gateway keeps the client response.
		OriginMethod.set(() -> HttpClient.create().get().uri(url).response()
				.doOnNext(res -> exchange.getAttributes().put(CLIENT_RESPONSE_ATTR, res)).then());
		// The chain is null because the original body set above never calls it.
		return filter.filter(exchange, null);
	}

	@Test
	void routedCallIsTracedWithItsStatusOrError() throws Exception {
		DisposableServer server = HttpServer.create().host("127.0.0.1").port(0)
				.handle((req, res) -> res.status(req.uri().endsWith("missing") ? 404 : 200).send()).bindNow();
		String base = "http://127.0.0.1:" + server.port();
		TraceContext ctx = LiveTx.start("/in");
		String txid = Long.toString(ctx.txid);

		// An empty header names no transaction, so this call adds no record, as the final count of
		// four confirms.
		route("", base + "/ok").block();
		route(txid, base + "/ok").block();
		// The record is written in a callback that may finish after block returns, hence the wait.
		LiveTx.await(ctx, 2);
		route(txid, base + "/missing").block();
		LiveTx.await(ctx, 3);
		server.disposeNow();
		// After the server is gone the connection is refused, and block rethrows the error.
		assertThrows(Exception.class, () -> route(txid, base + "/missing").block());
		LiveTx.await(ctx, 4);

		assertEquals(4, ctx.records.size());
		String call = ": httpc SpringGateway 127.0.0.1:" + server.port();
		assertTrue(ctx.records.get(1).matches(".*" + call + "/ok step=\\d+ status=200 elapsed=\\d+"), ctx.records.get(1));
		// A 404 carries its reason phrase after the code.
		assertTrue(ctx.records.get(2).matches(".*" + call + "/missing step=\\d+ status=404 Not Found elapsed=\\d+"));
		// A failed connection has no status, so 0 is recorded along with the error.
		assertTrue(ctx.records.get(3).matches(".*/missing step=\\d+ status=0 elapsed=\\d+ error=.*Connection refused.*"), ctx.records.get(3));
	}
}
