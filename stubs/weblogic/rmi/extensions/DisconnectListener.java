/*
 * Stand-in for the server's RMI extension: told when the peer that it was registered for is gone.
 */
package weblogic.rmi.extensions;

public interface DisconnectListener {

	void onDisconnect(DisconnectEvent event);
}
