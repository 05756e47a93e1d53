package com.syvivia.mobile.android.common;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLSocket;

/**
 * An SSL socket factory trusting the given key store that turns TLS 1.2 on for every socket it
 * makes; Android 4.4 supports TLS 1.2 but leaves it off.
 */
public class TLS12SocketFactory extends SSLSocketFactory {

    public TLS12SocketFactory(KeyStore truststore) throws Exception {
        super(truststore);
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTLS12(super.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTLS12(super.createSocket(socket, host, port, autoClose));
    }

    private static Socket enableTLS12(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.2"});
        }
        return socket;
    }
}
