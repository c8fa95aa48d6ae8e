package valvadex.agent.api.trace;

// Stand-in for the agent (the host): records outgoing HTTP calls of the thread's transaction.
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxHttpC {

	public static class Call {
		final TraceContext ctx;
		final HttpCallSpec spec;
		final long stime;

		Call(TraceContext ctx, HttpCallSpec spec) {
			this.ctx = ctx;
			this.spec = spec;
			this.stime = ctx.getElapsedTime();
		}
	}

	public static Call startHttpCall(HttpCallSpec spec) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		return ctx == null ? null : new Call(ctx, spec);
	}

	public static void endHttpCall(Call call, int code, String reason, Throwable thr) {
		if (call == null) return;
		HttpCallSpec s = call.spec;
		call.ctx.record("httpc " + s.driver + " " + s.host + ":" + s.port + s.url + " step=" + s.stepId + " status=" + code
				+ (reason == null ? "" : " " + reason) + " elapsed=" + (call.ctx.getElapsedTime() - call.stime), thr);
	}
}
