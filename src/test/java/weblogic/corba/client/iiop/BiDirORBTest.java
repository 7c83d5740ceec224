/*
 * Builds server and client ORBs the way a caller sets them up and checks the bidirectional SSL
 * socket factory over clear text and over SSL. orb() registers Spy in every ORB it makes. Spy
 * stores the request service contexts it sees, plus the vendor context of replies, in the static
 * map seen. When sslPort is set, Spy adds a TLS or SSL component to each IOR, so sslPort and
 * sslTag are shared state that each test has to reset. A static block creates the key store before
 * any SSL use. serve() exports a servant as NameService, and endPoint() reports which endpoint the
 * client factory picks.
 */
package weblogic.corba.client.iiop;

import static org.junit.Assert.*;

import com.sun.corba.se.impl.orbutil.ORBUtility;
import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.transport.SocketInfo;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CSIIOP.*;
import org.omg.IOP.Codec;
import org.omg.IOP.Encoding;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.*;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

import weblogic.corba.client.utils.VendorInfo;
import weblogic.corba.client.utils.VendorInfoHelper;

/**
 * A server ORB and a client ORB set up as a caller does it, over clear text and SSL.
 */
public class BiDirORBTest {

    /**
     * This service context id is looked for on both requests and replies, and it is also the key
     * under which seen stores it.
     */
    static final int VENDOR_INFO = 0x42454100;
    /**
     * Keyed by service context id, with -1 for the vendor context of a reply. It is a concurrent
     * map because interceptors may run on ORB threads other than the test's.
     */
    static final Map<Integer, byte[]> seen = new ConcurrentHashMap<>();
    /**
     * Set in post_init, so it belongs to whichever ORB was initialised last; the tests use it only
     * to encode and decode CDR encapsulations.
     */
    static Codec codec;
    /** When set, the server's IORs carry a CSIv2 TLS_SEC_TRANS component for localhost:sslPort. */
    public static int sslPort;
    /** ... or, when this is set too, an SSL_SEC_TRANS component (tag 20) with sslPort. */
    public static boolean sslTag;

    /** Test ORBInitializer: records the service contexts and adds the TLS/SSL component. */
    public static class Spy extends LocalObject implements ORBInitializer, ServerRequestInterceptor, ClientRequestInterceptor, IORInterceptor {
	public void pre_init(ORBInitInfo info) { }
	/**
	 * One object is registered as server, client and IOR interceptor, so a single instance sees
	 * all three kinds of calls.
	 */
	public void post_init(ORBInitInfo info) {
	    try {
		// Encoding 0 is CDR encapsulation, version 1.2, matching how the component and context
		// data are read back.
		codec = info.codec_factory().create_codec(new Encoding((short) 0, (byte) 1, (byte) 2));
		info.add_server_request_interceptor(this);
		info.add_client_request_interceptor(this);
		info.add_ior_interceptor(this);
	    } catch (UserException e) { throw new INTERNAL(e.toString()); }
	}
	public String name() { return "Spy"; }
	public void destroy() { }
	public void receive_request_service_contexts(ServerRequestInfo ri) {
	    // BAD_PARAM means the request carries no such context; the entry in seen then keeps
	    // whatever an earlier request stored.
	    for (int id : new int[] { VENDOR_INFO, BiDirInterceptor.BI_DIR_IIOP })
		try { seen.put(id, ri.get_request_service_context(id).context_data); } catch (BAD_PARAM none) { }
	}
	public void receive_request(ServerRequestInfo ri) { }
	public void send_reply(ServerRequestInfo ri) { }
	public void send_exception(ServerRequestInfo ri) { }
	public void send_other(ServerRequestInfo ri) { }
	public void send_request(ClientRequestInfo ri) { }
	public void send_poll(ClientRequestInfo ri) { }
	public void receive_reply(ClientRequestInfo ri) { seen.put(-1, ri.get_reply_service_context(VENDOR_INFO).context_data); }
	public void receive_exception(ClientRequestInfo ri) { }
	public void receive_other(ClientRequestInfo ri) { }
	public void establish_components(IORInfo info) {
	    // sslPort 0 means clear text, and the IORs get no security component.
	    if (sslPort == 0) return;
	    try {
		Any a = ORB.init().create_any();
		if (sslTag) {
		    // The (short) casts keep the low 16 bits, which CORBA reads as an unsigned short. A
		    // port above 32767 still arrives intact.
		    org.omg.SSLIOP.SSLHelper.insert(a, new org.omg.SSLIOP.SSL((short) 0, (short) 0, (short) sslPort));
		    info.add_ior_component(new TaggedComponent(org.omg.SSLIOP.TAG_SSL_SEC_TRANS.value, codec.encode_value(a)));
		    return;
		}
		// Without sslTag the IOR gets a CSIv2 list with one mechanism: TLS transport at
		// localhost:sslPort and empty AS and SAS layers.
		TLS_SEC_TRANSHelper.insert(a, new TLS_SEC_TRANS((short) 0, (short) 0, new TransportAddress[] { new TransportAddress("localhost", (short) sslPort) }));
		CompoundSecMech mech = new CompoundSecMech((short) 0, new TaggedComponent(TAG_TLS_SEC_TRANS.value, codec.encode_value(a)),
			new AS_ContextSec((short) 0, (short) 0, new byte[0], new byte[0]), new SAS_ContextSec((short) 0, (short) 0, new ServiceConfiguration[0], new byte[0][], 0));
		CompoundSecMechListHelper.insert(a, new CompoundSecMechList(false, new CompoundSecMech[] { mech }));
		info.add_ior_component(new TaggedComponent(org.omg.IOP.TAG_CSI_SEC_MECH_LIST.value, codec.encode_value(a)));
	    } catch (UserException e) { throw new INTERNAL(e.toString()); }
	}
    }

    /** An ORB set up as a caller does it, with the given legacy socket factory. */
    public static ORB orb(String factory, String... more) {
	// more holds name/value pairs and is applied after the fixed settings, so a pair can override
	// them; each value is read at i + 1.
	Properties p = new Properties();
	p.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
	p.put("org.omg.CORBA.ORBSingletonClass", "com.sun.corba.se.impl.orb.ORBSingleton");
	p.put("org.omg.PortableInterceptor.ORBInitializerClass.weblogic.corba.client.ClientORBInitializer", "");
	p.put("org.omg.PortableInterceptor.ORBInitializerClass." + Spy.class.getName(), "");
	p.put("com.sun.CORBA.legacy.connection.ORBSocketFactoryClass", factory);
	p.put("com.sun.CORBA.ORBServerHost", "127.0.0.1");
	for (int i = 0; i < more.length; i += 2) p.put(more[i], more[i + 1]);
	return ORB.init(new String[0], p);
    }

    static org.omg.CORBA.Object serve(ORB server) throws Exception {
	// The root POA must be active before a request can reach the servant.
	POA poa = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
	poa.the_POAManager().activate();
	// The servant only names a repository id. A _non_existent call on its reference needs nothing
	// more.
	org.omg.CORBA.Object obj = poa.servant_to_reference(new Servant() {
	    public String[] _all_interfaces(POA p, byte[] id) { return new String[] { "IDL:Test:1.0" }; }
	});
	((com.sun.corba.se.spi.orb.ORB) server).register_initial_reference("NameService", obj);
	return obj;
    }

    /* A key store (also the trust store) made before any SSL use: the JVM's default SSLContext reads it once. */
    static {
	try {
	    String ks = new File(Files.createTempDirectory("ks").toFile(), "ks.p12").getPath();
	    // keytool writes an RSA key pair for CN=localhost, valid for two days. A non-zero exit
	    // throws Error, so class loading stops before any test runs.
	    if (new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks,
		"-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").start().waitFor() != 0) throw new Error("keytool");
	    // One file serves as key store and trust store under one password, so the client trusts
	    // the key the server presents.
	    for (String s : new String[] { "keyStore", "trustStore" }) {
		System.setProperty("javax.net.ssl." + s, ks);
		System.setProperty("javax.net.ssl." + s + "Password", "secret");
	    }
	} catch (Exception e) {
	    throw new ExceptionInInitializerError(e);
	}
    }

    /** A server ORB listening with SSL on sslPort. */
    public static ORB sslServer() throws Exception {
	// The free port goes into sslPort before the server ORB exists, so the IORs it creates carry
	// the component with that port.
	try (ServerSocket free = new ServerSocket(0)) { sslPort = free.getLocalPort(); }
	// The listen socket of type IIOP_SSL_WLS on sslPort makes the server accept SSL there.
	ORB server = orb("weblogic.corba.client.security.SSLORBSocketFactory", "com.sun.CORBA.transport.ORBListenSocket", "IIOP_SSL_WLS:" + sslPort);
	serve(server);
	return server;
    }

    static BiDirSSLORBSocketFactory factory(ORB orb) {
	// The cast holds only for ORBs created with BiDirSSLORBSocketFactory as the legacy factory.
	return (BiDirSSLORBSocketFactory) ((com.sun.corba.se.spi.orb.ORB) orb).getORBData().getLegacySocketFactory();
    }

    /** The endpoint that the client's socket factory picks for the server's object: "host:port type". */
    public static String endPoint(ORB client, ORB server) throws Exception {
	// Stringifying the server's NameService and reading it back in the client gives the client its
	// own IOR object to ask its factory about.
	IOR ior = ORBUtility.getIOR(client.string_to_object(server.object_to_string(server.resolve_initial_references("NameService"))));
	SocketInfo ep = ((com.sun.corba.se.spi.orb.ORB) client).getORBData().getLegacySocketFactory().getEndPointInfo(client, ior, null);
	return ep.getHost() + ":" + ep.getPort() + " " + ep.getType();
    }

    /** The bidirectional factory inside the ORB's socket factory. */
    static BiDirSocketFactory tunnels(ORB orb) throws Exception {
	// The factory's inner BiDirSocketFactory is held in a non-public field named "factory", so it
	// is read by reflection.
	java.lang.reflect.Field f = BiDirSSLORBSocketFactory.class.getDeclaredField("factory");
	f.setAccessible(true);
	return (BiDirSocketFactory) f.get(factory(orb));
    }

    @Test(timeout = 30000)
    public void clearTextRequestCarriesVersionAndListenPoint() throws Exception {
	// Only the client uses the bidirectional factory. This test expects sslPort to be 0, so the
	// IORs are clear text.
	ORB server = orb("weblogic.corba.client.security.SSLORBSocketFactory");
	ORB client = orb(BiDirSSLORBSocketFactory.class.getName());
	BiDirSocketFactory tunnels = tunnels(client);
	try {
	    // _non_existent makes a real remote call, which fills seen through the interceptors on
	    // both ORBs.
	    assertFalse(client.string_to_object(server.object_to_string(serve(server)))._non_existent());
	    VendorInfo v = VendorInfoHelper.extract(codec.decode_value(seen.get(VENDOR_INFO), VendorInfoHelper.type()));
	    assertEquals("10.3.5", v.major + "." + v.minor + "." + v.servicePack);
	    // The reply must carry the same vendor bytes as the request.
	    assertArrayEquals("and the reply", seen.get(VENDOR_INFO), seen.get(-1));
	    // The BI_DIR context is decoded as a sequence of ListenPoint structs, so the struct type
	    // is built by hand to match.
	    TypeCode point = client.create_struct_tc("IDL:omg.org/IIOP/ListenPoint:1.0", "ListenPoint", new StructMember[] {
		new StructMember("host", client.get_primitive_tc(TCKind.tk_string), null),
		new StructMember("port", client.get_primitive_tc(TCKind.tk_ushort), null) });
	    org.omg.CORBA.portable.InputStream in = codec.decode_value(seen.get(BiDirInterceptor.BI_DIR_IIOP), client.create_sequence_tc(0, point)).create_input_stream();
	    assertEquals(1, in.read_ulong());
	    java.net.InetSocketAddress local = tunnels.getLocalAddress();
	    // read_ushort returns a Java short; masking with 0xffff restores ports above 32767, so
	    // 50000, read as -15536, becomes 50000 again.
	    assertEquals(local.getAddress().getHostAddress() + ":" + local.getPort(), in.read_string() + ":" + (in.read_ushort() & 0xffff));
	} finally {
	    client.destroy();
	    server.destroy();
	}
	// Checked after destroy: destroying the client ORB must mark the peer as gone in the factory.
	assertTrue("destroy tells the factory", tunnels.isPeerGone());
    }

    @Test(timeout = 30000)
    public void sslNameServiceAndTlsComponent() throws Exception {
	ORB server = sslServer();
	ORB client = orb(BiDirSSLORBSocketFactory.class.getName());
	try {
	    // The corbaloc address is the server's SSL listen port itself, so this call succeeds only
	    // if the client's socket speaks SSL there.
	    org.omg.CORBA.Object ns = client.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + sslPort + "/NameService");
	    assertFalse(ns._non_existent());
	    BiDirSSLORBSocketFactory f = factory(client);
	    IOR ior = ORBUtility.getIOR(client.string_to_object(server.object_to_string(server.resolve_initial_references("NameService"))));
	    SocketInfo ep = f.getEndPointInfo(client, ior, null);
	    assertEquals("localhost:" + sslPort + " IIOP_SSL_WLS", endPoint(client, server));
	    // The same SocketInfo object comes back for the same IOR, showing the factory caches
	    // endpoints.
	    assertSame(ep, f.getEndPointInfo(client, ior, null));
	    server.destroy();
	    while (ep == f.getEndPointInfo(client, ior, null)) Thread.sleep(50);	// tunnel end clears the cache
	} finally {
	    // Reset in finally so ORBs made later by any test publish no SSL component.
	    sslPort = 0;
	    client.destroy();
	}
    }
}
