package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Server socket of a BiDirSocketFactory: it accepts the server-side twins of the factory's
 * tunnels, so the requests that a peer sends over a tunnel reach the ORB's server side. Its local
 * port is the factory's listen point.
 */
public class BiDirServerSocket extends ServerSocket {

    private final BiDirSocketFactory factory;
    private BiDirSocketImpl next;

    public BiDirServerSocket(int port, BiDirSocketFactory factory) throws IOException {
        this.factory = factory;
    }

    public Socket accept() throws IOException {
        BiDirSocketImpl impl = factory.getOrQueueServerSocket(this);
        synchronized (this) {
            while (impl == null) {
                if (next != null) {
                    impl = next;
                    next = null;
                } else if (isClosed()) {
                    throw new SocketException("Socket is closed");
                } else {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                        throw new SocketException("Interrupted in accept");
                    }
                }
            }
        }
        return new BiDirSocket(impl, new InetSocketAddress(impl.getServerHost(), impl.getServerPort()));
    }

    synchronized void accept(BiDirSocketImpl impl) {
        // A closed server socket hands the twin on to the next one, or back to the queue.
        if (isClosed()) {
            factory.acceptOrQueueServerImpl(impl);
            return;
        }
        next = impl;
        notifyAll();
    }

    public synchronized void close() throws IOException {
        super.close();
        notifyAll();
    }

    public int getLocalPort() {
        return factory.getLocalAddress().getPort();
    }
}
