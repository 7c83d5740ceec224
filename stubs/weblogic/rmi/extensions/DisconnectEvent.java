/*
 * Stand-in for the server's RMI extension: the event of a peer gone; its source is the key that
 * the listeners were registered under.
 */
package weblogic.rmi.extensions;

import java.util.EventObject;

public class DisconnectEvent extends EventObject {

	public DisconnectEvent(Object key) {
		super(key);
	}
}
