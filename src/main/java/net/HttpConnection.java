/*
 * Implements a plain-HTTP URL connection directly over a socket. connect resolves the host, tries
 * its addresses in the order HttpUtils.sortAddresses gives, writes the request head and reads the
 * status line and headers. Request headers must be set before connect, which sets connectStarted
 * first; the response code, message and headers are filled only when connect returns. The socket
 * and its lazily opened streams are shared by connect, the stream getters and disconnect. Each
 * attempt updates the shared address scores in HttpUtils, so failures on one host change the order
 * that later connections try.
 */
package net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

import app.network2.NetworkAdapter;

public final class HttpConnection extends HttpURLConnection {
    /**
     * Request headers keyed as callers gave them; HttpUtils.writeRequestHeaders writes them during
     * connect.
     */
    public final HashMap<String, List<String>> requestHeaders;
    /**
     * When non-null, it supplies the socket factory and binds each socket before the socket
     * connects; when null, a plain Socket is used.
     */
    public final NetworkAdapter socketFactoryProvider;
    public Socket socket;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    public int readTimeout = 0;
    public int connectTimeout = 0;
    /**
     * Empty until connect replaces it with the parsed headers, so getHeaderFields called before
     * connect returns an empty map.
     */
    public HashMap<String, List<String>> responseHeaders = new HashMap<>();
    /**
     * Stays 0 until connect parses a status line.
     */
    public int responseCode = 0;
    public String responseMessage;
    public boolean connectStarted = false;
    /**
     * The error from the most recent failed address, rethrown when no address connects.
     */
    public IOException lastError = null;

    public HttpConnection(URL url, NetworkAdapter networkAdapter) {
        super(url);
        this.requestHeaders = new HashMap<>();
        this.socketFactoryProvider = networkAdapter;
    }

    public HttpConnection(URL url) {
        super(url);
        this.requestHeaders = new HashMap<>();
        this.socketFactoryProvider = null;
    }

    @Override
    public final void addRequestProperty(String key, String value) {
        // connectStarted is set at the very start of connect, so headers are refused during a
        // connect and after one that failed.
        if (this.connectStarted || this.connected) {
            throw new IllegalStateException("Could not set property after connecting");
        }
        HttpUtils.addHeader(this.url, key, value, this.requestHeaders);
    }

    @Override
    public final void connect() {
        try {
            this.connectStarted = true;
            NetworkAdapter networkAdapter = this.socketFactoryProvider;
            SocketFactory socketFactory = networkAdapter != null ? networkAdapter.getSocketFactory() : null;
            // An unresolvable host throws here, and the outer catch rethrows that exception
            // unchanged.
            InetAddress[] inetAddressesAllByName = InetAddress.getAllByName(this.url.getHost());
            InetAddress[] inetAddressArrSortAddresses = HttpUtils.sortAddresses(inetAddressesAllByName);
            int length = inetAddressArrSortAddresses.length;
            int i = 0;
            // Tries the addresses in order until one connects. For example, with addresses A and B
            // where A times out, A is scored 999999, lastError holds the timeout and B is tried
            // with a fresh socket.
            while (true) {
                if (i >= length) {
                    break;
                }
                InetAddress inetAddress = inetAddressArrSortAddresses[i];
                try {
                    InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress, HttpUtils.getEffectivePort(this.url));
                    if (networkAdapter != null) {
                        Socket socketCreateSocket = socketFactory.createSocket();
                        this.socket = socketCreateSocket;
                        networkAdapter.bindSocket(socketCreateSocket);
                    } else {
                        this.socket = new Socket();
                    }
                    Socket socket = this.socket;
                    // The read timeout is set before connecting so it already covers reading the
                    // response head inside connect.
                    socket.setSoTimeout(this.readTimeout);
                    Socket socket2 = this.socket;
                    socket2.connect(inetSocketAddress, this.connectTimeout);
                    // A use is counted for this address only after the TCP connect succeeds.
                    HttpUtils.recordAddressUse(inetAddress);
                    break;
                } catch (IOException e) {
                    this.lastError = e;
                    // Closes the failed socket and any streams before the next address gets its
                    // own socket.
                    disconnect();
                    this.socket = null;
                    // The score write takes the same map lock that HttpUtils holds for its
                    // read-then-write steps.
                    synchronized (HttpUtils.addressScores) {
                        HttpUtils.addressScores.put(inetAddress, 999999);
                        i++;
                    }
                }
            }
            // Getting here with no socket means every address failed; the error from the last one
            // tried is the one reported.
            if (this.socket == null) {
                IOException lastError = this.lastError;
                if (lastError != null) {
                    throw lastError;
                }
            }
            // The request head is sent and the response head read inside connect, so once connect
            // returns the next bytes on the input stream are the body.
            HttpUtils.writeRequestHeaders(getOutputStream(), this.url, this.requestHeaders, this.method);
            HttpUtils.ResponseHeaders responseHeadersReadResponseHeaders = HttpUtils.readResponseHeaders(getInputStream());
            this.responseCode = responseHeadersReadResponseHeaders.responseCode;
            this.responseMessage = responseHeadersReadResponseHeaders.responseMessage;
            this.responseHeaders = responseHeadersReadResponseHeaders.headers;
        } catch (Throwable throwable) {
            // Any failure, checked or not, leaves connect with its original type; for example an
            // IOException from the socket is not wrapped.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final void disconnect() {
        // The socket and both streams are closed one by one and close errors are ignored, so one
        // failure does not keep the others open.
        Socket closeable = this.socket;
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
    public final InputStream getInputStream() throws IOException {
        // Opened once from the socket and then reused. It needs a successful connect, because the
        // socket is null before that.
        if (this.inputStream == null) {
            Socket socket = this.socket;
            this.inputStream = socket.getInputStream();
        }
        return this.inputStream;
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        if (this.outputStream == null) {
            Socket socket = this.socket;
            this.outputStream = socket.getOutputStream();
        }
        return this.outputStream;
    }

    @Override
    public final void setConnectTimeout(int timeoutMillis) {
        // Kept as the connect timeout for later connect attempts.
        this.connectTimeout = timeoutMillis;
        Socket socket = this.socket;
        if (socket != null) {
            try {
                socket.setSoTimeout(timeoutMillis);
            } catch (SocketException unused) {
            }
        }
    }

    @Override
    public final void setReadTimeout(int timeoutMillis) {
        // Also applied at once to a socket that already exists, so it affects the reads that
        // follow.
        this.readTimeout = timeoutMillis;
        Socket socket = this.socket;
        if (socket != null) {
            try {
                socket.setSoTimeout(timeoutMillis);
            } catch (SocketException unused) {
            }
        }
    }

    @Override
    public final void setRequestProperty(String key, String value) {
        if (this.connectStarted || this.connected) {
            throw new IllegalStateException("Could not set property after connecting");
        }
        // Replaces any earlier values for this key, unlike addRequestProperty, which appends.
        HttpUtils.setHeader(this.url, key, value, this.requestHeaders);
    }

    @Override
    public final String getHeaderField(String name) {
        // The lookup ignores case; it returns null before connect or when the header is absent.
        return HttpUtils.getFirstHeader(name, this.responseHeaders);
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
    public final Map<String, List<String>> getHeaderFields() {
        return this.responseHeaders;
    }

    @Override
    public final boolean usingProxy() {
        return true;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
