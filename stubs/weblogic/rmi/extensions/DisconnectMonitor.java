/*
 * Stand-in for the server's disconnect monitor: keeps listeners per key and tells them, once,
 * when the peer of that key is gone.
 */
package weblogic.rmi.extensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisconnectMonitor {

	private final Map<Object, List<DisconnectListener>> listeners = new HashMap<Object, List<DisconnectListener>>();

	public synchronized void addDisconnectListener(Object key, DisconnectListener listener) {
		listeners.computeIfAbsent(key, k -> new ArrayList<DisconnectListener>()).add(listener);
	}

	public void disconnect(Object key) {
		List<DisconnectListener> gone;
		synchronized (this) {
			gone = listeners.remove(key);
		}
		if (gone != null) {
			for (DisconnectListener listener : gone) {
				listener.onDisconnect(new DisconnectEvent(key));
			}
		}
	}
}
