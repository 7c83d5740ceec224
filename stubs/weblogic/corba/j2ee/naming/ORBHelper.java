/*
 * Stand-in for the server's ORB helper: no ORB timeout (0), and the JVM's default SSLContext,
 * which the javax.net.ssl.* properties set.
 */
package weblogic.corba.j2ee.naming;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.omg.CORBA.ORB;

public class ORBHelper {

	private static final ORBHelper helper = new ORBHelper();

	public static ORBHelper getORBHelper() {
		return helper;
	}

	public int getORBTimeout(ORB orb) {
		return 0;
	}

	public SSLContext getSSLContext(ORB orb) {
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
