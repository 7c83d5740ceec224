/*
 * Checks SSL IIOP through an HTTP CONNECT proxy that the test runs itself on daemon threads. The
 * static block starts the proxy and sets iiops.ProxyHost and iiops.ProxyPort. relay logs each
 * request line in connects, then answers 200 and copies bytes both ways, or answers 502 when the
 * target refuses. The test takes BiDirORBTest's tag-20 SSL path and checks the single CONNECT and
 * the chosen endpoint. After the server is destroyed, it checks that the 502 surfaces as
 * ConnectException.
 */
package weblogic.corba.client.security;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.omg.CORBA.ORB;

import weblogic.corba.client.iiop.BiDirORBTest;

/**
 * SSL IIOP through an HTTP CONNECT proxy, set by iiops.ProxyHost/iiops.ProxyPort (read once per class load).
 */
public class SSLORBSocketFactoryProxyTest {

    /**
     * Written by proxy threads and read by the test, hence a copy-on-write list.
     */
    static final List<String> connects = new CopyOnWriteArrayList<>();

    static {
	try {
	    ServerSocket proxy = new ServerSocket(0);
	    System.setProperty("iiops.ProxyHost", "127.0.0.1");
	    System.setProperty("iiops.ProxyPort", "" + proxy.getLocalPort());
	    // The accept loop ends only when accept throws IOException, which pump swallows.
	    pump(() -> { for (;;) relay(proxy.accept()); });
	} catch (IOException e) {
	    throw new ExceptionInInitializerError(e);
	}
    }

    interface Job { void run() throws IOException; }

    static void pump(Job job) {
	// Daemon threads keep the endless accept and copy loops from holding the JVM open, and an
	// IOException ends a job silently.
	Thread t = new Thread(() -> { try { job.run(); } catch (IOException end) { } });
	t.setDaemon(true);
	t.start();
    }

    /** A CONNECT proxy: 200 and relay both ways, or 502 when the target refuses. */
    static void relay(Socket in) throws IOException {
	BufferedReader r = new BufferedReader(new InputStreamReader(in.getInputStream()));
	String line = r.readLine();
	connects.add(line);
	while (!r.readLine().isEmpty());
	String[] to = line.split(" ")[1].split(":");
	try {
	    Socket out = new Socket(to[0], Integer.parseInt(to[1]));
	    // The extra X-Relay header means the factory has to read header lines past the status line
	    // up to the blank line.
	    in.getOutputStream().write("HTTP/1.1 200 Connection established\r\nX-Relay: test\r\n\r\n".getBytes());
	    pump(() -> in.getInputStream().transferTo(out.getOutputStream()));
	    pump(() -> out.getInputStream().transferTo(in.getOutputStream()));
	} catch (ConnectException refused) {
	    in.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes());
	}
    }

    @Test(timeout = 30000)
    public void sslThroughProxy() throws Exception {
	// With sslTag set, the server's IORs carry the SSL component (tag 20) instead of the CSIv2
	// list.
	BiDirORBTest.sslTag = true;
	ORB server = BiDirORBTest.sslServer();
	ORB client = BiDirORBTest.orb(SSLORBSocketFactory.class.getName());
	int port = BiDirORBTest.sslPort;
	try {
	    assertFalse(client.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + port + "/NameService")._non_existent());
	    // The single call must have gone through the proxy as exactly one CONNECT to the server's
	    // SSL port.
	    assertEquals(Arrays.asList("CONNECT 127.0.0.1:" + port + " HTTP/1.1"), connects);
	    assertEquals("tag 20", "127.0.0.1:" + port + " IIOP_SSL_WLS", BiDirORBTest.endPoint(client, server));
	    server.destroy();
	    ConnectException e = assertThrows(ConnectException.class,
		() -> new SSLORBSocketFactory().createSocket(new SSLEndPointInfo("127.0.0.1", port, "IIOP_SSL_WLS", null)));
	    // With the server gone the proxy answers 502, and the factory must report the status in
	    // the exception message.
	    assertEquals("HTTP error: 502", e.getMessage());
	} finally {
	    client.destroy();
	}
    }
}
