package weblogic.corba.client;

/**
 * Marks the types that carry this client's vendor and version information.
 */
public interface Version {
}
