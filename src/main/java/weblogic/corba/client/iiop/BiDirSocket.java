package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A socket over a BiDirSocketImpl, connected to the given address when made.
 */
public class BiDirSocket extends Socket {

    public BiDirSocket(String host, int port, BiDirSocketFactory factory) throws IOException {
        this(new BiDirSocketImpl(factory), new InetSocketAddress(host, port));
    }

    public BiDirSocket(String host, int port, Socket sock, BiDirSocketFactory factory) throws IOException {
        this(new BiDirSocketImpl(sock, factory), new InetSocketAddress(host, port));
    }

    /**
     * The server-side twin connects to nothing: it only takes the address.
     */
    public BiDirSocket(BiDirSocketImpl impl, InetSocketAddress address) throws IOException {
        super(impl);
        connect(address);
    }
}
