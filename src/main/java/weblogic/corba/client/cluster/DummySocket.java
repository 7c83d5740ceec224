package weblogic.corba.client.cluster;

import java.net.Socket;

/**
 * Returned in place of a socket whose connect failed, when cluster fail-over is on. It is never
 * connected, so the ORB's first read or write on it fails and the ORB gives up on that endpoint.
 */
public class DummySocket extends Socket {
}
