/*
 * Wraps a socket the caller has already opened as a bidirectional socket to host:port, backed by a
 * BiDirSSLSocketImpl that keeps the SSL ORB socket factory for use at shutdown.
 */
package weblogic.corba.client.iiop;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import weblogic.corba.client.security.SSLORBSocketFactory;

public class BiDirSSLSocket extends BiDirSocket {
  public BiDirSSLSocket(String host, int port, Socket sock, BiDirSocketFactory factory, SSLORBSocketFactory sslORBSocketFactory) throws IOException {
    super(new BiDirSSLSocketImpl(sock, factory, sslORBSocketFactory), new InetSocketAddress(host,port));
  }
}
