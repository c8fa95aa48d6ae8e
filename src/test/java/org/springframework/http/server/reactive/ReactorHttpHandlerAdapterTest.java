/*
 * Checks the woven ReactorHttpHandlerAdapter.apply end to end over real HTTP. Each request starts
 * a transaction, or joins the live one named in wtp-tx-exchange, and that transaction stays
 * attached inside the chain on another thread. Propagation headers are added to the request, and
 * the transaction is ended with its status. Also checks that NettyHeadersAdapter adds those
 * headers only when the named transaction is live.
 */
package org.springframework.http.server.reactive;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;

import valvadex.LiveTx;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring3.WeaveConf;

class ReactorHttpHandlerAdapterTest {

	/** The transaction attached to the thread in a signal of the chain, later and on another thread than apply. */
	final AtomicReference<TraceContext> inChain = new AtomicReference<>();

	String get(String path, String txid) {
		DisposableServer server = HttpServer.create().host("127.0.0.1").port(0).handle((req, res) -> {
			// The 5 ms delay moves the chain onto a timer thread, where doOnNext captures the
			// attached context. HostExample.original then answers with the request's headers, so
			// the test can read what was added.
			OriginMethod.set(() -> Mono.delay(Duration.ofMillis(5))
					.doOnNext(x -> inChain.set(TraceContextManager.getLocalContext()))
					.then(HostExample.original(req, res)));
			// apply runs on the handler's thread, the same one whose OriginMethod slot was set
			// just above.
			return new ReactorHttpHandlerAdapter().apply(req, res);
		}).bindNow();
		try {
			// A null txid sends an empty header, which names no live transaction, so a new one is
			// started.
			return HttpClient.create().headers(h -> h.set("wtp-tx-exchange", txid == null ? "" : txid))
					.get().uri("http://127.0.0.1:" + server.port() + path).responseContent().aggregate().asString().block();
		} finally {
			server.disposeNow();
		}
	}

	@Test
	void requestIsOneTransactionCarriedThroughTheChain() throws Exception {
		String body = get("/orders?id=1", null);
		TraceContext ctx = inChain.get();
		// The echoed headers show the adapter added the new txid and a caller value of
		// mtid,txid,stepId.
		assertTrue(body.contains("wtp-tx-exchange: " + ctx.txid), body);
		assertTrue(body.contains(ConfMTrace._trace_mtrace_caller_key + ": " + ctx.mtid + "," + ctx.txid + ","), body);
		LiveTx.await(ctx, 2);
		assertTrue(ctx.records.get(0).endsWith(": start GET /orders"));
		assertTrue(ctx.records.get(1).contains(": end GET /orders status=200 elapsed="), ctx.records.get(1));
		// Once ended, the transaction is no longer registered.
		assertNull(TraceContextManager.getContext(ctx.txid));

		TraceContext live = LiveTx.start("/gateway");
		get("/orders", Long.toString(live.txid));
		// A live txid in the header makes the chain reuse that same context instead of starting
		// another.
		assertSame(live, inChain.get());
		LiveTx.await(live, 2);
		// The request adds exactly one record to the existing transaction, after its start.
		assertEquals(2, live.records.size());

		// The switch is static, so finally restores it for later tests.
		WeaveConf.springboot_reactor_handler_enabled = false;
		try {
			assertEquals(-1, get("/orders", null).indexOf(ConfMTrace._trace_mtrace_poid_key));
			// This request's doOnNext stored null, so with the switch off no transaction is
			// attached in the chain.
			assertNull(inChain.get());
		} finally {
			WeaveConf.springboot_reactor_handler_enabled = true;
		}
	}

	@Test
	void propagationHeadersAreAddedOnlyForALiveTransaction() {
		TraceContext ctx = LiveTx.start("/in");
		HttpHeaders headers = new DefaultHttpHeaders().set("wtp-tx-exchange", ctx.txid);
		new NettyHeadersAdapter(headers);
		// Each value here comes from the live context: the process id, its request URI, and
		// mtid,txid first in the caller header.
		assertEquals(TraceContext.transferPOID(), headers.get(ConfMTrace._trace_mtrace_poid_key));
		assertEquals("/in", headers.get(ConfMTrace._trace_mtrace_spec_key1));
		assertTrue(headers.get(ConfMTrace._trace_mtrace_caller_key).startsWith(ctx.mtid + "," + ctx.txid + ","));

		// With mtid 0, one of the three headers added above is left out, giving three in all with
		// wtp-tx-exchange.
		ctx.mtid = 0;
		headers = new DefaultHttpHeaders().set("wtp-tx-exchange", ctx.txid);
		new NettyHeadersAdapter(headers);
		assertEquals(3, headers.size());

		// txid+1 names no live transaction, so only the header set here remains.
		headers = new DefaultHttpHeaders().set("wtp-tx-exchange", ctx.txid + 1);
		new NettyHeadersAdapter(headers);
		assertEquals(1, headers.size());
	}
}
