package weblogic.corba.client.utils;

import org.omg.CORBA.ORB;

/**
 * The key that names one ORB to the disconnect monitor: equal for the same ORB.
 */
public final class ORBWrapper {

    private final ORB orb;

    public ORBWrapper(ORB orb) {
	this.orb = orb;
    }

    public boolean equals(Object other) {
	return other instanceof ORBWrapper && ((ORBWrapper) other).orb == orb;
    }

    public int hashCode() {
	return System.identityHashCode(orb);
    }
}
