package valvadex.agent.trace;

// Stand-in for the agent (the host): the live transactions and the one attached to each thread.
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {

	private static final Map<Long, TraceContext> live = new ConcurrentHashMap<>();
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static TraceContext getContext(long txid) {
		return live.get(txid);
	}

	/** Attaches ctx (none for null) to this thread and returns the one it replaces. */
	public static TraceContext attach(TraceContext ctx) {
		TraceContext prev = local.get();
		local.set(ctx);
		return prev;
	}

	public static void detach() {
		local.remove();
	}

	public static void register(TraceContext ctx) {
		live.put(ctx.txid, ctx);
	}

	public static void unregister(TraceContext ctx) {
		live.remove(ctx.txid);
	}
}
