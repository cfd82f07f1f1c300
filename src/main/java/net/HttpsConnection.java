/*
 * Implements an HTTPS URL connection on TLS sockets and follows the same flow as the plain
 * connection. It resolves the host, tries the addresses in scored order, then writes the request
 * head and reads the response head inside connect. For each address the socket is made unconnected
 * from the default TLS factory captured at construction and given the host name for SNI. It is
 * then connected, handshaken and checked with the default hostname verifier before it counts as a
 * success. A failure at any of these steps marks the address in HttpUtils.addressScores and moves
 * on to the next address. The cipher-suite and certificate getters return no data.
 */
package net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import app.network2.NetworkAdapter;

public final class HttpsConnection extends HttpsURLConnection {
    /**
     * Request headers keyed as callers gave them; they are written during connect.
     */
    public final HashMap<String, List<String>> requestHeaders;
    /**
     * When non-null, it binds each new TLS socket before the socket connects.
     */
    public final NetworkAdapter socketFactoryProvider;
    /**
     * Default TLS socket factory read once at construction, so a default changed later does not
     * affect this connection.
     */
    public final SSLSocketFactory sslSocketFactory;
    /**
     * The current socket; it is null before connect, after a failed attempt, and when every
     * address has failed.
     */
    public SSLSocket sslSocket;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    public int readTimeout = 0;
    public int connectTimeout = 0;
    /**
     * Empty until connect stores the parsed headers.
     */
    public HashMap<String, List<String>> responseHeaders = new HashMap<>();
    public int responseCode = 0;
    public String responseMessage;
    public boolean connectStarted = false;
    /**
     * The error from the most recent failed address, rethrown when none succeeds.
     */
    public IOException lastError = null;

    public HttpsConnection(URL url, NetworkAdapter networkAdapter) {
        super(url);
        this.requestHeaders = new HashMap<>();
        this.socketFactoryProvider = networkAdapter;
        this.sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.getDefaultHostnameVerifier();
    }

    public HttpsConnection(URL url) {
        super(url);
        this.requestHeaders = new HashMap<>();
        this.socketFactoryProvider = null;
        this.sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.getDefaultHostnameVerifier();
    }

    @Override
    public final void addRequestProperty(String key, String value) {
        // Refused once connect has started, even if that connect failed.
        if (this.connectStarted || this.connected) {
            throw new IllegalStateException("Could not set property after connecting");
        }
        HttpUtils.addHeader(this.url, key, value, this.requestHeaders);
    }

    @Override
    public final void connect() {
        try {
            this.connectStarted = true;
            // An unresolvable host throws here and leaves connect unchanged through the outer
            // catch.
            InetAddress[] inetAddressesAllByName = InetAddress.getAllByName(this.url.getHost());
            InetAddress[] inetAddressArrSortAddresses = HttpUtils.sortAddresses(inetAddressesAllByName);
            int length = inetAddressArrSortAddresses.length;
            int i = 0;
            // For example, with addresses A and B, if A's certificate fails the hostname check,
            // the SSLPeerUnverifiedException, an IOException, is caught. A is scored 999999 and B
            // is tried.
            while (i < length) {
                InetAddress inetAddress = inetAddressArrSortAddresses[i];
                try {
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress, HttpUtils.getEffectivePort(this.url));
                    NetworkAdapter networkAdapter = this.socketFactoryProvider;
                    if (networkAdapter != null) {
                        // createSocket() with no arguments returns an unconnected socket, so
                        // binding happens before the connect below.
                        SSLSocket sSLSocketCreateSocket = (SSLSocket) this.sslSocketFactory.createSocket();
                        this.sslSocket = sSLSocketCreateSocket;
                        networkAdapter.bindSocket(sSLSocketCreateSocket);
                    } else {
                        this.sslSocket = (SSLSocket) this.sslSocketFactory.createSocket();
                    }
                    SSLSocket sSLSocket = this.sslSocket;
                    // The socket was created without a host, so the server name for SNI is
                    // supplied here.
                    SNIHostName sNIHostName = new SNIHostName(this.url.getHost());
                    ArrayList<SNIServerName> arrayList = new ArrayList<>(1);
                    arrayList.add(sNIHostName);
                    // getSSLParameters() returns a copy, so the changed parameters are set back on the socket
                    SSLParameters sslParameters = sSLSocket.getSSLParameters();
                    sslParameters.setServerNames(arrayList);
                    sSLSocket.setSSLParameters(sslParameters);
                    SSLSocket sSLSocket2 = this.sslSocket;
                    // Set before connecting, so the read timeout also covers the handshake and the
                    // response head.
                    sSLSocket2.setSoTimeout(this.readTimeout);
                    SSLSocket sSLSocket3 = this.sslSocket;
                    sSLSocket3.connect(inetSocketAddress, this.connectTimeout);
                    // The handshake is started explicitly, so the session checked next is the
                    // negotiated one and a handshake error is caught by this try.
                    sSLSocket3.startHandshake();
                    // The default verifier is fetched at check time, not taken from construction.
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(this.url.getHost(), sSLSocket3.getSession())) {
                        throw new SSLPeerUnverifiedException("Hostname " + this.url.getHost() + " not verified");
                    }
                    // A use is counted only after both the handshake and the hostname check pass.
                    HttpUtils.recordAddressUse(inetAddress);
                    break;
                } catch (IOException e) {
                    this.lastError = e;
                    // Closes the failed socket and any streams before the next address is tried.
                    disconnect();
                    this.sslSocket = null;
                    synchronized (HttpUtils.addressScores) {
                        HttpUtils.addressScores.put(inetAddress, 999999);
                        i++;
                    }
                }
            }
            // Getting here with no socket means every address failed; the last error is reported.
            if (this.sslSocket == null) {
                IOException lastError = this.lastError;
                if (lastError != null) {
                    throw lastError;
                }
            }
            // The request and response heads are exchanged inside connect, so the input stream is
            // left at the body.
            HttpUtils.writeRequestHeaders(getOutputStream(), this.url, this.requestHeaders, this.method);
            HttpUtils.ResponseHeaders responseHeadersReadResponseHeaders = HttpUtils.readResponseHeaders(getInputStream());
            this.responseCode = responseHeadersReadResponseHeaders.responseCode;
            this.responseMessage = responseHeadersReadResponseHeaders.responseMessage;
            this.responseHeaders = responseHeadersReadResponseHeaders.headers;
        } catch (Throwable throwable) {
            // The original exception type leaves connect unwrapped, checked or not.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final void disconnect() {
        // The socket and both streams are closed one by one and close errors are ignored, so one
        // failure does not keep the others open.
        SSLSocket closeable = this.sslSocket;
        InputStream closeable2 = this.inputStream;
        OutputStream closeable3 = this.outputStream;
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException unused) {
            }
        }
        if (closeable2 != null) {
            try {
                closeable2.close();
            } catch (IOException unused2) {
            }
        }
        if (closeable3 != null) {
            try {
                closeable3.close();
            } catch (IOException unused3) {
            }
        }
    }

    @Override
    public final String getCipherSuite() {
        // No cipher suite is reported, even after a handshake.
        return null;
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        // Opened once from the TLS socket and then reused; it needs a successful connect, because
        // the socket is null before that.
        if (this.inputStream == null) {
            SSLSocket sSLSocket = this.sslSocket;
            this.inputStream = sSLSocket.getInputStream();
        }
        return this.inputStream;
    }

    @Override
    public final Certificate[] getLocalCertificates() {
        // Both certificate getters return empty arrays rather than the session's certificates.
        return new Certificate[0];
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        if (this.outputStream == null) {
            SSLSocket sSLSocket = this.sslSocket;
            this.outputStream = sSLSocket.getOutputStream();
        }
        return this.outputStream;
    }

    @Override
    public final int getResponseCode() {
        return this.responseCode;
    }

    @Override
    public final String getResponseMessage() {
        return this.responseMessage;
    }

    @Override
    public final Certificate[] getServerCertificates() {
        return new Certificate[0];
    }

    @Override
    public final void setConnectTimeout(int timeoutMillis) {
        // Kept as the connect timeout for later connect attempts.
        this.connectTimeout = timeoutMillis;
        SSLSocket sSLSocket = this.sslSocket;
        if (sSLSocket != null) {
            try {
                sSLSocket.setSoTimeout(timeoutMillis);
            } catch (SocketException unused) {
            }
        }
    }

    @Override
    public final void setReadTimeout(int timeoutMillis) {
        // Also applied at once to an existing socket, so it affects the reads that follow.
        this.readTimeout = timeoutMillis;
        SSLSocket sSLSocket = this.sslSocket;
        if (sSLSocket != null) {
            try {
                sSLSocket.setSoTimeout(timeoutMillis);
            } catch (SocketException unused) {
            }
        }
    }

    @Override
    public final void setRequestProperty(String key, String value) {
        if (this.connectStarted || this.connected) {
            throw new IllegalStateException("Could not set property after connecting");
        }
        // Replaces earlier values for this key, while addRequestProperty appends.
        HttpUtils.setHeader(this.url, key, value, this.requestHeaders);
    }

    @Override
    public final String getHeaderField(String name) {
        // The lookup ignores case; it returns null before connect or when the header is absent.
        return HttpUtils.getFirstHeader(name, this.responseHeaders);
    }

    @Override
    public final Map<String, List<String>> getHeaderFields() {
        return this.responseHeaders;
    }

    @Override
    public final boolean usingProxy() {
        return false;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
