package weblogic.corba.client.iiop;

import com.sun.corba.se.spi.ior.IOR;
import com.sun.corba.se.spi.transport.SocketInfo;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.omg.CORBA.ORB;

import weblogic.corba.client.cluster.DummySocket;
import weblogic.corba.client.security.SSLORBSocketFactory;

/**
 * Socket factory for SSL IIOP connections that wraps each SSL socket in a bidirectional tunnel, so
 * the server can send requests back over the same connection.
 */
public class BiDirSSLORBSocketFactory extends SSLORBSocketFactory {

    private BiDirSSLSocketFactory factory = new BiDirSSLSocketFactory();

    private static final String ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME =
        "weblogic.thinclient.enableClusterFailOver";

    /**
     * The value of this field indicates whether or not a dummy socket
     * will be returned if a connection cannot be established to a
     * given WebLogic Server instance/domain.  The default value is "true".
     * This default may be overridden by setting the System property
     * "weblogic.thinclient.enableClusterFailOver".  Please refer
     * to the field "ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME" for the
     * System property name. <p>The value of this field is used by method
     * {@link #createSocket(SocketInfo)}
     * </p>
     * @see #createSocket
     * @see #ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME
     */
    private static final boolean ENABLE_CLUSTER_FAILOVER = initializeEnableClusterFailOverProperty();

    /**
     * The type argument is ignored. Every server socket comes from the shared bidirectional
     * factory.
     */
    public ServerSocket createServerSocket(String type, int port) throws IOException{
        if (DEBUG) p("createServerSocket("+type+", "+port+")");
        return factory.createServerSocket(port);
    }

    /**
     * The interceptor is set up before the endpoint is resolved, so the listen point is registered
     * before any socket is created for this ORB.
     */
    public SocketInfo getEndPointInfo(ORB orb, IOR ior, SocketInfo endPointInfo) {
        factory.initializeInterceptor(orb);
        return super.getEndPointInfo(orb, ior, endPointInfo);
    }

    public Socket createSocket(SocketInfo endPointInfo) throws IOException {
        if (DEBUG) p("createSocket("+endPointInfo.getHost()+":"+endPointInfo.getPort()+", "+endPointInfo.getType()+")");
        try {
          // The SSL socket from the superclass is wrapped, not replaced. If the superclass connect
          // fails, its exception lands in the same handler below.
          return factory.createSocket(endPointInfo.getHost(), endPointInfo.getPort(), super.createSocket(endPointInfo), this);
        } catch (IOException ie) {
           // With failover disabled, every IOException reaches the ORB unchanged.
           if (!ENABLE_CLUSTER_FAILOVER) {
              throw ie;
           }
           else {
            // Only these three connection failures give a DummySocket. Any other IOException is
            // rethrown.
            if ((ie instanceof ConnectException)         ||
                (ie instanceof NoRouteToHostException) ||
                (ie instanceof SocketTimeoutException)) {
              
              if (DEBUG) p("created DummySocket()");
              return new DummySocket();
           }
         }
         throw ie;
        }
    }

    protected static void p(String s){
        System.err.println("<BiDirSSLORBSocketFactory> "+s);
    }


   /**
    * This method will attempt to retrieve the system property
    * named by <code>ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME</code>.
    * If that property is not set, the method returns a default value of 'true'
    *
    * @return boolean  'true' if the property is not set, is equal to "true",
    * or cannot be read because of a SecurityException,
    * otherwise, this method returns 'false'
    *
    */
    private static boolean initializeEnableClusterFailOverProperty() {
         boolean enabled = true;

         try {

              // Only the exact string "true" enables failover. "TRUE", "yes" or an empty value
              // disable it.
              enabled = System.getProperty(ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME, "true").equals("true");

         } catch (SecurityException se) {
            // swallow up any security exception
         }

         return enabled;
    }
}
