package valvadex.agent.trace;

// Stand-in for the agent (the host): one transaction, with the records the agent got for it.
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.conf.ConfMTrace;
import valvadex.lang.step.SqlStepX;

public class TraceContext {

	public final long txid = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
	public long mtid;
	public Object option;
	public SqlStepX rs_async_sql;
	public long rs_async_stime;
	public long startTime = System.currentTimeMillis();
	public final Request req;
	public final Response res;
	public final List<String> records = new CopyOnWriteArrayList<>();

	public TraceContext(Request req, Response res) {
		this.req = req;
		this.res = res;
		if (ConfMTrace.mtid_mtrace_enabled) {
			mtid = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
		}
	}

	public long getElapsedTime() {
		return System.currentTimeMillis() - startTime;
	}

	public void record(String text, Throwable thr) {
		String line = "tx " + txid + ": " + text + (thr == null ? "" : " error=" + thr);
		records.add(line);
		System.out.println("[valvadex] " + line);
	}

	public static long getNextCallerStepId() {
		return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
	}

	public static String transferPOID() {
		return Long.toString(ProcessHandle.current().pid());
	}

	public String transferSPEC_URL1() {
		return req.getRequestURI();
	}

	public String transferMTID_CALLERTX(long stepId) {
		return mtid + "," + txid + "," + stepId;
	}
}
