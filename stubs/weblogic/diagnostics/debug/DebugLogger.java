/*
 * Stand-in for the server's debug logger: on when the system property weblogic.debug.<name> is
 * true, and then it prints to standard error.
 */
package weblogic.diagnostics.debug;

public class DebugLogger {

	private final String name;

	private DebugLogger(String name) {
		this.name = name;
	}

	public static DebugLogger getDebugLogger(String name) {
		return new DebugLogger(name);
	}

	public boolean isDebugEnabled() {
		return Boolean.getBoolean("weblogic.debug." + name);
	}

	public void debug(String message) {
		System.err.println("<" + name + "> " + message);
	}
}
