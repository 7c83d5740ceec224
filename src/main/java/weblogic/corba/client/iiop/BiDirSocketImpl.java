/*
 * Tunnels two-way GIOP traffic over one real socket: the client-side impl writes outbound bytes
 * straight to the real socket, while a daemon reader thread parses each inbound GIOP header and
 * routes peer requests into the pipe of a paired server-side impl and everything else into its own
 * pipe. connect() must run first; it opens or adopts the real socket, builds the pipes, creates
 * the server-side impl and hands it to the factory, which gives it to a waiting BiDirServerSocket
 * or queues it. Both impls write through the client impl's synchronized write. When the read loop
 * ends, cleanUp closes the pipes and the server-side impl.
 */
package weblogic.corba.client.iiop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;

import weblogic.kernel.KernelStatus;

public class BiDirSocketImpl extends SocketImpl implements Runnable {

    /**
     * Set by close() and polled by the reader loop; once true, the stream getters, available() and
     * write all throw IOException.
     */
    private boolean closed = false;
    private boolean server = false;
    protected String host;
    private PipedInputStream inpipe;
    protected PipedOutputStream outpipe;
    private BiDirOutputStream out;
    /**
     * Server-side view of this connection, created in connect() and fed inbound requests by the
     * reader thread.
     */
    protected BiDirSocketImpl serverImpl = null;
    protected BiDirSocketFactory factory;
    /**
     * Null in server-side impls, which reach the network only through the client impl's write.
     */
    private Socket realSocket;
    private OutputStream realOut;
    /**
     * A GIOP header is 12 bytes: flags at offset 6, message type at offset 7 (12 - 5), then a
     * 4-byte body size at offset 8.
     */
    protected static final int MSG_HEADER_LENGTH = 12;
    protected static final int MSG_TYPE_POS = MSG_HEADER_LENGTH - 5;
    /**
     * Chunk size of the read buffer; longer messages are copied into the pipe in several writes.
     */
    private static final int READ_PIPE_SIZE = 1024;

    private static final boolean getDebug() {
      try{
        return Boolean.getBoolean("weblogic.debug.client.iiop");
      } catch(Exception e){ return false;}
    }

    private static final boolean DEBUG =  getDebug();

    /**
     * Takes localport from the factory's listen address, so the socket reports the bidirectional
     * listen point's port as its local port.
     */
    public BiDirSocketImpl(BiDirSocketFactory factory) {
        this.factory = factory;
        localport = factory.getLocalAddress().getPort();
        out = new BiDirOutputStream(this);
    }

    /**
     * With a socket already set, connectInternal skips opening a new one and only sets the read
     * timeout and output stream.
     */
    public BiDirSocketImpl(Socket sock, BiDirSocketFactory factory) {
       this(factory);
       realSocket = sock;
    }

    /**
     * Server-side constructor: out writes through the given client impl, so replies travel over
     * the same real socket, and a fresh pipe pair receives inbound requests.
     */
    protected BiDirSocketImpl(BiDirSocketImpl impl, boolean server) throws IOException {
        out = new BiDirOutputStream(impl);
        this.server = server;
        inpipe = new PipedInputStream();
        outpipe = new PipedOutputStream(inpipe);
        port = impl.port;
        host = impl.host;
        address = impl.address;
        factory = impl.factory;
        closed = false;
    }

    boolean isServer() {
        return server;
    }

    /**
     * Like bind, listen, accept and the shutdown calls, this only logs; all real setup happens in
     * connect(InetSocketAddress).
     */
    protected void create(boolean stream) throws IOException{
        if (DEBUG) p("create("+stream+")");
    }

    protected void connect(InetAddress address, int port) throws IOException{
        if (DEBUG) p("connect("+address+", "+port+")");
        connect(new InetSocketAddress(address, port));
    }

    protected void connect(String host, int port) throws IOException{
        if(DEBUG) p("connect("+host+", "+port+")");
        connect(new InetSocketAddress(host, port));
    }

    /**
     * The timeout argument is not passed on; connectInternal takes the connect timeout from the
     * factory instead.
     */
    protected void connect(java.net.SocketAddress address, int timeout) throws IOException{
        if (DEBUG) p("connect("+address+", "+timeout+")");
        connect((InetSocketAddress) address);
    }

    protected void bind(InetAddress host, int port) throws IOException{
        if (DEBUG) p("bind("+host+", "+port+")");
    }

    protected void listen(int backlog) throws IOException{
        if (DEBUG) p("listen("+backlog+")");
    }

    protected synchronized void accept(SocketImpl s) throws IOException{
        if (DEBUG) p("accept("+s+")");
    }

    /**
     * Returns the pipe the reader thread fills; before connect() inpipe is null, so this throws.
     */
    protected InputStream getInputStream() throws IOException{
        if (DEBUG) p("getInputStream()");
        if (inpipe != null && !isClosed()) {
            return inpipe;
        } else {
            throw new IOException("The connection is closed");
        }
    }

    protected OutputStream getOutputStream() throws IOException{
        if (DEBUG) p("getOutputStream()");
        if (out != null && !isClosed()) {
            return out;
        } else {
            throw new IOException("The connection is closed");
        }
    }

    protected int available() throws IOException{
        if (DEBUG) p("available()");
        if (inpipe != null && !isClosed()) {
            return inpipe.available();
        } else {
            throw new IOException("The tunnel is closed");
        }
    }

    /**
     * Closing the real socket makes the reader thread's blocked read fail, which ends its loop and
     * runs cleanUp; out.close() does nothing.
     */
    protected synchronized void close() throws IOException{
        if (DEBUG) p("close()");
        if (inpipe != null) inpipe.close();
        out.close();
        closed = true;
        if (realOut != null)
        { 
          realOut.close();
        }
        if (realSocket != null)
        {
          realSocket.close();
        }
    }

    protected synchronized boolean isClosed() {
        return closed;
    }

    protected void shutdownInput() throws IOException{
        if (DEBUG) p("shutdownInput()");
    }

    protected void shutdownOutput() throws IOException{
        if (DEBUG) p("shutdownOutput()");
    }

    protected void sendUrgentData(int data) throws IOException{
        if (DEBUG) p("sendUrgentData("+data+")");
    }

    /**
     * No option values are reported; every id yields null.
     */
    public Object getOption(int optionId) throws SocketException{
        if (DEBUG) p("getOption("+optionId+")");
        return null;
    }

    /**
     * Only TCP_NODELAY is forwarded, and only when a real socket exists; server-side impls ignore
     * the call.
     */
    public void setOption(int optionId, Object value) throws SocketException{
        if (DEBUG) p("setOption("+optionId+", "+value+")");
        if (realSocket != null) {
          switch (optionId) {
            case SocketOptions.TCP_NODELAY: realSocket.setTcpNoDelay(((Boolean) (value)).booleanValue());
                                            break;
            default:
                                            break;
          }
        }
    }

    /**
     * Server-side impls return at once. The pipes must exist before the server impl and the reader
     * thread, because the thread writes into outpipe and serverImpl.outpipe as soon as it starts.
     */
    private synchronized void connect(InetSocketAddress address) throws IOException {
        if (DEBUG) p("connect("+address+")");
        if (isServer()) return;
        host = address.getHostName();
        port = address.getPort();
        this.address = address.getAddress();
        connectInternal();
        if (DEBUG) p("connect() succesful to "+host+":"+port);
        closed = false;
        inpipe = new PipedInputStream();
        outpipe = new PipedOutputStream(inpipe);
        serverImpl = createServerImpl();
        // The factory gives serverImpl to the first queued BiDirServerSocket, or queues it until
        // getOrQueueServerSocket takes it.
        factory.acceptOrQueueServerImpl(serverImpl);
        Thread responseHandler = createResponseThread(this);
        // Daemon, so an open tunnel does not keep the JVM running.
        responseHandler.setDaemon(true);
        responseHandler.start();
    }
    protected BiDirSocketImpl createServerImpl() throws IOException {
            return new BiDirSocketImpl(this, true);
    }

    protected void connectInternal() throws IOException {
      if (realSocket == null) {
        realSocket = new Socket();
        realSocket.connect(new InetSocketAddress(host, port), factory.getTimeout());
      }
        // The 60-second read timeout lets readBytes wake up regularly and check whether the
        // factory saw the peer disconnect.
        realSocket.setSoTimeout(60000);
        realOut = realSocket.getOutputStream();
    }

    BiDirSocketImpl getServerImpl() {
        return serverImpl;
    }


    public int getServerPort() {
        return super.getPort();
    }

    public String getServerHost() {
        return host;
    }

    /**
     * Reader thread body; loops until close() sets closed or a read fails.
     */
    public void run() {
        byte[] buf = new byte[READ_PIPE_SIZE];
        InputStream is = null;

        try {
            is = realSocket.getInputStream();
            while(!isClosed()) {
                int type = -1;
                boolean requestType = false;
                long now = System.currentTimeMillis();

                // A full header is read first so the type and size fields are present.
                readBytes(is, buf, 0, MSG_HEADER_LENGTH);

                // Bytes are signed, so a type byte of 128 or more arrives negative and is rejected
                // below as a bad message.
                type = buf[MSG_TYPE_POS];

                // Request, Locate Request and Cancel Request come from the peer and go to the
                // server-side impl; replies and other types go to this impl's own pipe.
                switch(type) {
                  case 0: /* Request */
                  case 3: /* Locate Request */
                  case 2: /* Cancel Request */
                      requestType = true;
                      break;
                  default:
                      break;
                }

                if (type < 0) {
                    throw new ProtocolException("Bad inbound GIOP message");
                } else {
                  // Example: body size 2000 gives remaining 2012; toread is min(2000, 1012) =
                  // 1012, so buf holds 1024 bytes; after writing them 988 remain, which the next
                  // pass reads and writes, ending at 0.
                  int remaining = getMsgLength(buf);
                  int toread = min(remaining - MSG_HEADER_LENGTH, (buf.length - MSG_HEADER_LENGTH));
                  readBytes(is, buf, MSG_HEADER_LENGTH, toread);
                  toread += MSG_HEADER_LENGTH;

                  if(DEBUG) p("run(): reading GIOP message: "+type+ " of length: " + remaining);

                  // Each pass writes the chunk in buf, then reads the next one of at most
                  // buf.length bytes.
                  do {
                      remaining -= toread;
                      if (requestType) {
                          if(DEBUG) p("run(): received ServerSocket request: "+type+ " " + toread +  " bytes in "+(System.currentTimeMillis()-now)+"ms");
                          serverImpl.outpipe.write(buf, 0, toread);
                      } else {
                          if(DEBUG) p("run(): received Socket response: "+type+ " " + toread +  " bytes in "+(System.currentTimeMillis()-now)+"ms");
                          outpipe.write(buf, 0, toread);
                      }

                      now = System.currentTimeMillis();
                      toread = min(remaining, buf.length);
                  } while (remaining > 0 && readBytes(is, buf, 0, toread));
                    // The flush wakes any reader waiting on that pipe.
                    if (requestType) {
                        serverImpl.outpipe.flush();
                    }
                    else {
                        outpipe.flush();
                    }
                    if (DEBUG) p("run(): dispatched message");
                }
            }
        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown so a thread stop completes; any other Throwable quietly ends
            // the thread.
            throw td;
        } catch (Throwable t) {
           if (DEBUG) t.printStackTrace();
           return;
        } finally {
           try {
              if ( is != null) is.close();
           } catch (IOException ioe) {
              // Nothing to do, we're already shuting down
           }
           // Runs on every exit path of the loop, including the one started by close().
           cleanUp();
        }
    }

    protected void cleanUp() {
      // Drops serverImpl from the factory's queue if no server socket ever took it.
      factory.removeServerImpl(serverImpl);
      try {
        // Closing the write ends lets pipe readers reach end of stream once the buffered bytes are
        // read.
        outpipe.close();
      } catch (IOException ioe) {
          // nothing to do, we're already shuting down
      }
      try {
        serverImpl.outpipe.close();
      } catch (IOException ioe) {
          // nothing to do, we're already shuting down
      }
      try {
        serverImpl.close();
      } catch (IOException ioe) {
          //nothing to do
      }
    }

    /**
     * Reads exactly len bytes; end of stream throws. A read timeout is retried unless the
     * factory's disconnect listener has marked the peer gone, in which case it propagates. Returns
     * true so it can sit in the do-while condition.
     */
    private final boolean readBytes(InputStream is, byte[] buf, int offset, int len) throws IOException {
        int r;

        while (len > 0) {
            try {
                r = is.read(buf, offset, len);

                if (r <= 0)  {
                    throw new IOException("End of stream");
                } else {
                    len -= r;
                    offset += r;
                }
            } catch (SocketTimeoutException ste) {
              if (factory.isPeerGone())
              {
                  if (DEBUG) p("readBytes(): timed out, giving up");
                  throw ste;
              }
              else
              {
                if (DEBUG) p("readBytes(): timed out, retrying");
              }
            }
        }
        return true;
    }

    /**
     * Stream handed out by getOutputStream: write(int) throws, array writes go to the owning impl,
     * and close does nothing, so closing the stream leaves the tunnel open.
     */
    private static class BiDirOutputStream extends OutputStream {
        private BiDirSocketImpl sock;

        private BiDirOutputStream(BiDirSocketImpl sock) {
            this.sock = sock;
        }

        public void write(int b) throws IOException {
            throw new IOException("write(int) not supported");
        }

        public void write(byte[] buf) throws IOException {
            write(buf, 0, buf.length);
        }

        public void write(byte[] buf, int off, int len) throws IOException {
          sock.write(buf, off, len);
        }

        public void close() throws IOException {}
    }

    /**
     * Synchronized on the client impl, which its server-side impl also writes through, so whole
     * chunks from either side do not interleave on the real socket.
     */
    protected synchronized void write(byte[] buf, int off, int len) throws IOException
    {
      if (isClosed())
      {
          throw new IOException("The tunnel is closed");
      }
      else
      {
        realOut.write(buf, off, len);
      }
    }

    private static int GIOP_FLAGS_POS = 6;
    private static int GIOP_SIZE_POS = 8;

    /**
     * Returns the full message length, header included; flags bit 0 picks the byte order. Example:
     * size bytes 00 00 01 00 read big-endian give 256, so 268; with the bit set they read as
     * 65536, giving 65548.
     */
    protected static final int getMsgLength(byte[] buf) {

        int b1;
        int b2;
        int b3;
        int b4;

        byte byteOrder = (byte) (buf[GIOP_FLAGS_POS] & 0x01);
        int pos = GIOP_SIZE_POS;

        b1 = buf[pos++] & 0xff;
        b2 = buf[pos++] & 0xff;
        b3 = buf[pos++] & 0xff;
        b4 = buf[pos++] & 0xff;

        if (byteOrder == 0) {
            // Big Endian
            return MSG_HEADER_LENGTH + ((b1 << 24) | (b2 << 16) | (b3 << 8) | b4);
        } else {
            // Little Endian
            return MSG_HEADER_LENGTH + ((b4 << 24) | (b3 << 16) | (b2 << 8) | b1);
        }
    }

    private static final int min(int a, int b) {
        return a <= b ? a : b;
    }


    private final void p(String msg) {
        System.out.println("<BiDirSocketImpl ("+System.identityHashCode(this)+")>: " + msg );
    }



  /**
   * Outside applets this is a plain thread; in an applet it goes into a shared group under the
   * "main" group whose parent is "system", or is a plain thread if group access was denied.
   */
  private static Thread createResponseThread(Runnable runnable) {

		String name = "Tunneling Response Thread";

		if (!KernelStatus.isApplet()) {
			return new Thread(runnable, name);
		}

		initializeResponseReaderThreadGroup();

		if (hasThreadGroupAccess && (responseReaderThreadGroup != null)) {
			return new Thread(responseReaderThreadGroup, runnable, name);
		} else {
			return new Thread(runnable, name);
		}
	}

	private static ThreadGroup responseReaderThreadGroup = null;
	/**
	 * Cleared after a SecurityException so later threads skip the group lookup.
	 */
	private static boolean hasThreadGroupAccess = true;

	private static void initializeResponseReaderThreadGroup() {

		if (!hasThreadGroupAccess)
			return;

		// Checked again under the class lock so only one group is created.
		if (responseReaderThreadGroup == null) {
			synchronized (BiDirSocketImpl.class) {
				if (responseReaderThreadGroup == null) {
					try {
						ThreadGroup tg = Thread.currentThread().getThreadGroup();
						ThreadGroup theParent;

						// Walks up from the current thread's group until it reaches "main"
						// directly under "system".
						for (;;)  {

							if ( tg.getName().equals("main") && tg.getParent().getName().equals("system") ) {
									theParent = tg;
									break;
							} else {
								tg = tg.getParent();
							}
						}

						responseReaderThreadGroup = new ThreadGroup(theParent,
							"Response Reader ThreadGroup") {
										public String toString() {
											return "ResponseReaderThreadGroup" +
											"(name=" + getName() + ", parent=" + getParent() + ")";
										}
									};
					} catch (SecurityException se) {
						// Without access, response threads are created in the caller's default
						// group.
						System.out.println(" +++ <Warining> Don't have permissions to access ThreadGroup.  We strongly recommend to use signed applet.");
						System.out.println(" +++ <Warining> Proceed further without creating ThreadGroup.");
						hasThreadGroupAccess = false;
						return;
					}

				}
			}
		}
	}

}
