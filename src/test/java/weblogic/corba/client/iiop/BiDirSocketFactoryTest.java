/*
 * Tests BiDirSocketFactory over plain TCP, with a ServerSocket standing in for the peer. Replies
 * arriving on the client socket go to the caller. Requests arriving on it come out as new
 * connections on the factory's own server socket. Answers written there, and the client's own
 * requests, go back over the single peer connection. A refused connect gives a DummySocket, both
 * directly and through the ORB's endpoint path.
 */
package weblogic.corba.client.iiop;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.sun.corba.se.impl.orbutil.ORBUtility;

import org.junit.Test;
import org.omg.CORBA.ORB;

import weblogic.corba.client.cluster.DummySocket;

/**
 * The bidirectional tunnel over plain TCP, against a peer that answers and calls back.
 */
public class BiDirSocketFactoryTest {

    /** A GIOP 1.2 message of the given type with a body of n bytes; flags bit 0 is the byte order. */
    static byte[] giop(int type, ByteOrder order, int n) {
	// The 12-byte header is magic, version 1.2, flags, type, then the body length in the chosen
	// order. The body bytes are filled with their own position, so misplaced bytes fail the array
	// checks. giop(0, LITTLE_ENDIAN, 1500) has flags 1 and length bytes DC 05 00 00.
	ByteBuffer b = ByteBuffer.allocate(12 + n).order(order).put("GIOP".getBytes()).put((byte) 1).put((byte) 2)
	    .put((byte) (order == ByteOrder.LITTLE_ENDIAN ? 1 : 0)).put((byte) type).putInt(n);
	while (b.hasRemaining()) b.put((byte) b.position());
	return b.array();
    }

    static BiDirSocketFactory factory() {
	BiDirSocketFactory f = new BiDirSocketFactory();
	// The factory needs an initialised ORB before use; this one uses the plain SSL factory so only
	// f itself does bidirectional work.
	f.initializeInterceptor(BiDirORBTest.orb("weblogic.corba.client.security.SSLORBSocketFactory"));
	return f;
    }

    /** Connects as the ORB does: the endpoint from an IOR first, then the socket. */
    static Socket orbConnect(int port) throws IOException {
	ORB orb = BiDirORBTest.orb(BiDirSSLORBSocketFactory.class.getName());
	BiDirSSLORBSocketFactory f = BiDirORBTest.factory(orb);
	return f.createSocket(f.getEndPointInfo(orb, ORBUtility.getIOR(orb.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + port + "/NameService")), null));
    }

    static int closedPort() throws IOException {
	// The port is bound and released at once, so a connect to it is expected to be refused.
	try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @Test(timeout = 20000)
    public void repliesToClientRequestsToServerSide() throws Exception {
	BiDirSocketFactory f = factory();
	try (ServerSocket peer = new ServerSocket(0); ServerSocket server = f.createServerSocket(0)) {
	    // The server socket the factory hands out listens on the same port the factory reports as
	    // its local address.
	    assertEquals(f.getLocalAddress().getPort(), server.getLocalPort());
	    Socket client = f.createSocket("127.0.0.1", peer.getLocalPort());
	    Socket remote = peer.accept();
	    // The reply is big-endian and the request little-endian, so the factory has to read the
	    // length field in both byte orders.
	    byte[] reply = giop(1, ByteOrder.BIG_ENDIAN, 2100), request = giop(0, ByteOrder.LITTLE_ENDIAN, 1500);
	    remote.getOutputStream().write(reply);
	    remote.getOutputStream().write(request);
	    assertArrayEquals(reply, client.getInputStream().readNBytes(reply.length));
	    // The peer's request does not show up on the client socket; it arrives on a new connection
	    // accepted from the factory's server socket.
	    Socket callback = server.accept();
	    assertArrayEquals(request, callback.getInputStream().readNBytes(request.length));
	    callback.getOutputStream().write(reply);
	    client.getOutputStream().write(request);
	    assertArrayEquals(reply, remote.getInputStream().readNBytes(reply.length));
	    // The callback's answer and the client's own request share the one peer connection and
	    // come out in the order written.
	    assertArrayEquals(request, remote.getInputStream().readNBytes(request.length));
	}
    }

    @Test(timeout = 20000)
    public void refusedConnectGivesDummySocket() throws Exception {
	Socket s = factory().createSocket("127.0.0.1", closedPort());
	assertTrue(s instanceof DummySocket);
	// The DummySocket exists but fails on use, so a caller sees the refusal only when it reads.
	assertThrows(IOException.class, s::getInputStream);
	assertTrue(orbConnect(closedPort()) instanceof DummySocket);
    }

    @Test(timeout = 20000)
    public void closeUnconnectedClosesTheRealSocket() throws Exception {
	Socket real = new Socket();
	// Closing an impl that never connected must still close the Socket it wraps.
	new BiDirSocketImpl(real, factory()).close();
	assertTrue(real.isClosed());
    }
}
