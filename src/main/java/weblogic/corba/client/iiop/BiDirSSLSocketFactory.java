/*
 * Creates BiDirSSLSocket instances over sockets the caller has already opened, and sends debug
 * output to the DebugCorbaClientIIOP logger rather than to standard error.
 */
package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.Socket;

import weblogic.corba.client.security.SSLORBSocketFactory;
import weblogic.diagnostics.debug.DebugLogger;

public class BiDirSSLSocketFactory extends BiDirSocketFactory {

    private static final DebugLogger debugCorbaClientIIOP = DebugLogger.getDebugLogger("DebugCorbaClientIIOP");

    /**
     * Passes this factory on so the socket impl shares its listen address, timeout and
     * server-socket queues.
     */
    public Socket createSocket(String host, int port, Socket sock, SSLORBSocketFactory sslORBSocketFactory) throws IOException{
        if (isDebugEnabled()) p("createSocket("+host+":"+port+")");
        return new BiDirSSLSocket(host, port, sock, this, sslORBSocketFactory);
    }

    protected static void p(String s){
      debugCorbaClientIIOP.debug("<BiDirSSLSocketFactory> "+s);
    }

    /**
     * A null logger turns debug checks into a plain false instead of a failure.
     */
    protected static boolean isDebugEnabled() {
      if (debugCorbaClientIIOP != null) {
        return debugCorbaClientIIOP.isDebugEnabled();
      }
      return false;
    }

}
