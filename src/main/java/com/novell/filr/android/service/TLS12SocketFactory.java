/*
 * Wraps another SSLSocketFactory so that every socket it hands out has TLSv1, TLSv1.1 and TLSv1.2
 * enabled. Each factory method asks the delegate for a socket, then passes it through wrapSocket,
 * which wraps SSL sockets in ProtocolFilteringSocket before setting the protocol list.
 * DelegatingSocket forwards SSLSocket calls to the real socket. ProtocolFilteringSocket overrides
 * only setEnabledProtocols, so a later request for SSLv3 alone is replaced by the protocols
 * currently enabled. Cipher suites come from the delegate unchanged.
 */
package com.novell.filr.android.service;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A {@link javax.net.ssl.SSLSocketFactory} that sets the enabled protocols on the sockets created by the delegate socket factory.
 */
public class TLS12SocketFactory extends SSLSocketFactory {

    String tag = "TLS12SocketFactory";
    /**
     * All real socket creation and cipher-suite answers come from this factory; it is fixed at
     * construction.
     */
    private final SSLSocketFactory delegate;

    public TLS12SocketFactory() {
        // The default factory is captured once here; later changes to HttpsURLConnection's default
        // do not reach this instance.
        this.delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }
    public TLS12SocketFactory(SSLSocketFactory delegate)
    {
        this.delegate = delegate;
    }

    /**
     * The returned socket is the wrapper, not the delegate's socket, so callers see
     * ProtocolFilteringSocket behavior for the rest of its life.
     */
    private Socket wrapSocket(Socket socket) {
        // Enable TLSv1, TLSv1.1 and TLSv1.2; the wrapper keeps SSLv3 from being forced back on
        if (socket instanceof SSLSocket) {
           // Wrapping happens before the protocols are set, so the setEnabledProtocols call below
           // already goes through the wrapper's override; with three entries it passes through
           // unchanged.
           socket = new ProtocolFilteringSocket((SSLSocket)socket);
        }
        // The cast below expects the delegate to have produced an SSLSocket. This list replaces
        // whatever the delegate enabled by default, and setEnabledProtocols throws
        // IllegalArgumentException if the platform does not support one of these names.
        String[] protocols = new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" };
        ((SSLSocket)socket).setEnabledProtocols(protocols);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Each createSocket overload differs only in how the delegate connects; every result
        // passes through wrapSocket.
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s; autoClose decides whether closing the TLS socket
        // also closes s.
        return wrapSocket(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Only protocols are altered; cipher-suite lists are the delegate's own.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Forwards each overridden SSLSocket method straight to the wrapped socket, so a subclass can
     * override one method and keep the rest.
     */
    public class DelegatingSocket extends SSLSocket
    {

        protected final SSLSocket delegate;

        /**
         * Package-private constructor; the wrapped socket is final and never replaced.
         */
        DelegatingSocket(final SSLSocket delegate) {
            this.delegate = delegate;
        }

        public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
            delegate.addHandshakeCompletedListener(listener);
        }

        public void bind(SocketAddress localAddr) throws IOException {
            delegate.bind(localAddr);
        }

        /**
         * Closing the wrapper closes the underlying socket, which is the one holding the
         * connection.
         */
        public synchronized void close() throws IOException {
            delegate.close();
        }

        public void connect(SocketAddress remoteAddr) throws IOException {
            delegate.connect(remoteAddr);
        }

        public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
            delegate.connect(remoteAddr, timeout);
        }

        public boolean equals(Object o) {
            return delegate.equals(o);
        }

        public SocketChannel getChannel() {
            return delegate.getChannel();
        }

        public boolean getEnableSessionCreation() {
            return delegate.getEnableSessionCreation();
        }

        public String[] getEnabledCipherSuites() {
            return delegate.getEnabledCipherSuites();
        }

        public String[] getEnabledProtocols() {
            return delegate.getEnabledProtocols();
        }

        public InetAddress getInetAddress() {
            return delegate.getInetAddress();
        }

        public InputStream getInputStream() throws IOException {
            return delegate.getInputStream();
        }

        public boolean getKeepAlive() throws SocketException {
            return delegate.getKeepAlive();
        }

        public InetAddress getLocalAddress() {
            return delegate.getLocalAddress();
        }

        public int getLocalPort() {
            return delegate.getLocalPort();
        }

        public SocketAddress getLocalSocketAddress() {
            return delegate.getLocalSocketAddress();
        }

        public boolean getNeedClientAuth() {
            return delegate.getNeedClientAuth();
        }

        public boolean getOOBInline() throws SocketException {
            return delegate.getOOBInline();
        }

        public OutputStream getOutputStream() throws IOException {
            return delegate.getOutputStream();
        }

        public int getPort() {
            return delegate.getPort();
        }

        public synchronized int getReceiveBufferSize() throws SocketException {
            return delegate.getReceiveBufferSize();
        }

        public SocketAddress getRemoteSocketAddress() {
            return delegate.getRemoteSocketAddress();
        }

        public boolean getReuseAddress() throws SocketException {
            return delegate.getReuseAddress();
        }

        public synchronized int getSendBufferSize() throws SocketException {
            return delegate.getSendBufferSize();
        }

        public SSLSession getSession() {
            return delegate.getSession();
        }

        public int getSoLinger() throws SocketException {
            return delegate.getSoLinger();
        }

        public synchronized int getSoTimeout() throws SocketException {
            return delegate.getSoTimeout();
        }

        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        public String[] getSupportedProtocols() {
            return delegate.getSupportedProtocols();
        }

        public boolean getTcpNoDelay() throws SocketException {
            return delegate.getTcpNoDelay();
        }

        public int getTrafficClass() throws SocketException {
            return delegate.getTrafficClass();
        }

        public boolean getUseClientMode() {
            return delegate.getUseClientMode();
        }

        public boolean getWantClientAuth() {
            return delegate.getWantClientAuth();
        }

        public boolean isBound() {
            return delegate.isBound();
        }

        public boolean isClosed() {
            return delegate.isClosed();
        }

        public boolean isConnected() {
            return delegate.isConnected();
        }

        public boolean isInputShutdown() {
            return delegate.isInputShutdown();
        }

        public boolean isOutputShutdown() {
            return delegate.isOutputShutdown();
        }

        public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
            delegate.removeHandshakeCompletedListener(listener);
        }

        public void sendUrgentData(int value) throws IOException {
            delegate.sendUrgentData(value);
        }

        public void setEnableSessionCreation(boolean flag) {
            delegate.setEnableSessionCreation(flag);
        }

        public void setEnabledCipherSuites(String[] suites) {
            delegate.setEnabledCipherSuites(suites);
        }

        /**
         * ProtocolFilteringSocket reaches this through super after filtering.
         */
        public void setEnabledProtocols(String[] protocols) {
            delegate.setEnabledProtocols(protocols);
        }

        public void setKeepAlive(boolean keepAlive) throws SocketException {
            delegate.setKeepAlive(keepAlive);
        }

        public void setNeedClientAuth(boolean need) {
            delegate.setNeedClientAuth(need);
        }

        public void setOOBInline(boolean oobinline) throws SocketException {
            delegate.setOOBInline(oobinline);
        }

        public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
            delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
        }

        public synchronized void setReceiveBufferSize(int size) throws SocketException {
            delegate.setReceiveBufferSize(size);
        }

        public void setReuseAddress(boolean reuse) throws SocketException {
            delegate.setReuseAddress(reuse);
        }

        public synchronized void setSendBufferSize(int size) throws SocketException {
            delegate.setSendBufferSize(size);
        }

        public void setSoLinger(boolean on, int timeout) throws SocketException {
            delegate.setSoLinger(on, timeout);
        }

        public synchronized void setSoTimeout(int timeout) throws SocketException {
            delegate.setSoTimeout(timeout);
        }

        public void setTcpNoDelay(boolean on) throws SocketException {
            delegate.setTcpNoDelay(on);
        }

        public void setTrafficClass(int value) throws SocketException {
            delegate.setTrafficClass(value);
        }

        public void setUseClientMode(boolean mode) {
            delegate.setUseClientMode(mode);
        }

        public void setWantClientAuth(boolean want) {
            delegate.setWantClientAuth(want);
        }

        public void shutdownInput() throws IOException {
            delegate.shutdownInput();
        }

        public void shutdownOutput() throws IOException {
            delegate.shutdownOutput();
        }

        /**
         * The handshake runs on the wrapped socket with whatever protocols were enabled on it.
         */
        public void startHandshake() throws IOException {
            delegate.startHandshake();
        }

        public String toString() {
            return delegate.toString();
        }
    }


    /**
     * Guards the enabled protocols so that a request to enable only SSLv3 cannot take effect while
     * another protocol is enabled.
     */
    private class ProtocolFilteringSocket extends DelegatingSocket
    {
        private ProtocolFilteringSocket(final SSLSocket delegate) {
            super(delegate);
        }

        @Override
        public void setEnabledProtocols(String[] protocols) {
            // Only the exact single-entry list {"SSLv3"} is intercepted; null, longer lists, or
            // lists where SSLv3 is one of several pass straight to the delegate.
            if (protocols != null && protocols.length == 1 && "SSLv3".equals(protocols[0])) {
                // Starts from what the wrapped socket currently has enabled, copied into a mutable
                // list because Arrays.asList has a fixed size.
                List<String> enabledProtocols = new ArrayList<String>(Arrays.asList(delegate.getEnabledProtocols()));
                // Example: with TLSv1, TLSv1.1 and TLSv1.2 enabled, a request for SSLv3 ends up
                // enabling those same three; with SSLv3 and TLSv1 enabled, only TLSv1 remains.
                if (enabledProtocols.size() > 1) {
                    enabledProtocols.remove("SSLv3");
                    Log.d("TLS12SocketFactory", "Removed SSLv3 from enabled protocols");
                } else {
                    // With one protocol or none enabled, nothing is removed, so the current list,
                    // which may be SSLv3 alone, is applied as is.
                    Log.e("TLS12SocketFactory", "SSL stuck with protocol available for " + String.valueOf(enabledProtocols));
                }
                // The caller's argument is replaced by the filtered list before forwarding.
                protocols = enabledProtocols.toArray(new String[enabledProtocols.size()]);
            }
            super.setEnabledProtocols(protocols);
        }
    }
}
