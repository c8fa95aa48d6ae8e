/*
 * A runtime switch, true by default, for tracing requests through the woven Reactor handler
 * adapter.
 */
package valvadex.spring3;

public class WeaveConf {

	public static boolean springboot_reactor_handler_enabled = true;
}
