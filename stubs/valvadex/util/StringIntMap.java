package valvadex.util;

// Stand-in for the agent (the host): a map from text to int.
public class StringIntMap extends java.util.HashMap<String, Integer> {
}
