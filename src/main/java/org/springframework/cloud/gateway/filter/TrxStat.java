package org.springframework.cloud.gateway.filter;

import valvadex.agent.api.trace.TxHttpC;

/** What NettyRoutingFilter gathers for one routed call, reported when the routing ends. */
class TrxStat {

	TxHttpC.Call hctx;
	int code;
	String reason;
	Throwable thr;
}
