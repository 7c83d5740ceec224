package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.IIOP.ListenPoint;

import weblogic.corba.client.ClientORBInitializer;
import weblogic.corba.client.cluster.DummySocket;
import weblogic.corba.client.utils.ORBWrapper;
import weblogic.corba.j2ee.naming.ORBHelper;
import weblogic.rmi.extensions.DisconnectEvent;
import weblogic.rmi.extensions.DisconnectListener;

/**
 * Pairs each outbound tunnel with a server-side endpoint. Requests the peer sends back over the
 * tunnel are handed to the server sockets of this factory.
 */
public class BiDirSocketFactory implements RMIClientSocketFactory, RMIServerSocketFactory {

    private static final String ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME =
        "weblogic.thinclient.enableClusterFailOver";

    private static final boolean getDebug() {
      try{
        return Boolean.getBoolean("weblogic.debug.client.iiop");
      } catch(Exception e){ return false;}
    }

    /**
     * Stays -1 until initializeInterceptor reads the ORB timeout.
     */
    private int timeout = -1;

    /**
     * The value of this field indicates whether or not a dummy socket
     * will be returned if a connection cannot be established to a
     * given WebLogic Server instance/domain.  The default value is "true".
     * This default may be overridden by setting the System property
     * "weblogic.thinclient.enableClusterFailOver".  Please refer
     * to the field "ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME" for the
     * System property name. <p>The value of this field is used by method
     * {@link #createSocket(String,int)}
     * </p>
     * @see #createSocket
     * @see #ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME
     */
    private static final boolean ENABLE_CLUSTER_FAILOVER = initializeEnableClusterFailOverProperty();

    protected static final boolean DEBUG = getDebug();

    /**
     * Both queues are guarded by the serverSockets lock. At most one of them is non-empty after
     * each locked operation.
     */
    private final LinkedList serverSockets = new LinkedList();
    private final LinkedList serverImpls = new LinkedList();
    private boolean initialized = false;
    private ServerSocket dummySocket;
    private InetSocketAddress localAddress;
    private volatile boolean peerGone = false;


    /**
     * Binding port 0 reserves an ephemeral local port whose number is advertised as the listen
     * point. If this fails, localAddress stays null.
     */
    public BiDirSocketFactory() {
        if (DEBUG) p("initialized");
        try {
            dummySocket = new ServerSocket(0);
            localAddress = new InetSocketAddress(InetAddress.getLocalHost(), dummySocket.getLocalPort());
        } catch (IOException ioe) {
            if(DEBUG) ioe.printStackTrace();
        }
    }

    public ServerSocket createServerSocket(int port) throws IOException{
        if(DEBUG) p("createServerSocket("+port+")");
        return new BiDirServerSocket(port, this);
    }

    public Socket createSocket(String host, int port) throws IOException{
        if (DEBUG) p("createSocket("+host+":"+port+")");
        try {
            return new BiDirSocket(host, port, this);
        } catch (IOException ie) {
          if (!ENABLE_CLUSTER_FAILOVER) {
            throw ie;
          }
          else {
            // With failover enabled, these connection failures return a DummySocket instead of
            // failing. Other IOExceptions still propagate.
            if ((ie instanceof ConnectException)           ||
                (ie instanceof NoRouteToHostException) ||
                (ie instanceof SocketTimeoutException)) {
              if (DEBUG) p("created DummySocket()");
              return new DummySocket();
            }
          }
          throw ie;
        }
    }

    public Socket createSocket(String host, int port, Socket sock) throws IOException{
        if (DEBUG) p("createSocket("+host+":"+port+")");
        return new BiDirSocket(host, port, sock, this);
    }

    public synchronized void initializeInterceptor(ORB orb) {
        if (DEBUG) p("initializeInterceptor("+orb +")");
        // Checked under the method's lock, so the ORB timeout and listen point are set once per
        // factory instance and no caller goes on before they are set.
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    timeout = ORBHelper.getORBHelper().getORBTimeout(orb);
                    try {
                        // Set before the lookup, so a missing BiDirInterceptor (InvalidName) is
                        // not retried on later calls.
                        initialized = true;
                        BiDirInterceptor bidir = (BiDirInterceptor) orb.resolve_initial_references("BiDirInterceptor");
                        // The cast keeps the low 16 bits. A port above 32767 reads as negative in
                        // Java but carries the same unsigned value.
                        bidir.setListenPoint(new ListenPoint(localAddress.getAddress().getHostAddress(), (short) localAddress.getPort()));
                        // The listener is registered later by the interceptor, not here.
                        // Registering it marks the peer as gone on disconnect, which stops
                        // readBytes from retrying timeouts.
                        bidir.setDeferredRegistration(new Runnable() {
                            public void run() {
                                try {
                                    ClientORBInitializer.getDisconnectMonitor().addDisconnectListener(new ORBWrapper(orb), new BiDirListener());
                                } catch (INTERNAL internalError){
                                    // ignored, the listener is simply not registered
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } catch (InvalidName in) {
                       if (DEBUG) in.printStackTrace();
                    }
                }
            }
        }
    }

    public InetSocketAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * Returns a waiting server-side implementation, or parks the server socket until
     * acceptOrQueueServerImpl supplies one.
     */
    BiDirSocketImpl getOrQueueServerSocket(ServerSocket ss) {
        if (DEBUG) p("getOrQueueServerSocket("+ss +")");
        synchronized(serverSockets) {
            try {
                return (BiDirSocketImpl) serverImpls.removeFirst();
            } catch (NoSuchElementException nsee) {
                serverSockets.add(ss);
                return null;
            }
        }
    }

    /**
     * Hands the implementation straight to the oldest waiting server socket, or queues it for the
     * next getOrQueueServerSocket.
     */
    void acceptOrQueueServerImpl(BiDirSocketImpl serverImpl) {
        if (DEBUG) p("acceptOrQueueServerImpl("+serverImpl+")");
        synchronized(serverSockets) {
            try {
                ((BiDirServerSocket)serverSockets.removeFirst()).accept(serverImpl);
            } catch (NoSuchElementException nsee) {
                serverImpls.add(serverImpl);
            }
        }
    }

    boolean isPeerGone() {
        return peerGone;
    }

    private final class BiDirListener implements DisconnectListener {
        public void onDisconnect(DisconnectEvent reason) {
            peerGone = true;
        }
    }

    protected static void p(String s){
        System.err.println("<BiDirSocketFactory> "+s);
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

              enabled = System.getProperty(ENABLE_CLUSTER_FAILOVER_PROPERTY_NAME, "true").equals("true");

         } catch (SecurityException se) {
            // swallow up any security exception
         }

         return enabled;
    }

    public void removeServerImpl(BiDirSocketImpl serverImpl) {
        synchronized(serverSockets) {
            serverImpls.remove(serverImpl);
        }
    }

    public int getTimeout() {
        return timeout;
    }
}
