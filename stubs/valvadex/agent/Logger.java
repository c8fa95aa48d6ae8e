package valvadex.agent;

// Stand-in for the agent (the host): its log, on standard output, at most once an interval for one id.
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {

	private static final Map<String, Long> last = new ConcurrentHashMap<>();

	public static boolean checkOk(String id, int seconds) {
		long now = System.currentTimeMillis();
		Long prev = last.get(id);
		if (prev != null && now - prev < seconds * 1000L) return false;
		last.put(id, now);
		return true;
	}

	public static void println(String id, int seconds, String text) {
		if (checkOk(id, seconds)) System.out.println("[" + id + "] " + text);
	}

	public static void println(String id, Throwable t) {
		System.out.println("[" + id + "] " + t);
	}
}
