/*
 * Stand-in for the OMG IDL struct IIOP::ListenPoint, which openjdk-orb lacks: a host and port
 * that the peer can call back on.
 */
package org.omg.IIOP;

public final class ListenPoint implements org.omg.CORBA.portable.IDLEntity {

	public String host;
	public short port;

	public ListenPoint(String host, short port) {
		this.host = host;
		this.port = port;
	}
}
