package valvadex.util;

// Stand-in for the agent (the host): a number from text, 0 when it is none.
public class CastUtil {

	public static long clong(Object value) {
		try {
			return Long.parseLong(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
