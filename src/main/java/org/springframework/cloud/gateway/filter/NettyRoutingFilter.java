/*
 * Traces the gateway's outbound routing as an HTTP client call inside the transaction whose id
 * comes from the "wtp-tx-exchange" exchange attribute or request header. Before the routed Mono is
 * obtained, filter looks up the trace context and starts the call with the host, port and path of
 * the target URL. It stores the call handle in a TrxStat that it also sets as the context option.
 * The returned Mono records any error in that TrxStat and, on its terminal signal, reads the
 * status from the client response attribute and ends the call. $transfer writes propagation
 * headers into a map.
 */
package org.springframework.cloud.gateway.filter;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;
import java.util.Map;

import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClientResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;

@Weaving
public abstract class NettyRoutingFilter implements GlobalFilter, Ordered {

	
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		
		// Shared by the error and finally hooks below, and created outside the try so those hooks
		// have it even when setup fails.
		TrxStat trStat = new TrxStat();
		
		try {

			TraceContext ctx = null;
			String txidStr = exchange.getAttribute("wtp-tx-exchange");
	
			// The exchange attribute takes precedence, and the request header is read only when
			// the attribute is absent or empty.
			if( txidStr != null && txidStr.length() > 0 ){
				long txid = CastUtil.clong(txidStr);
				ctx = TraceContextManager.getContext(txid);
			}else {
				txidStr = exchange.getRequest().getHeaders().getFirst("wtp-tx-exchange");
				if( txidStr != null && txidStr.length() > 0){
					long txid = CastUtil.clong(txidStr);
					ctx = TraceContextManager.getContext(txid);
				}
			}
	
			if (ctx != null) {
	
	            URI requestUrl = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
	            
	            if (requestUrl != null) {
	            	
	            	HttpCallSpec spec = new HttpCallSpec();
	            	spec.driver ="SpringGateway";
	            	spec.host = requestUrl.getHost();
	            	spec.port = requestUrl.getPort();
	            	spec.url = requestUrl.getPath();
	            	spec.stepId  = TraceContext.getNextCallerStepId();
	            	
	            	trStat.hctx = TxHttpC.startHttpCall( spec);
	
	        		ctx.option = trStat;
	        	}else {
	        		Logger.println("SpringGW", 60, "warning GATEWAY_REQUEST_URL_ATTR is null");
	        	}
	           
	        }	

        } catch (Throwable e) {
        	Logger.println("SpringGW", 10, "filter start: "+e);
        } 
	        
        // The trace setup above runs before this call, and any failure there is only logged, so
        // routing still proceeds.
        Mono<Void> out = (Mono<Void>)  OriginMethod.call()
        ;
        
        return out
        	.doOnError(thr -> {
        		trStat.thr = thr;
        	})
        	.doFinally(signal -> {
        		try {
    	        	TraceContext ctx = null;
    	
    	    		String txidStr = exchange.getAttribute("wtp-tx-exchange");
    	
    	    		if( txidStr != null && txidStr.length() > 0 ){
    	    			long txid = CastUtil.clong(txidStr);
    	    			ctx = TraceContextManager.getContext(txid);
    	    		}else {
    	    			txidStr = exchange.getRequest().getHeaders().getFirst("wtp-tx-exchange");
    	    			if( txidStr != null && txidStr.length() > 0){
    	    				long txid = CastUtil.clong(txidStr);
    	    				ctx = TraceContextManager.getContext(txid);
    	    			}
    	    		}
        		
        			Object clientRes = exchange
        				.getAttributes()
        				.get(ServerWebExchangeUtils.CLIENT_RESPONSE_ATTR);
        			// Status is read before endHttpCall so that code and reason are filled in. If
        			// the attribute is missing or is not an HttpClientResponse, they keep whatever
        			// TrxStat holds.
        			status( clientRes, trStat);

	                TxHttpC.endHttpCall( trStat.hctx, trStat.code, trStat.reason, trStat.thr);
	                   
	            } catch (Throwable t) {
	            	Logger.println("SpringGW", 10, "filter end: "+t);
	            }       		
        	});
        
        
	}
	
	private void status(Object res, TrxStat trStat) {
		try {
			if (res instanceof HttpClientResponse) {
				HttpClientResponse response = (HttpClientResponse) res;
				HttpResponseStatus status = response.status();
				trStat.code = status.code();
				// A reason phrase is kept only for non-200 codes, so 404 stores its phrase while
				// 200 leaves reason untouched.
				if (trStat.code != 200) {
					trStat.reason = status.reasonPhrase();
				}
			}
		} catch (Throwable t) {
			Logger.println("SpringGW", 120, "filter status: "+t);
		}
	}
	
	
	/**
	 * Writes the propagation headers into the given map and returns the caller step id it used, or
	 * 0 when no caller header was added.
	 */
	private long $transfer(TraceContext ctx, Map<String,String> headers) {

		long stepId = 0;
		
		try {
			
			//always sent
			headers.put(ConfMTrace._trace_mtrace_poid_key
					, TraceContext.transferPOID());
			
		
			if (ConfMTrace.stat_mtrace_enabled) {
				//stat
				headers.put(ConfMTrace._trace_mtrace_spec_key1
						, ctx.transferSPEC_URL1());
			}
			
			
			// A caller step id is drawn only when the multi-trace id is enabled and the context
			// has a non-zero mtid.
			if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
				stepId = TraceContext.getNextCallerStepId() ;
		
				headers.put(ConfMTrace._trace_mtrace_caller_key
						, ctx.transferMTID_CALLERTX(stepId));
			}
			
			
		} catch (Throwable e) {
			Logger.println("SpringGW", 10, "transfer: "+e);
		}
		
		return stepId;
	}
	
	
}
