/*
 * Stand-in helper for SSL_SEC_TRANS, which openjdk-orb lacks: hands on to its
 * org.omg.SSLIOP.SSLHelper, which has the same layout.
 */
package org.omg.CSIIOP;

import org.omg.CORBA.Any;
import org.omg.CORBA.TypeCode;
import org.omg.SSLIOP.SSL;
import org.omg.SSLIOP.SSLHelper;

public abstract class SSL_SEC_TRANSHelper {

	public static TypeCode type() {
		return SSLHelper.type();
	}

	public static SSL_SEC_TRANS extract(Any any) {
		SSL ssl = SSLHelper.extract(any);
		return new SSL_SEC_TRANS(ssl.target_supports, ssl.target_requires, ssl.port);
	}
}
