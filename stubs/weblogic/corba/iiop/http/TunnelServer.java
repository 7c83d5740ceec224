/*
 * Stand-in for the application server's HTTP tunnelling endpoint: each tunnel that a client opens
 * with ClientLogin is relayed over its own TCP connection to one IIOP endpoint. ClientSend writes
 * the request body to that connection; ClientRecv answers with the next whole GIOP message read
 * from it, or with WL-Result RETRY when none comes within a short wait. A connection ID that is
 * unknown, or whose IIOP connection has ended, gets WL-Result DEAD.
 *
 * Start: java -cp target/classes weblogic.corba.iiop.http.TunnelServer <httpPort> <iiopHost>:<iiopPort>
 */
package weblogic.corba.iiop.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TunnelServer implements AutoCloseable {

	private static final String PATH = "/bea_wls_internal/iiop/";

	private static final byte[] END = new byte[0];

	private final HttpServer server;

	private final String iiopHost;

	private final int iiopPort;

	private final AtomicInteger ids = new AtomicInteger();

	private final Map<String, Tunnel> tunnels = new ConcurrentHashMap<String, Tunnel>();

	/** Sent as WL-List (with WL-Scheme http) on each login answer when set. */
	public volatile String clusterList;

	/** The JSESSIONID value given by the last login. */
	public volatile String lastSession;

	/** The Cookie header of every request, in order of arrival (null when none was sent). */
	public final List<String> cookies = new CopyOnWriteArrayList<String>();

	/** One relayed IIOP connection and the whole GIOP messages read from it. */
	private static class Tunnel {
		final Socket socket;
		final BlockingQueue<byte[]> messages = new LinkedBlockingQueue<byte[]>();

		Tunnel(Socket socket) {
			this.socket = socket;
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2 || args[1].indexOf(':') < 0) {
			System.err.println("usage: TunnelServer <httpPort> <iiopHost>:<iiopPort>");
			System.exit(2);
		}
		int idx = args[1].lastIndexOf(':');
		TunnelServer s = start(Integer.parseInt(args[0]), args[1].substring(0, idx),
				Integer.parseInt(args[1].substring(idx + 1)));
		System.out.println("Tunnelling http://" + s.server.getAddress().getHostString() + ":" + s.getPort() + PATH + " to " + args[1]);
	}

	/** Starts the endpoint on the port (0: any free port), relaying to iiopHost:iiopPort. */
	public static TunnelServer start(int httpPort, String iiopHost, int iiopPort) throws IOException {
		return new TunnelServer(httpPort, iiopHost, iiopPort);
	}

	private TunnelServer(int httpPort, String iiopHost, int iiopPort) throws IOException {
		this.iiopHost = iiopHost;
		this.iiopPort = iiopPort;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		server.createContext(PATH, this::handle);
		// Receives wait for messages, so each request gets its own thread.
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "TunnelServer");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void close() {
		server.stop(0);
		for (Tunnel t : tunnels.values()) {
			try {
				t.socket.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		cookies.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String id = null;
		if (query != null && query.startsWith("connectionID=")) {
			id = query.substring(13, (query + "&").indexOf('&'));
		}
		Tunnel t = id == null ? null : tunnels.get(id);
		byte[] body = new byte[0];
		String result = "OK";
		try {
			if (path.startsWith(PATH + "ClientLogin/")) {
				body = login(ex);
			} else if (t == null) {
				result = "DEAD";
			} else if (path.startsWith(PATH + "ClientSend/")) {
				OutputStream os = t.socket.getOutputStream();
				os.write(ex.getRequestBody().readAllBytes());
				os.flush();
			} else if (path.startsWith(PATH + "ClientRecv/")) {
				byte[] msg = t.messages.poll(1500, TimeUnit.MILLISECONDS);
				if (msg == null) {
					result = "RETRY";
				} else if (msg == END) {
					tunnels.remove(id);
					result = "DEAD";
				} else {
					ex.getResponseHeaders().set("WL-Type", String.valueOf(msg[7]));
					body = msg;
				}
			} else {
				result = "DEAD";
			}
		} catch (Exception e) {
			result = "DEAD";
		}
		ex.getResponseHeaders().set("WL-Result", result);
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	/** Opens the IIOP connection and its reader, and answers with the connection's parameters. */
	private byte[] login(HttpExchange ex) throws IOException {
		final Tunnel t = new Tunnel(new Socket(iiopHost, iiopPort));
		final String id = String.valueOf(ids.incrementAndGet());
		tunnels.put(id, t);
		Thread reader = new Thread(() -> readMessages(t), "TunnelServer reader " + id);
		reader.setDaemon(true);
		reader.start();
		lastSession = "tun" + id + "!" + Math.abs(id.hashCode() * 31 + iiopPort);
		ex.getResponseHeaders().set("Conn-Id", id);
		ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + lastSession + "; path=/");
		String list = clusterList;
		if (list != null) {
			ex.getResponseHeaders().set("WL-List", list);
			ex.getResponseHeaders().set("WL-Scheme", "http");
		}
		return ("Conn-Id=" + id + "\nIIOP-Endpoint=" + iiopHost + ":" + iiopPort + "\n").getBytes("ISO-8859-1");
	}

	/** Queues each whole GIOP message of the connection; its end queues END. */
	private static void readMessages(Tunnel t) {
		try {
			DataInputStream in = new DataInputStream(t.socket.getInputStream());
			byte[] header = new byte[12];
			while (true) {
				in.readFully(header);
				int b1 = header[8] & 0xff, b2 = header[9] & 0xff, b3 = header[10] & 0xff, b4 = header[11] & 0xff;
				// GIOP flags bit 0: 0 is big-endian, 1 is little-endian.
				int size = (header[6] & 1) == 0 ? (b1 << 24 | b2 << 16 | b3 << 8 | b4)
						: (b4 << 24 | b3 << 16 | b2 << 8 | b1);
				byte[] msg = new byte[12 + size];
				System.arraycopy(header, 0, msg, 0, 12);
				in.readFully(msg, 12, size);
				t.messages.add(msg);
			}
		} catch (IOException e) {
			t.messages.add(END);
		}
	}
}
