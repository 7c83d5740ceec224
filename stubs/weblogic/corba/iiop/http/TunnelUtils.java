/*
 * Stand-in for the server's HTTP tunnelling utilities that TunneledSocketImpl calls: custom
 * headers, request arguments, the login answer's parameters and stream draining.
 */
package weblogic.corba.iiop.http;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Properties;

public class TunnelUtils {

	private static final SecureRandom random = new SecureRandom();

	/** Parses "name=value" pairs separated by commas; null gives null. */
	public static Properties getProperties(String allProps) {
		if (allProps == null) {
			return null;
		}
		Properties props = new Properties();
		for (String pair : allProps.split(",")) {
			int idx = pair.indexOf('=');
			if (idx > 0) {
				props.setProperty(pair.substring(0, idx).trim(), pair.substring(idx + 1).trim());
			}
		}
		return props;
	}

	/** Sets each property as a request header; null properties set nothing. */
	public static void setCustomRequestProperties(Properties props, URLConnection conn) {
		if (props != null) {
			for (String name : props.stringPropertyNames()) {
				conn.setRequestProperty(name, props.getProperty(name));
			}
		}
	}

	public static int getNextRandom() {
		return random.nextInt(Integer.MAX_VALUE);
	}

	/** The query string of a send or receive request of the tunnel. */
	public static String getRequestArgs(String connectionId) {
		return "?connectionID=" + connectionId + "&rand=" + getNextRandom();
	}

	/** Reads the "name=value" lines of the login answer's body. */
	public static Properties readConnectionParams(DataInputStream in) throws IOException {
		Properties params = new Properties();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
		String line;
		while ((line = reader.readLine()) != null) {
			int idx = line.indexOf('=');
			if (idx > 0) {
				params.setProperty(line.substring(0, idx), line.substring(idx + 1));
			}
		}
		return params;
	}

	/** Reads the stream to its end and closes it; null is ignored. */
	public static void drainStream(InputStream in) throws IOException {
		if (in == null) {
			return;
		}
		byte[] buf = new byte[1024];
		while (in.read(buf) >= 0) {
		}
		in.close();
	}
}
