/*
 * Marshals the VendorInfo struct as three consecutive octets in the order major, minor,
 * servicePack, and builds its TypeCode once so values can go into an Any.
 */
package weblogic.corba.client.utils;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Helper of VendorInfo, a struct of three octets.
 */
public abstract class VendorInfoHelper {

    /**
     * Built lazily in type() under the class lock; null until the first call.
     */
    private static TypeCode typeCode = null;

    public static void insert(Any any, VendorInfo info) {
	OutputStream out = any.create_output_stream();
	// The type is set before the value goes in so the Any knows how to decode the stream that
	// read_value hands it.
	any.type(type());
	write(out, info);
	any.read_value(out.create_input_stream(), type());
    }

    public static VendorInfo extract(Any any) {
	// Reads straight from the Any's stream, so the Any must hold a VendorInfo.
	return read(any.create_input_stream());
    }

    public static synchronized TypeCode type() {
	if (typeCode == null) {
	    // ORB.init() with no arguments gives the singleton ORB, used here only as a TypeCode
	    // factory.
	    TypeCode octet = ORB.init().get_primitive_tc(TCKind.tk_octet);
	    typeCode = ORB.init().create_struct_tc(id(), "VendorInfo", new StructMember[] {
		new StructMember("major", octet, null),
		new StructMember("minor", octet, null),
		new StructMember("servicePack", octet, null) });
	}
	return typeCode;
    }

    public static String id() {
	return "IDL:weblogic/corba/client/utils/VendorInfo:1.0";
    }

    public static VendorInfo read(InputStream in) {
	return new VendorInfo(in.read_octet(), in.read_octet(), in.read_octet());
    }

    public static void write(OutputStream out, VendorInfo info) {
	out.write_octet(info.major);
	out.write_octet(info.minor);
	out.write_octet(info.servicePack);
    }
}
