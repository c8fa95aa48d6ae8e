package valvadex;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

/** A live transaction on this thread, as the agent starts one for an incoming GET. */
public class LiveTx {

	public static TraceContext start(String uri) {
		return TxTrace.startHttpTx(new Request() {
			public String getMethod() {
				return "GET";
			}

			public String getRequestURI() {
				return uri;
			}
		}, () -> 200);
	}

	/** Waits up to two seconds for ctx to hold n records: some end in a callback after the caller has its answer. */
	public static void await(TraceContext ctx, int n) throws InterruptedException {
		for (int i = 0; i < 200 && ctx.records.size() < n; i++) Thread.sleep(10);
	}
}
