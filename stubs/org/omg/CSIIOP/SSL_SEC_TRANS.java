/*
 * Stand-in for the struct of the TAG_SSL_SEC_TRANS component, which openjdk-orb carries as
 * org.omg.SSLIOP.SSL.
 */
package org.omg.CSIIOP;

public final class SSL_SEC_TRANS implements org.omg.CORBA.portable.IDLEntity {

	public short target_supports;
	public short target_requires;
	public short port;

	public SSL_SEC_TRANS(short target_supports, short target_requires, short port) {
		this.target_supports = target_supports;
		this.target_requires = target_requires;
		this.port = port;
	}
}
