/*
 * Tunnels a bidirectional socket over HTTP requests to a WebLogic server. connectInternal sends a
 * login request and stores the connection ID, backend destination and cookies from the reply.
 * write posts each outgoing buffer as its own ClientSend request. run keeps issuing ClientRecv
 * requests and copies each response body into either this socket's output pipe or the paired
 * server impl's pipe. Every request is built by createURLConnection, which resends the cookies
 * gathered so far and rewrites JSESSIONID from the cluster-member table so that later requests
 * reach the same server.
 */
package weblogic.corba.client.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import weblogic.corba.client.iiop.BiDirSocketFactory;
import weblogic.corba.client.iiop.BiDirSocketImpl;
import weblogic.corba.iiop.http.TunnelUtils;
import weblogic.kernel.KernelStatus;

public class TunneledSocketImpl extends BiDirSocketImpl {

	/**
	 * Taken from the Conn-Id header of the login reply and sent with every send and receive
	 * request through TunnelUtils.getRequestArgs.
	 */
	private String connectionID;

	/**
	 * Taken from the WL-Dest header of the login reply; when non-null it is echoed back as a
	 * WL-Dest header on every later request.
	 */
	private String backendServerID;

	/**
	 * Only the two-argument constructor sets host and port; they are the fallback HTTP endpoint
	 * and form the host:port key into the cluster-member table.
	 */
	private String host;

	private int port;

	/**
	 * Cookie name to value, refreshed from every response; a later Set-Cookie with the same name
	 * replaces the stored value.
	 */
	private Hashtable cookies = new Hashtable();

	private static final String TUNNELING_URL_EXTENSION = "/a.tun";

    /**
     * Size of the buffer in run, so each read passes at most 1024 bytes to a pipe.
     */
    private static final int READ_PIPE_SIZE = 1024;
	
	/**
	 * Boolean.getBoolean gives false when the property is unset, and any exception, such as a
	 * SecurityException, also gives false.
	 */
	private static final boolean getDebug() {
		try {
			return Boolean.getBoolean("weblogic.debug.client.http");
		} catch (Exception ex) {
			return false;
		}
	}

    /**
     * Any exception while reading or parsing the property leaves the custom headers null.
     */
    private static final Properties getCustomHeaders() {
      String allProps = null;
      try {
        allProps = System.getProperty("weblogic.corba.client.customHeaders");
        return TunnelUtils.getProperties(allProps);
      }
      catch (Exception ex) {
        return null;
      }
    }
    
	/**
	 * Both values are computed once, when the class is loaded.
	 */
	private static final boolean DEBUG = getDebug();
    private static final Properties customHeaders = getCustomHeaders();

	/**
	 * Returns the factory as a TunneledSocketFactory.
	 */
	private TunneledSocketFactory getTunnelFactory() {
		// Every caller in this class uses the result directly, without a null check.
		if (factory instanceof TunneledSocketFactory) {
			return (TunneledSocketFactory) factory;
		}
		return null;
	}

	public TunneledSocketImpl(BiDirSocketFactory factory, String h, int p) {
		super(factory);
		this.host = h;
		this.port = p;
	}

	public TunneledSocketImpl(BiDirSocketFactory factory) {
		super(factory);
	}

	protected TunneledSocketImpl(TunneledSocketImpl impl, boolean server) throws IOException {
		super(impl, server);
	}

	/**
	 * This method ensures that we have an actual InetAddress for this socket
	 * address
	 */
	private InetSocketAddress getInetSocketAddr(String h, int p) {
		// If name resolution fails, it falls back to the InetSocketAddress(String, int)
		// constructor, which makes its own attempt at resolution.
		InetSocketAddress isa;
		try {
			InetAddress ia = InetAddress.getByName(h);
			isa = new InetSocketAddress(ia, p);
		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
			isa = new InetSocketAddress(h, p);
		}
		return isa;
	}

	/**
	 * Updates the list of cluster members contained in the response header of
	 * the connection.
	 */
	public void updateClusterMembers(URLConnection conn) { 
		// WL-List holds entries separated by '|', each of the form hash!host!port, with one more
		// port token when WL-Scheme is https. For example, "h1!srv!7001!7002" with https maps
		// "srv:7002" to "h1".
		String clusterList = conn.getHeaderField("WL-List");
		if (clusterList != null && clusterList.length() != 0) {
			String scheme = conn.getHeaderField("WL-Scheme");

			if (DEBUG) {
				p("updateClusterMembers() cluster list - "
						+ clusterList);
			}
			try {
				StringTokenizer st = new StringTokenizer(clusterList, "|");
				Hashtable ht = new Hashtable();
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					StringTokenizer t = new StringTokenizer(token, "!");
					String serverHash = t.nextToken();
					String serverHost = t.nextToken();
					String serverPort = t.nextToken();
					// If WL-Scheme is missing, scheme is null and this call throws, so control
					// reaches the catch below.
					if (scheme.equals("https")) {
						serverPort = t.nextToken();
					}
					ht.put(serverHost + ":" + serverPort, serverHash);
					if (DEBUG) {
						p("updateClusterMembers(" + serverHost + ":"
								+ serverPort + ")" + serverHash);
					}
				}
				// The new table is installed only after every entry parses; an entry with too few
				// tokens throws NoSuchElementException instead.
				getTunnelFactory().setClusterMembers(ht);
			} catch (Exception e) {
				// On any parse failure the existing cluster-member table is emptied rather than
				// kept.
				getTunnelFactory().getClusterMembers().clear();
				if (DEBUG) {
					p("updateClusterMembers() cannot parse cluster list - "
							+ clusterList + " " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Updates the cookies contained in the response header of the connection.
	 */
	private void readCookies(URLConnection conn) {
		// Scanning starts at header index 1 and stops at the first null key; i has already been
		// incremented, so i - 1 is the index of the matching key. For example, "JSESSIONID=abc!1;
		// path=/" stores JSESSIONID -> "abc!1".
		int i = 1;
		String name = null;
		String val = null;
		while ((val = conn.getHeaderFieldKey(i++)) != null) {
			if (val.equalsIgnoreCase("Set-Cookie")) {
				val = conn.getHeaderField(i - 1);
				int idx = val.indexOf(";");
				if (idx != -1) {
					val = val.substring(0, idx);
				}
				idx = val.indexOf("=");
				// A cookie with no '=' is also skipped.
				if (idx != -1 && idx < val.length() - 1) { // skip cookies
															// with an empty value
					name = val.substring(0, idx);
					val = val.substring(idx + 1, val.length());
					cookies.put(name, val);
				}
			}
		}
	}

	/**
	 * Write the tunneling cookies in the connection header.
	 */
	private void writeCookies(URLConnection conn) {
		// Runs for each new connection, so every request carries the newest cookies.
		Hashtable clusterMembers = getTunnelFactory().getClusterMembers();
		String tunnelPrefix = getTunnelFactory().getTunnelCookiePrefix();
		String hash = (String) clusterMembers.get(host + ":" + port);

		if (hash != null) { // this server is a known cluster member: the
                            // JSESSIONID cookie becomes the tunnel prefix
                            // followed by this server's hash
			String s = (String) cookies.get("JSESSIONID");

			// Until a prefix has been learned, JSESSIONID is sent exactly as the server set it.
			if (tunnelPrefix != null) {
				s = tunnelPrefix + hash;
				cookies.put("JSESSIONID", s);
			}
		}

		// write the cookies now
		String cookieString = null;
		// Iterates over a copy of the keys; Hashtable order is unspecified, so the cookie order in
		// the header can vary.
		Iterator it = new ArrayList(cookies.keySet()).iterator();
		while (it.hasNext()) {
			String key = (String) it.next();

			if (cookieString != null) {
				cookieString = cookieString + "; ";
			} else {
				cookieString = "";
			}

			String c = (String) cookies.get(key);
			// The prefix is learned once, from the JSESSIONID value up to and including its first
			// '!'. For example, "abc!123!456" gives the prefix "abc!".
			if (tunnelPrefix == null
					&& key.equals("JSESSIONID")) {
				getTunnelFactory().setTunnelCookiePrefix(
						c.substring(0, c.indexOf("!") + 1));
			}
			cookieString = cookieString + key + "=" + c;
		}

		if (DEBUG) {
			p("writeCookies " + cookieString);
		}
		// When no cookies are stored, no Cookie header is sent.
		if (cookieString != null) {
			conn.setRequestProperty("Cookie", cookieString);
		}
	}

	/**
	 * Send the parameters to the server, and read the connection parameters.
	 */
	// The "action" here is to get our connection ID.
	protected void connectInternal() throws IOException {
		// The login line is the factory's protocol name followed by fixed tokens, URL-encoded so
		// that it fits into the wl-login query parameter.
		String loginLine = URLEncoder.encode(getTunnelFactory()
				.getProtocolName()
				+ " dummy WLREQS "
				+ "10.3.5.0"
				+ " dummy \n");

		URLConnection conn = null ;

		// initial login request
		try {
			// The rand parameter gets a fresh value from TunnelUtils on each login.
			conn = createURLConnection(
				KernelStatus.getTunellingURL("/bea_wls_internal/iiop/ClientLogin")
					+ TUNNELING_URL_EXTENSION
					+ "?wl-login=" + loginLine
					+ "&rand=" + TunnelUtils.getNextRandom()
					+ "&" + "HL" + "=" + 12);
		} catch (IOException e) {
			if (DEBUG) {
				p(e.getMessage());
			}
			throw e;
		}
		
		InputStream is = null;
		try {
			is = conn.getInputStream();
	
			// Cookies and cluster members are read only after getInputStream has sent the request
			// and received the response headers.
			readCookies(conn);
			updateClusterMembers(conn);

			// A missing WL-Result means the peer does not speak this protocol, and anything other
			// than OK fails the connect.
			String res = conn.getHeaderField("WL-Result");
			if (res != null) {
				if (!res.equals("OK")) {
					// cannot do much besides error out on this ...
					throwProtocolException("Tunneling result not OK, result: '"
								+ res + "'");
				}
			} else {
				throwProtocolException("Tunneling result unspecified - is the HTTP server at host: '"
						+ host + "' and port: '" + port + "' a WebLogic Server?");
			}
	
			// The WL-Version header is read, but its value is discarded.
			conn.getHeaderField("WL-Version");
			// Without a connection ID no later send or receive could be addressed, so the connect
			// fails here.
			connectionID = conn.getHeaderField("Conn-Id");
			if (connectionID == null) {
				throwProtocolException("Tunneling could not ascertain a connection ID from the server");
			}
	
			backendServerID = conn.getHeaderField("WL-Dest");
	
			// The connection parameters are read from the body of the response.
			TunnelUtils.readConnectionParams(new DataInputStream(is));
		} finally {
			// Runs even when a ProtocolException was thrown, so the response body is always passed
			// to drainStream.
			TunnelUtils.drainStream(is);
		}

		if (DEBUG) {
			p("tunneled connect() succesful to host: '" + host + "' port: '"
					+ port + "' connectionID: '" + connectionID + "'");
		}
	}

	/**
	 * Connects to host and port for server socket
	 */
	protected void connect(SocketAddress address, int timeout)
			throws IOException {
		// Only delegates to the base class.
		super.connect(address, timeout);
	}

	/**
	 * Create a server socket impl.
	 */
	protected BiDirSocketImpl createServerImpl() throws IOException {
		// The copy constructor with server set to true gives the server-side impl whose outpipe
		// run fills with incoming requests.
		return new TunneledSocketImpl(this, true); // create a server socket with the
										// same connection id
	}

	/**
	 * Run loop to retrieve response(s) from the server and write them to the
	 * output pipe
	 */
	public void run() {
		// Each pass of the inner loop is one long receive request. Leaving both loops depends on
		// isClosed() or an exception, and every exit runs cleanUp.
		byte[] buf = new byte[READ_PIPE_SIZE];
		InputStream is = null;

        try {
			URLConnection conn = null;

			while (!isClosed()) {
				is = null;
				String res = null;
				int type = -1;

				while (!isClosed()) { // read loop

					if (DEBUG) {
						p("recv()");
					}
					long now = System.currentTimeMillis();
					
					conn = createURLConnection(
						KernelStatus.getTunellingURL("/bea_wls_internal/iiop/ClientRecv")
							+ TUNNELING_URL_EXTENSION
							+ TunnelUtils.getRequestArgs(connectionID)
					);

					is = conn.getInputStream();
					
					if (DEBUG) {
						p("run(): got connection in " + (System.currentTimeMillis() - now)
								+ "ms");
					}

					readCookies(conn);

					res = conn.getHeaderField("WL-Result");

					if (DEBUG) {
						java.util.Iterator i = conn.getHeaderFields().entrySet().iterator();
						String headers = "";
						while (i.hasNext()) {
							java.util.Map.Entry e = (java.util.Map.Entry)i.next();
							headers += "<" + e.getKey() + "=" + e.getValue() + ">, ";
						}
						p("run(): headers: " + headers);
					}

					// This throws, which ends run and triggers cleanUp.
					if (res == null) {
						throwProtocolException("Tunneling result unspecified - is the HTTP server at host: '"
								+ host + "' and port: '" + port + "' a WebLogic Server?");
					} else if (res.equals("RETRY")) {
						// retry read immediately
						if (DEBUG) {
							p("run(): retry request");
						}
						// On RETRY the body is discarded and a new receive request is sent at
						// once.
						is.close();
						continue;
					}

					// normal message, get type
					boolean requestType = false;
					// WL-Type 0, 2 or 3 sends the body to the server impl's pipe; any other
					// non-negative type sends it to this socket's pipe.
					type = -1;
					try {
						String typeHeader = conn
								.getHeaderField("WL-Type");
						if (typeHeader != null) {
							// A non-numeric WL-Type leaves type at -1, which the check below
							// rejects.
							type = Integer.parseInt(typeHeader);
							switch (type) {
							case 0:
							case 2:
							case 3:
								requestType = true;
								break;
							}
						}
					} catch (NumberFormatException nfe) {
						// do nothing
					}
					
					if (!res.equals("OK") || type < 0) {
						TunnelUtils.drainStream(is);
						throwProtocolException("Tunneling result not OK, result: '" + res
								+ "', id: '" + connectionID + "'");
					} else { // result OK
						int r = 0;

						// Reads until the end of this HTTP response, copying each chunk to the
						// chosen pipe, and flushes once after the whole body.
						now = System.currentTimeMillis();
						// read response from InputStream
						while ((r = is.read(buf)) >= 0) {
							// write received bytes to proper pipe
							if (requestType) {
								if (DEBUG) {
									p("run(): received ServerSocket request: "
											+ type
											+ " "
											+ r
											+ " bytes in "
											+ (System.currentTimeMillis() - now)
											+ "ms");
								}
								// write server socket request
								((TunneledSocketImpl) serverImpl).outpipe
										.write(buf, 0, r);
							} else {
								if (DEBUG) {
									p("run(): received Socket response: "
											+ type
											+ " "
											+ r
											+ " bytes in "
											+ (System.currentTimeMillis() - now)
											+ "ms");
								}
								// write socket response
								outpipe.write(buf, 0, r);
							}
							now = System.currentTimeMillis();
						}

						// send to appropriate pipe now
						if (requestType) {
							((TunneledSocketImpl) serverImpl).outpipe.flush();
						} else {
							outpipe.flush();
						}
					} // result OK

					is.close();
				}
			}
		} catch (ThreadDeath td) { // if ThreadDeath is thrown, we should rethrow it in case this 
			// A ThreadDeath is rethrown so that the thread still ends as stop() intends.
			throw td;			   // is the result of stop()
		} catch (Throwable t) {
			// Any other throwable, protocol errors included, ends the loop quietly apart from the
			// debug trace; only the current stream is closed here.
			if (DEBUG) {
				t.printStackTrace();
			}
			// cleanup
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ioe) {
				// ignore
			}
		} finally {
			// Always runs, whether the loop ended normally or by an exception.
			cleanUp();
		}
	}

	/**
	 * Each step catches its own IOException, so a failed close does not stop the steps after it.
	 */
	protected void cleanUp() {
		// remove the server impl from the factory
		factory.removeServerImpl(serverImpl);

		// close the streams
		try {
			outpipe.close();
		} catch (IOException ioe) {
			// ignore
		}
		try {
			((TunneledSocketImpl) serverImpl).outpipe.close();
		} catch (IOException ioe) {
			// ignore
		}
		try {
			((TunneledSocketImpl) serverImpl).close();
		} catch (IOException ioe) {
			// ignore
		}
	}

	/**
	 * Creates the specified URLConnection with the current request properties.
	 */
	protected URLConnection createURLConnection(String u)
			throws IOException {

		// used cached proxy host/port if defined
		String tunnelHost = getTunnelFactory().getTunnelHost();
		// A tunnel host cached on the factory, such as a proxy, takes precedence; otherwise the
		// host and port this socket was created with are used.
		int tunnelPort = getTunnelFactory().getTunnelPort();
		if (tunnelHost == null) { // otherwise use host/port configured initially
			tunnelHost = host;
			tunnelPort = port;
		}

		if (DEBUG) {
			p("createURLConnection() " + tunnelHost + ":" + tunnelPort + " -> "
					+ host + ":" + port + " url=" + u);
		}

		URL url = new URL(getTunnelFactory().getProtocolName(), tunnelHost,
				tunnelPort, u);
		URLConnection conn = url.openConnection();

		// The same factory timeout applies to both connect and read; for URLConnection, 0 means
		// wait without limit.
		conn.setConnectTimeout(factory.getTimeout());
		conn.setReadTimeout(factory.getTimeout());
		conn.setUseCaches(false);

        // Set any custom headers that are defined.
        TunnelUtils.setCustomRequestProperties(customHeaders, conn);
      
		writeCookies(conn);

		// Once set, WL-Dest sends every later request to the backend that answered the login.
		if (backendServerID != null) {
			conn.setRequestProperty("WL-Dest", backendServerID);
		}

		// pass the client's local address and port to the server
		conn.setRequestProperty("WL-Client-Address", getTunnelFactory()
				.getLocalAddress().getAddress().getHostAddress()
				+ ":"
				+ getTunnelFactory().getLocalAddress().getPort());

		// The connection is not yet opened; the caller triggers the request with getInputStream or
		// getOutputStream.
		return conn;
	}

	/**
	 * Sends the buffer to destination.
	 */
	protected synchronized void write(byte[] buf, int off, int len)
			throws IOException {
		// synchronized: one send request at a time

		if (isClosed()) {
			// A closed tunnel rejects writes before any HTTP request is made.
			throw new IOException("The tunnel is closed");
		}
		if (DEBUG) {
			p("send()");
		}

		// Each write becomes its own ClientSend request; the method is synchronized, so sends go
		// out one at a time in call order.
		URLConnection conn = createURLConnection(
			KernelStatus.getTunellingURL("/bea_wls_internal/iiop/ClientSend")
				+ TUNNELING_URL_EXTENSION
				+ TunnelUtils.getRequestArgs(connectionID)
		);
		
		InputStream is = null;
		try {
			// Output must be enabled before getOutputStream, which turns the request into an HTTP
			// POST.
			conn.setDoOutput(true);
	
			OutputStream os = conn.getOutputStream();
			os.write(buf, off, len);
			os.flush();
	
			is = conn.getInputStream();
	
			// The response headers are only read after getInputStream has finished the request.
			readCookies(conn);

			String res = conn.getHeaderField("WL-Result");
			// A missing result or any result other than OK raises a ProtocolException, and the
			// finally block still passes the body to drainStream.
			if (res != null
					&& !res.equals("OK")) {
				throwProtocolException("Tunneling result not OK, result: '" + res + "', id: '"
						+ connectionID + "'");
			} else if (res == null) {
				throwProtocolException("Tunneling result unspecified - is the HTTP server at host: '"
						+ host + "' and port: '" + port + "' a WebLogic Server?");
			}
		} finally {
			TunnelUtils.drainStream(is);
		}
	
	}

	private final void p(String msg) {
		// The identity hash code separates the debug lines of different socket instances.
		System.out.println("<TunneledSocketImpl (" + System.identityHashCode(this)
				+ ")>: " + msg);
	}
	
	private static void throwProtocolException(String s) throws ProtocolException {
		// The exception is built here so its stack trace can be printed in debug mode before it is
		// thrown.
		ProtocolException p = new ProtocolException(s);
		if (DEBUG) {
			p.printStackTrace();
		}
		throw p;
	}
}
