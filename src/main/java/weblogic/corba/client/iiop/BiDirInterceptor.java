package weblogic.corba.client.iiop;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.IIOP.ListenPoint;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;

import weblogic.corba.client.ClientORBInitializer;
import weblogic.corba.client.utils.ORBWrapper;

/**
 * Client interceptor that advertises the bidirectional listen point in the BI_DIR_IIOP service
 * context of every request, and runs the deferred disconnect registration at the first request.
 */
public final class BiDirInterceptor extends LocalObject implements ClientRequestInterceptor {

    public static final int BI_DIR_IIOP = 5;

    private final ORB orb;
    private ServiceContext listenPoint;
    private Runnable deferredRegistration;

    public BiDirInterceptor(ORB orb) {
	this.orb = orb;
    }

    /**
     * The context is a CDR encapsulation (big-endian) of a sequence with this one listen point.
     */
    public synchronized void setListenPoint(ListenPoint point) {
	try {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    DataOutputStream out = new DataOutputStream(bytes);
	    out.writeInt(0);			// byte order octet and padding
	    out.writeInt(1);			// sequence length
	    byte[] host = point.host.getBytes(StandardCharsets.ISO_8859_1);
	    out.writeInt(host.length + 1);
	    out.write(host);
	    out.write(0);
	    if (out.size() % 2 != 0) out.write(0);
	    out.writeShort(point.port);
	    listenPoint = new ServiceContext(BI_DIR_IIOP, bytes.toByteArray());
	} catch (IOException ioe) {
	    throw new org.omg.CORBA.INTERNAL(ioe.toString());
	}
    }

    public synchronized void setDeferredRegistration(Runnable registration) {
	deferredRegistration = registration;
    }

    public String name() {
	return "BiDirInterceptor";
    }

    /**
     * The ORB is being destroyed: the listeners registered for it are told that it is gone.
     */
    public void destroy() {
	ClientORBInitializer.getDisconnectMonitor().disconnect(new ORBWrapper(orb));
    }

    public void send_request(ClientRequestInfo ri) {
	Runnable registration;
	ServiceContext context;
	synchronized (this) {
	    registration = deferredRegistration;
	    deferredRegistration = null;
	    context = listenPoint;
	}
	if (registration != null) registration.run();
	if (context != null) ri.add_request_service_context(context, true);
    }

    public void send_poll(ClientRequestInfo ri) { }

    public void receive_reply(ClientRequestInfo ri) { }

    public void receive_exception(ClientRequestInfo ri) { }

    public void receive_other(ClientRequestInfo ri) { }
}
