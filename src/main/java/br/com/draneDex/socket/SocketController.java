/*
 * Shares one controller that opens a server socket on a chosen port and runs a named background
 * thread which waits for one connection, then ends. start and stop are synchronized and pair up
 * through the recorded thread.
 */
package br.com.draneDex.socket;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Controle de Socket
 *
 */

// "The Singleton"
public class SocketController {

	private static SocketController instanceSocketController = null;
	private Thread thread;
	private ServerSocket server;
	private volatile boolean running;

	public static SocketController getInstance() {
		
		if (instanceSocketController == null){
			instanceSocketController = new SocketController();
		}
		
		return instanceSocketController;
	}
	
 	public synchronized void start(int iPorta) throws IOException {
 		
		if (thread != null){
			throw new IllegalStateException("The receiver is already started.");
		}
		
		server = new ServerSocket(iPorta);
		
		thread = new Thread
		(
        	new Runnable() 
        	{
				public void run() 
				{
					try
					{
						// Blocks until a client connects; the accepted socket is not kept, so the
						// thread ends after the first connection.
						server.accept();
						
					} catch (IOException iOEx) {
						
					}

				}
        	}, "SocketController"
		);

		thread.start();
	}
	 
	public synchronized void stop()	{
		
		if (thread == null){
			return;
		}

		running = false;
		
		if (server != null){
			try 
			{
				server.close();
			} 
			catch (IOException iOEx)
			{
				
			}
		}
		thread = null;
	}
}
