/*
 * Stand-in for the application server's kernel status: a client here never runs as an applet,
 * and the tunnelling URL is the servlet path itself.
 */
package weblogic.kernel;

public class KernelStatus {

	public static boolean isApplet() {
		return false;
	}

	public static String getTunellingURL(String path) {
		return path;
	}
}
