package valvadex.util;

// Stand-in for the agent (the host): a map keyed by int.
public class IntKeyMap<V> extends java.util.HashMap<Integer, V> {
}
