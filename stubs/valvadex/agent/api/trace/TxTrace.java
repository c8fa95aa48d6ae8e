package valvadex.agent.api.trace;

// Stand-in for the agent (the host): starts and ends HTTP transactions.
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {

	public static TraceContext startHttpTx(Request req, Response res) {
		TraceContext ctx = new TraceContext(req, res);
		TraceContextManager.register(ctx);
		TraceContextManager.attach(ctx);
		ctx.record("start " + req.getMethod() + " " + req.getRequestURI(), null);
		return ctx;
	}

	public static void endHttpTx(TraceContext ctx, Throwable thr) {
		TraceContextManager.unregister(ctx);
		ctx.record("end " + ctx.req.getMethod() + " " + ctx.req.getRequestURI() + " status=" + ctx.res.getStatus()
				+ " elapsed=" + ctx.getElapsedTime(), thr);
	}
}
