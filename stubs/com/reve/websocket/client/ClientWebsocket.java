// Stand-in for the maker's com.reve.websocket.client.ClientWebsocket, which no registry serves: a
// TLS client socket. Callers read and write raw bytes, so no framing is added.
package com.reve.websocket.client;

import com.reve.websocket.ssl.SSLConfiguration;

import java.net.InetAddress;

import javax.net.ssl.SSLSocket;

public class ClientWebsocket {
    private final InetAddress address;
    private final int port;
    private final SSLConfiguration sslConfiguration;
    private SSLSocket socket;

    public ClientWebsocket(InetAddress address, int port, SSLConfiguration sslConfiguration) {
        this.address = address;
        this.port = port;
        this.sslConfiguration = sslConfiguration;
    }

    public void connect() throws Exception {
        socket = (SSLSocket) sslConfiguration.createSSLContext().getSocketFactory().createSocket(address, port);
        socket.startHandshake();
    }

    public SSLSocket getSocket() {
        return socket;
    }
}
