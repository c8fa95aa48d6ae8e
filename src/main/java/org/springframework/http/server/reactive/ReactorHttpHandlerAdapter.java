/*
 * Starts or resumes an HTTP server transaction for each request handled by the reactor adapter,
 * then ties the returned Mono to that trace context. If the request already carries a
 * "wtp-tx-exchange" id with a known context, that context is reused. Otherwise a new transaction
 * is started and its txid is written into that header, where the header adapter and gateway filter
 * look for it.
 */
package org.springframework.http.server.reactive;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.http.reactor.RequestReact;
import valvadex.http.reactor.ResponseReact;
import valvadex.reactive.HookReactive;
import valvadex.spring3.WeaveConf;
import valvadex.util.CastUtil;

@Weaving
public class ReactorHttpHandlerAdapter {

	public Mono<Void> apply(HttpServerRequest reactorRequest, HttpServerResponse reactorResponse) {
		TraceContext ctx = null;
		
		// When this switch is off, ctx stays null and the Mono is returned without tracing.
		if( WeaveConf.springboot_reactor_handler_enabled) {
			boolean started= false;
			String txidStr = reactorRequest.requestHeaders().get("wtp-tx-exchange");
			
			if( txidStr != null) {
				long txid = CastUtil.clong(txidStr);
				ctx =TraceContextManager.getContext(txid);
				if( ctx != null   ) {
					started = true;
				}
			}
			// A header id that maps to no context also falls through to starting a new
			// transaction.
			if( started == false) {
				Request req =new RequestReact(reactorRequest);
				Response res = new ResponseReact(reactorResponse);
				ctx = TxTrace.startHttpTx(req, res);
				if( ctx != null ) {
					try {
						HookReactive.hookOperator();
						
						reactorRequest.requestHeaders().set("wtp-tx-exchange", Long.toString(ctx.txid));
					}catch(Throwable t) {
						Logger.println("spring-boot-3.0", t);
					}
				}
			}
		}

		
		Mono<Void> m = (Mono<Void>)OriginMethod.call();
		if( ctx == null) return m;
		
		// The context is detached here and passed explicitly to traceSubscriber, which wraps the
		// Mono with it.
		TraceContextManager.detach();
		
		return HookReactive.traceSubscriber(m, ctx);

	}
}
