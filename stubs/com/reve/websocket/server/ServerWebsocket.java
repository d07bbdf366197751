// Stand-in for the maker's com.reve.websocket.server.ServerWebsocket, which no registry serves: a
// TLS server socket. Callers read and write raw bytes, so no framing is added.
package com.reve.websocket.server;

import com.reve.websocket.ssl.SSLConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public class ServerWebsocket {
    private final InetAddress address;
    private final int port;
    private final SSLConfiguration sslConfiguration;
    private SSLServerSocket serverSocket;

    public ServerWebsocket(InetAddress address, int port, SSLConfiguration sslConfiguration) {
        this.address = address;
        this.port = port;
        this.sslConfiguration = sslConfiguration;
    }

    public void bind() throws Exception {
        serverSocket = (SSLServerSocket) sslConfiguration.createSSLContext().getServerSocketFactory().createServerSocket(port, 50, address);
        serverSocket.setNeedClientAuth(sslConfiguration.isNeedClientAuth());
    }

    /**
     * The TLS handshake is left to the caller's first read, write or startHandshake.
     */
    public SSLSocket accept() throws IOException {
        return (SSLSocket) serverSocket.accept();
    }

    public SocketAddress getLocalSocketAddress() {
        return serverSocket.getLocalSocketAddress();
    }

    public void close() throws IOException {
        serverSocket.close();
    }
}
