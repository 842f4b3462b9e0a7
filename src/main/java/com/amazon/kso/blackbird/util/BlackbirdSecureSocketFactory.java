package com.amazon.kso.blackbird.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wrapper for {@link SSLSocketFactory} that filters out SSLv3 protocol
 * from all instances of {@link SSLSocket} created using this factory.
 */
public class BlackbirdSecureSocketFactory extends SSLSocketFactory {

    /**
     * {@link SSLSocketFactory} instance
     */
    private final SSLSocketFactory mDelegate;

    /**
     * Default constructor to create a factory wrapping the default
     * {@link SSLSocketFactory}.
     */
    public BlackbirdSecureSocketFactory() {
        // getDefault is declared to return SocketFactory, so the cast is needed before wrapping.
        this((SSLSocketFactory) SSLSocketFactory.getDefault());
    }

    /**
     * Constructor with the {@link SSLSocketFactory} instance
     * which will be used to create the sockets
     * @param delegate {@link SSLSocketFactory}
     */
    public BlackbirdSecureSocketFactory(SSLSocketFactory delegate) {
        this.mDelegate = delegate;
    }

    /**
     * Updates the {@link SSLSocket} instance created using provided parameters
     * to disable protocol SSLv3.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // updateSocket needs an SSLSocket to change protocols. A delegate that returned another
        // Socket type would throw ClassCastException here.
        final SSLSocket sslSocket = (SSLSocket) mDelegate
                .createSocket(socket, host, port, autoClose);
        updateSocket(sslSocket);
        return sslSocket;
    }

    /**
     * Update the SSL socket to disable protocol SSLv3.
     * @param socket {@link SSLSocket} instance to be updated
     */
    private void updateSocket(SSLSocket socket) {
        // The array is copied into an ArrayList, because the list from Arrays.asList alone does
        // not support remove.
        final List<String> filteredProtocols =
                new ArrayList<String>(Arrays.asList(socket.getEnabledProtocols()));
        // Only the exact name "SSLv3" is removed, and the other protocols keep their order. If
        // SSLv3 is not enabled, the same list is set back unchanged.
        filteredProtocols.remove("SSLv3");
        socket.setEnabledProtocols(filteredProtocols.toArray(
                new String[filteredProtocols.size()]));
    }

    /////////////////////////////////////////////////////////////////////////////
    // Methods where SSLsocket is returned but with protocol SSLv3 disabled
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public Socket createSocket(String host, int port)
            throws IOException {
        final SSLSocket socket = (SSLSocket) mDelegate.createSocket(host, port);
        updateSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
            int localPort) throws IOException {
        final SSLSocket socket = (SSLSocket) mDelegate.createSocket(host, port, localHost, localPort);
        updateSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port)
            throws IOException {
        final SSLSocket socket = (SSLSocket) mDelegate.createSocket(host, port);
        updateSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        final SSLSocket socket = (SSLSocket) mDelegate.createSocket(address, port, localAddress, localPort);
        updateSocket(socket);
        return socket;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Methods delegated to delegate statically created at construction time
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites come straight from the delegate; only protocols are filtered.
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }
}
