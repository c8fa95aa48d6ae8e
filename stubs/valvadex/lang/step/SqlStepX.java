package valvadex.lang.step;

// Stand-in for the agent (the host): a recorded SQL step.
public class SqlStepX {

	public int dbc;
	public int hash;
}
