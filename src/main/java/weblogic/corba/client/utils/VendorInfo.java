package weblogic.corba.client.utils;

/**
 * The VENDOR_INFO service context value: major, minor and service pack of the version.
 */
public final class VendorInfo implements org.omg.CORBA.portable.IDLEntity {

    public byte major;
    public byte minor;
    public byte servicePack;

    public VendorInfo(byte major, byte minor, byte servicePack) {
	this.major = major;
	this.minor = minor;
	this.servicePack = servicePack;
    }
}
