package valvadex.agent.api.weaving;

// Stand-in for the agent (the host): call() runs the original body that the host handed in for this thread.
import java.util.function.Supplier;

public class OriginMethod {

	private static final ThreadLocal<Supplier<?>> origin = new ThreadLocal<>();

	public static void set(Supplier<?> body) {
		origin.set(body);
	}

	public static Object call() {
		return origin.get().get();
	}
}
