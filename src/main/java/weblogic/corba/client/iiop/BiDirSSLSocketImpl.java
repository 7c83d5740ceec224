/*
 * Adds one step to the bidirectional socket impl: when the connection's read loop ends, the SSL
 * ORB socket factory's cache is cleared as well.
 */
package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.Socket;

import weblogic.corba.client.security.SSLORBSocketFactory;

public class BiDirSSLSocketImpl extends BiDirSocketImpl {

    private SSLORBSocketFactory sslORBSocketFactory;

    public BiDirSSLSocketImpl(Socket sock, BiDirSocketFactory factory, SSLORBSocketFactory sslORBSocketFactory) {
        super(sock, factory);
        this.sslORBSocketFactory = sslORBSocketFactory;
    }

    private BiDirSSLSocketImpl(BiDirSSLSocketImpl impl, boolean server) throws IOException {
        super(impl, server);
    }

    /**
     * Overridden so the server-side view of the connection is also an SSL impl.
     */
    protected BiDirSocketImpl createServerImpl() throws IOException {
            return new BiDirSSLSocketImpl(this, true);
    }

    /**
     * Called from the reader thread's finally block once its loop ends.
     */
    protected void cleanUp() {
        super.cleanUp();
        sslORBSocketFactory.clearCache();
    }


}
