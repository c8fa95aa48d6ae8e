package valvadex.agent.api.trace;

// Stand-in for the agent (the host): the incoming request as the agent reads it.
public interface Request {

	String getMethod();

	String getRequestURI();
}
