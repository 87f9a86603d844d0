/*
 * An ActiveMQ SSL transport factory whose createSocketFactory returns one ProxiedSocketFactory,
 * created per factory instance, so its transports can tunnel through an HTTP proxy.
 * createTransport just calls the superclass.
 */
package com.lorrenix.client.swing;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import org.apache.activemq.transport.Transport;
import org.apache.activemq.transport.tcp.SslTransportFactory;
import org.apache.activemq.wireformat.WireFormat;

public class ProxyEnabledTransportFactory extends SslTransportFactory {

    private ProxiedSocketFactory socketFactory = new ProxiedSocketFactory("10.7.7.96", "808");

    @Override
    protected Transport createTransport(URI location, WireFormat wf) throws UnknownHostException, IOException {
        return super.createTransport(location, wf);
    }

    protected SocketFactory createSocketFactory() throws IOException {
        return socketFactory;
    }
}
