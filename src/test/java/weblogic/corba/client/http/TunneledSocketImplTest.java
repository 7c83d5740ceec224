/*
 * Checks how TunneledSocketImpl turns the WL-List and WL-Scheme response headers into the
 * factory's cluster member map. It uses a URLConnection that answers only those two headers.
 */
package weblogic.corba.client.http;

import static org.junit.Assert.*;

import java.net.URLConnection;
import java.util.Collections;

import org.junit.Test;

public class TunneledSocketImplTest {

	/**
	 * connect does nothing and any other header name gives null, so the code under test sees only
	 * list and scheme.
	 */
	static URLConnection answer(String list, String scheme) {
		return new URLConnection(null) {
			public void connect() {
			}

			public String getHeaderField(String name) {
				return name.equals("WL-List") ? list : name.equals("WL-Scheme") ? scheme : null;
			}
		};
	}

	@Test
	public void clusterListUnderHttpsKeepsTheSecurePortAndABadEntryEmptiesIt() {
		TunneledSocketFactory f = new TunneledSocketFactory("https");
		TunneledSocketImpl impl = new TunneledSocketImpl(f, "srv", 7002);
		// Under https the second port of each entry is the key's port, so srv:7002 maps to h1. The
		// next list has an entry with too few fields, which must leave the map empty, not partly
		// filled.
		impl.updateClusterMembers(answer("h1!srv!7001!7002|h2!other!7003!7004", "https"));
		assertEquals("h1", f.getClusterMembers().get("srv:7002"));
		assertEquals(2, f.getClusterMembers().size());
		impl.updateClusterMembers(answer("h1!srv!7001!7002|h2!other", "https"));
		assertEquals(Collections.emptyMap(), f.getClusterMembers());
	}
}
