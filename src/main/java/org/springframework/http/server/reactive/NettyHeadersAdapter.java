/*
 * When Netty headers are wrapped, adds trace propagation headers to them if they carry a
 * "wtp-tx-exchange" id that resolves to a trace context and multi-trace is enabled. $transfer
 * fills a temporary map, and its entries are then copied onto the Netty headers.
 */
package org.springframework.http.server.reactive;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;

@Weaving
final class NettyHeadersAdapter  {

	private HttpHeaders headers;

	NettyHeadersAdapter(HttpHeaders 	headers) {
		TraceContext ctx = null;
    	try {
    		String txidStr = headers.get("wtp-tx-exchange");
    		
    		if( txidStr != null && txidStr.length() > 0){
    			long txid = CastUtil.clong(txidStr);
    			ctx = TraceContextManager.getContext(txid);
    		}
    		
    		if(  ctx != null && ConfMTrace.mtrace_enabled ) {
    			Map<String, String> newHeader = new HashMap<String, String>();
    			$transfer(ctx, newHeader);
    			for( Map.Entry<String, String> e: newHeader.entrySet()){
    				// set replaces any value already present under each key rather than adding a
    				// second one.
    				headers.set(e.getKey(), e.getValue());
    			}
    			return;
    		}
    		
    	}catch(Throwable t) {
    		// Failures are logged only while errLogCount is positive, and each logged failure uses
    		// up one.
    		if( Logger.checkOk("NettyHeadersAdapter", 10) && errLogCount > 0 ){
    			Logger.println("NettyHeadersAdapter", t );
    			errLogCount--;
    		}
    	}
	}
	
	/**
	 * Static, so the budget of 30 logged failures is shared by all instances, and the code here
	 * never resets it.
	 */
	static int errLogCount = 30;
	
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
