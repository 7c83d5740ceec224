/*
 * Tests the HTTP tunnelling socket factory end to end. A server ORB listens on a persistent IIOP
 * port, a TunnelServer relays tunnel requests to it, and a client ORB runs the client initializer.
 * Each factory is handed that ORB before it opens a socket. The tests cover a GIOP exchange
 * through the tunnel, and the session cookie rewritten once a cluster list names a member. They
 * also cover the tunnel ending with its IIOP side and login failures from a bad answer or scheme.
 * A last test has a send storing a cookie while the receive thread is still in its own cookie
 * handling.
 */
package weblogic.corba.client.http;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.*;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.junit.*;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POAHelper;

import com.sun.net.httpserver.HttpServer;

import weblogic.corba.iiop.http.TunnelServer;

public class TunneledSocketFactoryTest {

	static ORB client;
	static TunnelServer tunnel;

	@BeforeClass
	public static void setUp() throws Exception {
		Properties p = new Properties();
		p.put("org.omg.CORBA.ORBClass", "com.sun.corba.se.impl.orb.ORBImpl");
		p.put("org.omg.CORBA.ORBSingletonClass", "com.sun.corba.se.impl.orb.ORBSingleton");
		// The port is reserved and released so the server ORB's persistent port is known before
		// the tunnel is pointed at it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		p.put("com.sun.CORBA.POA.ORBPersistentServerPort", "" + port);
		ORB server = ORB.init(new String[0], p);
		POAHelper.narrow(server.resolve_initial_references("RootPOA")).the_POAManager().activate();
		// The initializer property is added only after the server ORB exists, so only the client
		// ORB runs ClientORBInitializer.
		p.put("org.omg.PortableInterceptor.ORBInitializerClass.weblogic.corba.client.ClientORBInitializer", "");
		client = ORB.init(new String[0], p);
		tunnel = TunnelServer.start(0, "127.0.0.1", port);
	}

	static Socket open(TunnelServer t) throws Exception {
		TunneledSocketFactory f = new TunneledSocketFactory("http");
		// Every test gives the factory the client ORB before createSocket; open bundles the two
		// steps for the shared tunnel.
		f.initializeInterceptor(client);
		return f.createSocket("127.0.0.1", t.getPort());
	}

	@Test(timeout = 20000)
	public void locateRequestGetsItsReplyThroughTheTunnel() throws Exception {
		Socket s = open(tunnel);
		// GIOP 1.2 LocateRequest, id 1, KeyAddr "NameService"
		s.getOutputStream().write("GIOP\1\2\0\3\0\0\0\27\0\0\0\1\0\0\0\0\0\0\0\13NameService".getBytes("ISO-8859-1"));
		// The reply's 12-byte GIOP header is read whole; byte 7 is the message type, and 4 is a
		// LocateReply.
		byte[] h = new byte[12];
		new DataInputStream(s.getInputStream()).readFully(h);
		assertEquals("GIOP", new String(h, 0, 4, "ISO-8859-1"));
		assertEquals(4, h[7]);
	}

	@Test(timeout = 20000)
	public void sessionCookieTakesTheMemberHashOnceListed() throws Exception {
		// Once clusterList names member h9 at the tunnel's own address, later requests must carry
		// a session cookie rewritten to that member.
		tunnel.clusterList = "h9!127.0.0.1!" + tunnel.getPort();
		open(tunnel);
		String login = tunnel.lastSession;
		// The part up to and including '!' is kept and h9 appended; a login value "abc!x" gives
		// "JSESSIONID=abc!h9".
		String moved = "JSESSIONID=" + login.substring(0, login.indexOf('!') + 1) + "h9";
		// The rewritten cookie may arrive on a later request, so this polls; the test timeout
		// bounds the wait.
		while (!tunnel.cookies.contains(moved)) {
			Thread.sleep(50);
		}
		// The unmodified login cookie must have been sent as well.
		assertTrue(tunnel.cookies.contains("JSESSIONID=" + login));
	}

	@Test(timeout = 20000)
	public void receiveNotOkEndsTheTunnel() throws Exception {
		// Backlog 1 on loopback is enough for the single tunnel connection. Accepting it and
		// closing it at once ends the IIOP side, and the client stream must then report end of
		// file (-1).
		ServerSocket iiop = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try (TunnelServer t = TunnelServer.start(0, "127.0.0.1", iiop.getLocalPort())) {
			Socket s = open(t);
			iiop.accept().close();
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test(timeout = 20000, expected = ProtocolException.class)
	public void loginWithoutResultFails() throws Exception {
		// This server answers 200 with no body and sets no WL-Result header, so the login reply
		// lacks a result and createSocket must throw ProtocolException.
		HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		h.createContext("/", x -> {
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		h.start();
		TunneledSocketFactory f = new TunneledSocketFactory("http");
		f.initializeInterceptor(client);
		try {
			f.createSocket("127.0.0.1", h.getAddress().getPort());
		} finally {
			h.stop(0);
		}
	}

	@Test(timeout = 20000, expected = MalformedURLException.class)
	public void loginWithUnknownProtocolFails() throws Exception {
		// With "iiop" as the tunnel scheme the test expects the login URL to fail with
		// MalformedURLException.
		TunneledSocketFactory f = new TunneledSocketFactory("iiop");
		f.initializeInterceptor(client);
		f.createSocket("127.0.0.1", tunnel.getPort());
	}

	@Test(timeout = 20000)
	public void cookieFromASendWhileTheReceiveWritesCookies() throws Exception {
		HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		h.createContext("/", x -> {
			x.getResponseHeaders().set("WL-Result", "OK");
			x.getResponseHeaders().set("WL-Type", "1");
			x.getResponseHeaders().set("Conn-Id", "1");
			// Requests whose path contains "Send" get cookie n=1; all others, the login and
			// receive included, get JSESSIONID=a!b.
			x.getResponseHeaders().set("Set-Cookie", x.getRequestURI().getPath().contains("Send") ? "n=1" : "JSESSIONID=a!b");
			x.sendResponseHeaders(200, 1);
			x.getResponseBody().write('x');
			x.close();
		});
		h.start();
		// The receive thread waits inside its cookie loop until a send has stored cookie n (met after JSESSIONID).
		CountDownLatch in = new CountDownLatch(1), sent = new CountDownLatch(1);
		// Only threads whose name starts with "Tunneling" are held here. Other threads pass
		// straight through, so the login and the send are never blocked.
		TunneledSocketFactory f = new TunneledSocketFactory("http") {
			public void setTunnelCookiePrefix(String prefix) {
				if (Thread.currentThread().getName().startsWith("Tunneling")) {
					in.countDown();
					try {
						sent.await();
					} catch (InterruptedException e) {
					}
				}
				super.setTunnelCookiePrefix(prefix);
			}
		};
		f.initializeInterceptor(client);
		try {
			Socket s = f.createSocket("127.0.0.1", h.getAddress().getPort());
			in.await();
			// This one-byte write is the send whose reply carries n=1; only after it does the test
			// release the waiting receive thread.
			s.getOutputStream().write(new byte[1]);
			sent.countDown();
			assertEquals('x', s.getInputStream().read());
		} finally {
			h.stop(0);
		}
	}
}
