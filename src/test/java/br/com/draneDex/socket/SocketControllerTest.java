/*
 * Checks that the SocketController singleton holds its port exclusively while started. A second
 * start throws IllegalStateException and another bind is refused; after stop the port can be bound
 * again and the controller restarted.
 */
package br.com.draneDex.socket;

import static org.junit.Assert.fail;

import java.net.BindException;
import java.net.ServerSocket;

import org.junit.Test;

public class SocketControllerTest {

	@Test(timeout = 10000)
	public void instanciaUnicaNaPorta() throws Exception {
		int porta;
		// Binding port 0 yields a free port number, which is released at once so the controller
		// can take it.
		try (ServerSocket livre = new ServerSocket(0)) {
			porta = livre.getLocalPort();
		}
		SocketController sc = SocketController.getInstance();
		sc.start(porta);
		try {
			sc.start(porta);
			fail("segundo start");
		} catch (IllegalStateException e) {
		}
		try {
			new ServerSocket(porta).close();
			fail("porta livre com o controle ativo");
		} catch (BindException e) {
		}
		sc.stop();
		// o JDK só solta a porta quando a thread parada no accept sai dele
		for (int i = 0; ; i++) {
			try {
				new ServerSocket(porta).close();
				break;
			} catch (BindException e) {
				// The bind is retried up to 51 times, 100 ms apart (about 5 s), before the last
				// BindException fails the test.
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
		sc.start(porta);
		sc.stop();
	}
}
