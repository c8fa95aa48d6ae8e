package valvadex.agent.api.trace;

// Stand-in for the agent (the host): the answer as the agent reads it.
public interface Response {

	int getStatus();
}
