/*
 * Attaches a fixed vendor-information service context to each outgoing client request and each
 * outgoing normal reply, serving as both client and server interceptor. The context is encoded
 * once in the constructor with the supplied codec, and that one ServiceContext instance is reused
 * for every call; all other interception points do nothing.
 */
package weblogic.corba.client.utils;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecPackage.InvalidTypeForEncoding;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

import weblogic.corba.client.Version;

/**
 * ClientRequestInterceptor/ServerRequestInterceptor that adds the ORB's
 * vendor and version info in the 'VENDOR_INFO' service context to every
 * outgoing request and reply.
 *
 */
public final class VersionInterceptor
    extends LocalObject
    implements ClientRequestInterceptor,
	       ServerRequestInterceptor,
	       Version
{
    //
    // Debugging?
    //
    private static final boolean DEBUG = false;

    //
    // WebLogic ORB Vendor Id for the Service Context Id
    //
    public static final int VENDOR_INFO = 0x42454100;


    private final Codec codec;
    private final ServiceContext info;


    public VersionInterceptor(Codec codec) {

	// Stays null if encoding fails, and the context is then built with null data.
	byte[] cdr = null;
	this.codec = codec;


	try
	{
	    //
	    // Encode the version info (10.3.5)
	    //
	    Any any = ORB.init().create_any();
	    VendorInfoHelper.insert(any, new VendorInfo((byte)10,
						(byte)3,
						(byte)5));

	    cdr = codec.encode_value(any);

	} catch (InvalidTypeForEncoding itfee) {
	}


	info = new ServiceContext(VENDOR_INFO, cdr);

    }


    //
    // Interceptor Methods
    //
    public String name() {
	return "VersionInterceptor";
    }

    public void destroy() { }


    //
    // ClientRequestInterceptor Methods
    //
    public void send_request(ClientRequestInfo ri)
	throws ForwardRequest
    {
	// Passing true replaces any context already present with the same id instead of raising
	// BAD_INV_ORDER.
	ri.add_request_service_context(info, true);
    }

    public void send_poll(ClientRequestInfo ri) { }

    public void receive_reply(ClientRequestInfo ri) { }

    public void receive_exception(ClientRequestInfo ri)
	throws ForwardRequest
    {
    }

    public void receive_other(ClientRequestInfo ri) { }


    //
    // ServerRequestInterceptor Methods
    //
    public void receive_request_service_contexts(ServerRequestInfo sri)
	throws ForwardRequest
    {
    }

    public void receive_request(ServerRequestInfo sri)
	throws ForwardRequest
    {
    }

    public void send_reply(ServerRequestInfo sri)
    {
	// Only normal replies get the context; exception and other outcomes send none.
	sri.add_reply_service_context(info, true);
    }

    public void send_exception(ServerRequestInfo sri)
	throws ForwardRequest
    {
    }

    public void send_other(ServerRequestInfo sri)
	throws ForwardRequest
    {
    }


    protected static void p(String message) {
	System.err.println("<VendorInterceptor> " + message);
    }

}
