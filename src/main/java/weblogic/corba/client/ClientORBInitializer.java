/*
 * Sets up this client's portable interceptors when the ORB starts. post_init builds a CDR
 * encapsulation codec and hands it to one VersionInterceptor, which is used for both client and
 * server requests. It then registers a BiDirInterceptor under the initial reference
 * "BiDirInterceptor" and as a client interceptor. The static disconnect monitor is shared by every
 * ORB in the class's scope, and BiDirInterceptor.destroy reports its ORB to it.
 */
package weblogic.corba.client;

import com.sun.corba.se.spi.legacy.interceptor.ORBInitInfoExt;

import org.omg.CORBA.LocalObject;
import org.omg.IOP.Codec;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;

import weblogic.corba.client.iiop.BiDirInterceptor;
import weblogic.corba.client.utils.VersionInterceptor;
import weblogic.rmi.extensions.DisconnectMonitor;

/**
 * ORBInitializer that the ORB loads through the property
 * org.omg.PortableInterceptor.ORBInitializerClass.weblogic.corba.client.ClientORBInitializer.
 * It registers the version interceptor and the bidirectional interceptor.
 */
public class ClientORBInitializer extends LocalObject implements ORBInitializer {

    /**
     * Static, so every ORB initialized through this class reports to the same monitor.
     */
    private static final DisconnectMonitor disconnectMonitor = new DisconnectMonitor();

    public static DisconnectMonitor getDisconnectMonitor() {
	return disconnectMonitor;
    }

    public void pre_init(ORBInitInfo info) { }

    public void post_init(ORBInitInfo info) {
	try {
	    // ENCODING_CDR_ENCAPS, GIOP 1.2
	    Codec codec = info.codec_factory().create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte)1, (byte)2));
	    VersionInterceptor version = new VersionInterceptor(codec);
	    // The same instance serves both directions, so any state it keeps is shared between
	    // outgoing and incoming requests.
	    info.add_client_request_interceptor(version);
	    info.add_server_request_interceptor(version);

	    // The cast requires the ORB to pass the com.sun.corba extension of ORBInitInfo; any other
	    // implementation fails here with ClassCastException.
	    BiDirInterceptor bidir = new BiDirInterceptor(((ORBInitInfoExt) info).getORB());
	    // Registering the name lets other code find this exact instance through
	    // resolve_initial_references.
	    info.register_initial_reference("BiDirInterceptor", bidir);
	    info.add_client_request_interceptor(bidir);
	} catch (org.omg.CORBA.UserException ue) {
	    // register_initial_reference throws InvalidName, a UserException, when the name is empty
	    // or already taken; it is rethrown as the unchecked INITIALIZE so ORB start-up aborts.
	    throw new org.omg.CORBA.INITIALIZE(ue.toString());
	}
    }
}
