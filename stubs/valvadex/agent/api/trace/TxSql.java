package valvadex.agent.api.trace;

// Stand-in for the agent (the host): records SQL steps and their fetches.
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

public class TxSql {

	public static SqlStepX sql(TraceContext ctx, int dbc, String sql, String param, int elapsed, Throwable thr) {
		SqlStepX step = new SqlStepX();
		step.dbc = dbc;
		step.hash = sql.hashCode();
		ctx.record("sql dbc=" + dbc + " hash=" + step.hash + " elapsed=" + elapsed + " [" + sql + "]"
				+ (param == null ? "" : " param=" + param), thr);
		return step;
	}

	public static void fetch(TraceContext ctx, int dbc, int hash, int count, int time) {
		ctx.record("fetch dbc=" + dbc + " hash=" + hash + " count=" + count + " time=" + time, null);
	}
}
