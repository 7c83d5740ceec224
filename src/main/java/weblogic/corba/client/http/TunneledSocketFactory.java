package weblogic.corba.client.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

import weblogic.corba.client.iiop.BiDirSocket;
import weblogic.corba.client.iiop.BiDirSocketFactory;

/**
 * Bidirectional socket factory whose sockets tunnel IIOP over HTTP or HTTPS. The tunnel goes to
 * the socket's host, or to the tunnel host and port where one is given. It keeps the cluster
 * members (host:port to server hash) and the tunnel cookie prefix learned from the server.
 */
public class TunneledSocketFactory extends BiDirSocketFactory {

    private final String protocolName;
    private final String tunnelHost;
    private final int tunnelPort;
    private Hashtable clusterMembers = new Hashtable();
    private String tunnelCookiePrefix;

    public TunneledSocketFactory(String protocolName) {
        this(protocolName, null, -1);
    }

    public TunneledSocketFactory(String protocolName, String tunnelHost, int tunnelPort) {
        this.protocolName = protocolName;
        this.tunnelHost = tunnelHost;
        this.tunnelPort = tunnelPort;
    }

    public Socket createSocket(String host, int port) throws IOException {
        if (DEBUG) p("createSocket(" + host + ":" + port + ")");
        return new BiDirSocket(new TunneledSocketImpl(this, host, port), new InetSocketAddress(host, port));
    }

    public String getProtocolName() {
        return protocolName;
    }

    public String getTunnelHost() {
        return tunnelHost;
    }

    public int getTunnelPort() {
        return tunnelPort;
    }

    public Hashtable getClusterMembers() {
        return clusterMembers;
    }

    public void setClusterMembers(Hashtable clusterMembers) {
        this.clusterMembers = clusterMembers;
    }

    public String getTunnelCookiePrefix() {
        return tunnelCookiePrefix;
    }

    public void setTunnelCookiePrefix(String tunnelCookiePrefix) {
        this.tunnelCookiePrefix = tunnelCookiePrefix;
    }
}
