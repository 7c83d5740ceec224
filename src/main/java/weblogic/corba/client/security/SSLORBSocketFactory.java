/*
 * Maps CORBA object references to socket endpoints and opens matching sockets through the ORB's
 * legacy socket-factory hook. getEndPointInfo reads an IOR's IIOP profile and picks, in order, a
 * TLS address from a CSIv2 mechanism list, an SSL port component, an SSL endpoint for the
 * NameService or INIT object key, and finally a clear-text endpoint. Each result is cached per IOR
 * in a shared table until clearCache empties it. createSocket turns an endpoint into a connected
 * socket, using the endpoint's SSL context or the default SSL factory, and tunnels through an HTTP
 * CONNECT proxy when system properties name one. The ORB timeout is fetched in getEndPointInfo and
 * applied by createSocket.
 */
package weblogic.corba.client.security;

import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.ior.iiop.IIOPAddress;
import com.sun.corba.se.spi.ior.iiop.IIOPProfileTemplate;
import com.sun.corba.se.spi.legacy.connection.ORBSocketFactory;
import com.sun.corba.se.spi.transport.SocketInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.UserException;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.SSL_SEC_TRANS;
import org.omg.CSIIOP.SSL_SEC_TRANSHelper;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANS;
import org.omg.CSIIOP.TLS_SEC_TRANSHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TAG_SSL_SEC_TRANS;
import org.omg.IOP.TaggedComponent;

import weblogic.corba.j2ee.naming.ORBHelper;

/**
 * ORBSocketFactory used to create SSL based Sockets for the IIOP_SSL_WLS
 * socket type.
 *
 */
public class SSLORBSocketFactory
    implements ORBSocketFactory
{
    //
    // Cache of SocketInfo per IOR
    //
    private Hashtable epiCache = new Hashtable();

    /**
     * Stays -1 until getEndPointInfo fetches the ORB's value; createSocket uses it as both connect
     * timeout and read timeout, in milliseconds as Socket defines them.
     */
    private int timeout = -1;


    //
    // Is debug output enabled?
    //
    private static final boolean getDebug() {
	// Boolean.getBoolean is true only for the value "true", ignoring case; a lookup refused by a
	// security manager counts as false.
	try {
	    return Boolean.getBoolean("weblogic.debug.client.ssl");
	}
	catch (Exception e) {
	    return false;
	}
    }

    private static final String getProxyHost() {
	try {
	    // Null when unset or unreadable, in which case createSocket connects directly.
	    return System.getProperty("iiops.ProxyHost");
	}
	catch (Exception e) {
	    return null;
	}
    }

    private static final int getProxyPort() {
	try {
	    // Integer.getInteger returns 80 when the property is unset or not an integer; a failed
	    // lookup yields 0, which createSocket treats as no proxy.
	    return Integer.getInteger("iiops.ProxyPort", 80);
	}
	catch (Exception e) {
	    return 0;
	}
    }


    //
    // Debugging?
    //
    protected static final boolean DEBUG = getDebug();

    //
    // Proxy host and port
    //
    private static final String proxyHost = getProxyHost();
    private static final int proxyPort = getProxyPort();


    //
    // Constructor
    //
    public SSLORBSocketFactory() {

	if (DEBUG) {
	    p("initialized");
	}


	//
	// install an implementation of the HostnameVerifier that will
	// always return 'true' only when host name verification is
	// explicitly disabled
	//
	boolean verify = true;
	// Any value other than "true" (case-insensitive), or a read refused by a security manager,
	// leaves verification on.
	try {
	    String prop =
		System.getProperty("weblogic.security.SSL.ignoreHostnameVerification");
	    if (prop != null) {
		if (prop.equalsIgnoreCase("true"))
		    verify = false;
	    }
	} catch (SecurityException se) {
	    // do nothing
	}


	try {

	    if (!verify) {
		// Sets the JVM-wide default verifier used by HttpsURLConnection, and only when the
		// property turned verification off.
		HttpsURLConnection.setDefaultHostnameVerifier (
		    new HostnameVerifier() {
			public boolean verify(String host, SSLSession session) {
			    return true;
			}
		    }
		);
	    }

	} catch (Exception ignore) { }


	try {

	    // get the default SSLContext and then the client session context

	    int cacheSize =
		Integer.getInteger("weblogic.security.SSL.clientSessionCacheSize", 1);
	    // The property defaults to caching one client session; any failure, such as no "Default"
	    // context or an invalid size, is swallowed and leaves the existing setting.
	    SSLContext.getInstance("Default").getClientSessionContext().
		setSessionCacheSize(cacheSize);

	} catch (Exception ignore) { }
    }


    //
    // ORBSocketFactory Methods
    //

    public ServerSocket createServerSocket(String type, int port)
	throws IOException
    {
	if (DEBUG) { p("createServerSocket(" + type + ", " + port + ")"); }

	// Compared with equals, so a null or any other type string gets a plain server socket.
	return "IIOP_SSL_WLS".equals(type) ?
	    SSLServerSocketFactory.getDefault().createServerSocket(port)
	  : ServerSocketFactory.getDefault().createServerSocket(port);
    }

    public SocketInfo getEndPointInfo(ORB orb, IOR ior, SocketInfo endPointInfo) {

	if (DEBUG) { p("getEndPointInfo(" + ior + ")"); }

	// Refetched on later calls for as long as the stored value is still negative.
	if (timeout < 0)
	    timeout = ORBHelper.getORBHelper().getORBTimeout(orb);

	//
	// cache
	//
	endPointInfo = (SocketInfo)epiCache.get(ior);


	//
	// !cache
	//
	if (endPointInfo == null) {

	    //
	    // Get the SSLContext from the ORB.
	    //
	    SSLContext ctx = ORBHelper.getORBHelper().getSSLContext(orb);

		if (DEBUG && ctx != null) {
		    p("getEndPointInfo() found SSLContext");
	    }

	    //
	    // Find the IIOP primary object address
	    //
	    boolean useTLS = true;	// support TLS or SSL

	    // Only the IOR's first profile is read, and it must be an IIOP profile for this cast.
	    IIOPProfileTemplate temp =
		(IIOPProfileTemplate)ior.getProfile().getTaggedProfileTemplate();
	    // Supplies the host for the SSL-port case and both host and port for the name-service and
	    // clear-text cases.
	    IIOPAddress primary = temp.getPrimaryAddress();

	    //
	    // Look for the TAG_CSI_SEC_MECH_LIST (33) tag containing a
	    // TAG_TLS_SEC_TRANS component
	    //
	    TaggedComponent[] comps =
		temp.getIOPComponents((com.sun.corba.se.spi.orb.ORB)orb,
				      TAG_CSI_SEC_MECH_LIST.value);

	    //
	    // Otherwise look for the TAG_SSL_SEC_TRANS (20) component
	    //
	    if (comps.length == 0) {
		comps = temp.getIOPComponents((com.sun.corba.se.spi.orb.ORB)orb,
					       TAG_SSL_SEC_TRANS.value);
		// Switches the decoding below to the SSL_SEC_TRANS layout.
		useTLS = false;
	    }

	    // With neither component present, only the object key can still select SSL.
	    if (comps.length > 0) {

		//
		// Found one/these tags, try and decode the IOR and
		// create an SSLEndPointInfo object with host/port for
		// targetting the socket connection
		//
		try {
		    // Component data is a CDR encapsulation that the codec decodes into an Any of the
		    // expected IDL type; a failed lookup or decode throws a UserException caught below.
		    CodecFactory codecFactory =
			CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory"));
		    // ENCODING_CDR_ENCAPS, GIOP 1.2
		    Encoding encoding = new Encoding(ENCODING_CDR_ENCAPS.value,
			(byte)1, (byte)2);
		    Codec codec = codecFactory.create_codec(encoding);

		    if (useTLS) {

			if (DEBUG) {
			    p("found " + comps.length +
				" CompoundSecMechList components");
			}

			// Only the first mechanism-list component is decoded.
			Any any = codec.decode_value(comps[0].component_data,
						     CompoundSecMechListHelper.type());
			CompoundSecMechList csml =
			    CompoundSecMechListHelper.extract(any);

			//
			// Find the TAG_TLS_SEC_TRANS (36) component in the list
			//
			if (csml.mechanism_list != null) {
			    // Every mechanism is scanned and each TLS match overwrites endPointInfo, so the
			    // last mechanism with addresses wins, using its first address.
			    for (int i = 0; i<csml.mechanism_list.length; i++) {
				TaggedComponent tlscomp =
				    csml.mechanism_list[i].transport_mech;
				if (tlscomp.tag ==
					      TAG_TLS_SEC_TRANS.value) {
				    any = codec.decode_value(tlscomp.component_data,
							     TLS_SEC_TRANSHelper.type());
				    TLS_SEC_TRANS tls
					= TLS_SEC_TRANSHelper.extract(any);
				    //
				    // Create the SSLEndPointInfo
				    //
				    if (tls.addresses.length > 0) {

					if (DEBUG) {
					    p("found TAG_TLS_SEC_TRANS component " +
						tls.addresses[0].host_name + ":" + tls.addresses[0].port);
					}

					// The IDL unsigned short port arrives as a Java short, so masking with 0xffff
					// restores ports above 32767, e.g. short -1 becomes 65535.
					endPointInfo = new SSLEndPointInfo(tls.addresses[0].host_name,
					    tls.addresses[0].port&0xffff,
					    "IIOP_SSL_WLS", ctx);
				    }
				}
			    }
			}

		    } else {	// SSL

			Any any = codec.decode_value(comps[0].component_data,
						     SSL_SEC_TRANSHelper.type());
			SSL_SEC_TRANS ssl = SSL_SEC_TRANSHelper.extract(any);

			if (DEBUG) {
			    p("found TAG_SSL_SEC_TRANS component " + ssl.port);
			}

			// The SSL component carries only a port, so the host comes from the primary address.
			endPointInfo = new SSLEndPointInfo
			    (primary.getHost(), ssl.port&0xffff, "IIOP_SSL_WLS", ctx);

		    }


		} catch (UserException ue) {
		    // A decode failure leaves endPointInfo null and falls through to the clear-text
		    // endpoint.
		    if (DEBUG) {
			ue.printStackTrace();
			p("problem decoding TLS/SSL components in IOR");
		    }
		}


	    //
	    // Catch case of SSL connection to NameService
	    //
	    } else {

		// Object key bytes become a String in the platform charset; only an exact "NameService" or
		// "INIT" selects SSL on the primary port.
		String oid = new String(ior.getProfile().getObjectKey().getId().getId());
		if (oid.equals("NameService") || oid.equals("INIT"))
		    endPointInfo = new SSLEndPointInfo(primary.getHost(),
			primary.getPort(), "IIOP_SSL_WLS", ctx);
	    }


	    //
	    // Make sure that we create an SocketInfo instance even if we
	    // can't find a TAG_TLS_SEC_TRANS component
	    //
	    if (endPointInfo == null) {
		// A null context and clear-text type make createSocket use the plain socket factory.
		endPointInfo = new SSLEndPointInfo
		    (primary.getHost(), primary.getPort(),
			"IIOP_CLEAR_TEXT", null);

		if (DEBUG) {
		    p("couldn't find TAG_TLS_SEC_TRANS component for " +
			ior.getTypeId());
		}
	    }


	    //
	    // Put it in the cache
	    //
	    epiCache.put(ior, endPointInfo);
	}

	// Later calls with an equal IOR return this cached entry without decoding until clearCache
	// runs.
	return endPointInfo;
    }

    //
    // Create a socket based on the endpoint type and info
    //
    public Socket createSocket(SocketInfo endPointInfo)
	throws IOException
    {
	if (DEBUG) { p("createSocket(" + endPointInfo.getHost() + ":" + endPointInfo.getPort() + ", " + endPointInfo.getType() + ")"); }

	SocketFactory fact = null;

	try
	{
	    // Compared by reference, which matches here because every endpoint built above uses the
	    // same interned literal.
	    if (endPointInfo.getType() == "IIOP_SSL_WLS") {
		if (((SSLEndPointInfo)endPointInfo).getContext() != null)
		    fact = ((SSLEndPointInfo)endPointInfo).getContext().getSocketFactory();
		else
		    fact = SSLSocketFactory.getDefault();

		// Proxying needs both a host and a positive port; the tunnelled socket returns without the
		// ORB timeout applied.
		if (proxyHost != null && proxyPort > 0)
		    return createProxySSLSocket((SSLSocketFactory)fact, endPointInfo.getHost(),
			endPointInfo.getPort(), proxyHost, proxyPort);

	    } else
		fact = SocketFactory.getDefault();


	    // The socket is created unconnected so that connect can take the timeout; 0 means wait
	    // indefinitely.
	    Socket sock = fact.createSocket();
	    sock.connect(new InetSocketAddress(endPointInfo.getHost(),
					       endPointInfo.getPort()), timeout);
	    sock.setSoTimeout(timeout);
	    return sock;
	}
	catch(IOException e)
	{
	    // The exception is rethrown unchanged; debug mode only adds a stack trace.
	    if (DEBUG) { e.printStackTrace(); }

	    throw e;
	}
	catch(IllegalStateException ise)
	{
	    if (DEBUG) { ise.printStackTrace(); }

	    throw ise;
	}
    }

    private static final Socket createProxySSLSocket(SSLSocketFactory fact,
	String host, int port, String proxyHost, int proxyPort)
	throws IOException
    {
	// Plain TCP to the proxy, opened without any timeout.
	Socket sock = SocketFactory.getDefault().createSocket(proxyHost, proxyPort);


	// E.g. host "srv", port 7002 sends "CONNECT srv:7002 HTTP/1.1" followed by a blank line.
	String connect = "CONNECT " + host + ":" + port + " HTTP/1.1\r\n\r\n";
	if (DEBUG) { p("Proxy conect: " + connect); }

	OutputStream os = sock.getOutputStream();
	os.write(connect.getBytes());
	os.flush();

	DataInputStream dis = new DataInputStream(sock.getInputStream());
	// DataInputStream.readLine reads a byte at a time, so no bytes after the header lines are
	// taken from the stream before the SSL layer reads it.
	String resp = dis.readLine();

	if (DEBUG) { p("Proxy response: " + resp); }

	if (resp == null) {
	  throw new ConnectException("Bad HTTP response");
	}

	StringTokenizer toks = new StringTokenizer(resp);
	try   {
	  // Skips the HTTP version; the next token is the status, so "HTTP/1.1 200 Connection
	  // established" passes while 407 throws.
	  toks.nextToken();
	  int code = Integer.parseInt(toks.nextToken());
	  if (code < 200 || code > 299) {
	      throw new ConnectException("HTTP error: " + code);
	  }

	  if (DEBUG) { p("Proxy connected: " + code); }

	} catch (NoSuchElementException nsee) {
	  throw new ConnectException("Bad HTTP response");
	} catch (NumberFormatException nfe) {
	  throw new ConnectException("Bad HTTP response");
	}

	// skip the remaining response headers
	String line = null;
	// Headers end at the first empty line or at end of stream.
	while ((line = dis.readLine()) != null && line.length() > 0) {
	  if (DEBUG) { p("Discarding: " + line); }
	}

	// Layers SSL over the tunnel, naming the target host and port; true makes closing the SSL
	// socket also close the proxy socket.
	return fact.createSocket(sock, host, port, true);
    }


    //
    // Debug output
    //
    protected static void p(String message) {
	System.err.println("<SSLORBSocketFactory> " + message);
    }


    /**
     * Forces the next getEndPointInfo for each IOR to decode again; the stored timeout is kept.
     */
    public void clearCache() {
	epiCache.clear();
    }
}
