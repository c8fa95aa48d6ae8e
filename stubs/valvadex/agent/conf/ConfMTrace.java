package valvadex.agent.conf;

// Stand-in for the agent (the host): the multi-trace settings.
public class ConfMTrace {

	public static String _trace_mtrace_poid_key = "x-valvadex-poid";
	public static String _trace_mtrace_spec_key1 = "x-valvadex-spec";
	public static String _trace_mtrace_caller_key = "x-valvadex-caller";
	public static boolean mtrace_enabled = true;
	public static boolean stat_mtrace_enabled = true;
	public static boolean mtid_mtrace_enabled = true;
}
