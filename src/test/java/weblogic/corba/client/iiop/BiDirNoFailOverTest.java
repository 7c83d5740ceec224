package weblogic.corba.client.iiop;

import static org.junit.Assert.assertThrows;

import java.net.ConnectException;

import org.junit.Test;

/**
 * With cluster fail-over off, a refused connect reaches the caller (the property is read once per class load).
 */
public class BiDirNoFailOverTest {

    static {
	System.setProperty("weblogic.thinclient.enableClusterFailOver", "false");
    }

    @Test(timeout = 20000)
    public void refusedConnectThrows() throws Exception {
	int port = BiDirSocketFactoryTest.closedPort();
	assertThrows(ConnectException.class, () -> BiDirSocketFactoryTest.factory().createSocket("127.0.0.1", port));
	assertThrows(ConnectException.class, () -> BiDirSocketFactoryTest.orbConnect(port));
    }
}
