package valvadex.agent.api.trace;

// Stand-in for the agent (the host): what an outgoing HTTP call is.
public class HttpCallSpec {

	public String driver;
	public String host;
	public int port;
	public String url;
	public long stepId;
}
