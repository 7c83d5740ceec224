package weblogic.corba.client.security;

import com.sun.corba.se.spi.transport.SocketInfo;

import javax.net.ssl.SSLContext;

/**
 * The endpoint that SSLORBSocketFactory resolves from an IOR: host, port, socket type and the
 * SSLContext to connect with (null where none).
 */
public class SSLEndPointInfo implements SocketInfo {

    private final String host;
    private final int port;
    private final String type;
    private final SSLContext context;

    public SSLEndPointInfo(String host, int port, String type, SSLContext context) {
	this.host = host;
	this.port = port;
	this.type = type;
	this.context = context;
    }

    public String getHost() {
	return host;
    }

    public int getPort() {
	return port;
    }

    public String getType() {
	return type;
    }

    public SSLContext getContext() {
	return context;
    }
}
