/*
 * Builds and parses HTTP/1.1 message heads and orders candidate addresses for both connection
 * classes. Request headers live in a map from name to a list of values: addHeader appends distinct
 * values and setHeader replaces them. writeRequestHeaders fills in two defaults and writes the map
 * with the request line and Host header. readResponseHeaders reads the response head byte by byte
 * from the socket stream and returns the status and headers in a ResponseHeaders.
 */
package net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.browser.SortComparator;

/**
 * Low-level HTTP/1.1 helpers shared by HttpConnection and HttpsConnection. addressScores holds
 * a per-address score that both connect() methods read and write under a lock on the map: each
 * connect counts one use, and a failed connect sets 999999.
 */
public final class HttpUtils {
    /**
     * Applied as the final sort in sortAddresses.
     */
    public static final SortComparator addressComparator;
    public static final ConcurrentHashMap<InetAddress, Integer> addressScores;
    /**
     * Value sent as User-Agent when a request has no header under that exact key.
     */
    public static String userAgent;

    /**
     * Result of readResponseHeaders: the raw head text, the headers keyed by the names as sent,
     * and the status code and reason phrase. The reason phrase stays null if the status line has
     * none.
     */
    public static final class ResponseHeaders {
        public String headerText;
        public final HashMap<String, List<String>> headers = new HashMap<>();
        public int responseCode;
        public String responseMessage;
    }

    static {
        addressScores = new ConcurrentHashMap<>();
        addressComparator = new SortComparator(7);
    }

    /**
     * A first success stores 0 and each later one adds 1. An address scored 999999 after a failure
     * goes to 1000000 on its next success.
     */
    public static void recordAddressUse(InetAddress inetAddress) {
        synchronized (addressScores) {
            if (!addressScores.containsKey(inetAddress)) {
                addressScores.put(inetAddress, 0);
            } else {
                addressScores.put(inetAddress, addressScores.get(inetAddress) + 1);
            }
        }
    }

    /**
     * Cookie headers, in any letter case, are dropped silently for non-https URLs. Keys match
     * case-sensitively, and a value already in the list is not added again; adding "Accept: a"
     * twice keeps one entry.
     */
    public static void addHeader(URL url, String key, String value, HashMap<String, List<String>> requestHeaders) {
        if (!url.getProtocol().equals("https") && key.toLowerCase().equals("cookie")) {
            return;
        }
        if (requestHeaders.containsKey(key)) {
            List<String> list = (List) requestHeaders.get(key);
            if (!list.contains(value)) {
                list.add(value);
                return;
            }
            return;
        }
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(value);
        requestHeaders.put(key, arrayList);
    }

    public static String getFirstHeader(String name, HashMap<String, List<String>> headers) {
        // Header names are case-insensitive: use the spelling the server sent.
        for (String key : headers.keySet()) if (key != null && key.equalsIgnoreCase(name)) name = key;
        if (!headers.containsKey(name)) {
            return null;
        }
        // The cast holds for maps built by readResponseHeaders, whose values are ArrayLists. A
        // name with no values gives null.
        ArrayList arrayList = (ArrayList) headers.get(name);
        if (arrayList == null || arrayList.isEmpty()) {
            return null;
        }
        return (String) arrayList.get(0);
    }

    public static int getEffectivePort(URL url) {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }

    public static ResponseHeaders readResponseHeaders(InputStream inputStream) throws IOException {
        ResponseHeaders responseHeaders = new ResponseHeaders();
        responseHeaders.headerText = "";
        // Fails with "Header is too large" once more than 20000 characters have been read without
        // the blank line that ends the head.
        while (responseHeaders.headerText.length() <= 20000) {
            // A fresh one-byte buffer each time, so a zero here means end of stream after some
            // text, or a NUL byte. Either one ends reading and parses what is there.
            byte[] buffer = new byte[1];
            if (inputStream.read(buffer, 0, 1) == -1 && responseHeaders.headerText.isEmpty()) {
                throw new IOException("Error: Connection closed before response headers");
            }
            if (buffer[0] != 0) {
                String character = new String(buffer, StandardCharsets.UTF_8);
                responseHeaders.headerText = responseHeaders.headerText + character;
                // Parsing starts as soon as the text holds a blank line, written either as CRLF
                // CRLF or as two bare LFs.
                if (!responseHeaders.headerText.contains("\r\n\r\n") && !responseHeaders.headerText.contains("\n\n")) {
                    continue;
                }
            }
            // String.split drops trailing empty strings, so the final blank line never reaches the
            // status-line branch. For example, "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n"
            // gives code 200, message "OK" and Content-Length mapped to [5].
            for (String line : responseHeaders.headerText.split("\r\n")) {
                // A line without a colon is taken as the status line. It is split into at most
                // three parts, so a reason phrase that contains spaces stays whole.
                if (!line.contains(":")) {
                    String[] statusParts = line.split(" ", 3);
                    responseHeaders.responseCode = Integer.parseInt(statusParts[1]);
                    if (statusParts.length > 2) {
                        responseHeaders.responseMessage = statusParts[2];
                    }
                } else {
                    String[] headerParts = line.split(":", 2);
                    String name = headerParts[0].trim();
                    String value = headerParts[1].trim();
                    HashMap<String, List<String>> map = responseHeaders.headers;
                    // A repeated header name adds to the same list in arrival order; names are
                    // compared as sent, including case.
                    if (map.containsKey(name)) {
                        map.get(name).add(value);
                    } else {
                        ArrayList<String> arrayList = new ArrayList<>();
                        arrayList.add(value);
                        map.put(headerParts[0].trim(), arrayList);
                    }
                }
            }
            return responseHeaders;
        }
        throw new IOException("Error: Header is too large");
    }

    /**
     * Adds defaults only for missing keys, writes one "Name: value" line per value, and sends the
     * whole head in a single write followed by a flush.
     */
    public static void writeRequestHeaders(OutputStream outputStream, URL url, HashMap<String, List<String>> requestHeaders, String method) throws IOException {
        String requestTarget;
        if (!requestHeaders.containsKey("User-Agent")) {
            setHeader(url, "User-Agent", userAgent, requestHeaders);
        }
        if (!requestHeaders.containsKey("Accept-Encoding")) {
            setHeader(url, "Accept-Encoding", "identity", requestHeaders);
        }
        StringBuilder sb = null;
        // Each value of a multi-value header becomes its own line, so Accept mapped to [a, b]
        // gives "Accept: a" and "Accept: b". Header order follows HashMap iteration, not insertion
        // order.
        for (Map.Entry<String, List<String>> entry : requestHeaders.entrySet()) {
            for (String value : entry.getValue()) {
                if (sb != null) {
                    sb.append("\r\n");
                } else {
                    sb = new StringBuilder();
                }
                sb.append(entry.getKey());
                sb.append(": ");
                sb.append(value);
            }
        }
        String headerLines = sb != null ? sb.toString() : "";
        String portSuffix = "";
        int effectivePort = getEffectivePort(url);
        if (effectivePort != 80 && effectivePort != 443) {
            portSuffix = ":" + effectivePort;
        }
        String hostHeader = url.getHost() + portSuffix;
        // An empty path becomes "/". getQuery returns the query without its "?", so one is added
        // here before it is combined with the path.
        String path = url.getPath().isEmpty() ? "/" : url.getPath();
        String query = url.getQuery();
        if (query != null && !query.startsWith("?")) {
            query = "?".concat(query);
        }
        if (query != null) {
            requestTarget = android.support.v4.media.a_2.l(path, query);
        } else {
            requestTarget = path;
        }
        // getBytes() with no argument encodes the head in the platform default charset.
        byte[] bytes = android.support.v4.media.b_2.i(method, " ", requestTarget).concat(" HTTP/1.1\r\nHost: ").concat(hostHeader).concat("\r\n").concat(headerLines).concat("\r\n\r\n").getBytes();
        outputStream.write(bytes, 0, bytes.length);
        outputStream.flush();
    }

    /**
     * Follows the same Cookie rule as addHeader, but clears an existing list first so exactly one
     * value remains.
     */
    public static void setHeader(URL url, String key, String value, HashMap<String, List<String>> requestHeaders) {
        if (!url.getProtocol().equals("https") && key.toLowerCase().equals("cookie")) {
            return;
        }
        if (requestHeaders.containsKey(key)) {
            List<String> list = (List) requestHeaders.get(key);
            list.clear();
            list.add(value);
            return;
        }
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(value);
        requestHeaders.put(key, arrayList);
    }

    /**
     * Collects three groups before sorting: addresses with a score of 0 or more, then unscored
     * IPv4 addresses, then any other unscored ones, each address once. For input [IPv6 A scored 3,
     * IPv4 B, IPv6 C] the list is [A, B, C] before addressComparator sets the final order. An
     * address with a negative score would be left out entirely.
     */
    public static InetAddress[] sortAddresses(InetAddress[] addresses) {
        // The lock is held for the whole method, so scores stay the same between the checks.
        synchronized (addressScores) {
            ArrayList arrayList = new ArrayList();
            int length = addresses.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                InetAddress inetAddress = addresses[i];
                if (addressScores.containsKey(inetAddress)) {
                    Integer score = addressScores.get(inetAddress);
                    if (score.intValue() >= 0) {
                        arrayList.add(inetAddress);
                    }
                }
                i++;
            }
            int length2 = addresses.length;
            int index = 0;
            while (true) {
                if (index >= length2) {
                    break;
                }
                InetAddress inetAddress2 = addresses[index];
                if (inetAddress2 instanceof Inet4Address) {
                    if (!addressScores.containsKey(inetAddress2) && !arrayList.contains(inetAddress2)) {
                        arrayList.add(inetAddress2);
                    }
                }
                index++;
            }
            for (InetAddress inetAddress3 : addresses) {
                if (!addressScores.containsKey(inetAddress3) && !arrayList.contains(inetAddress3)) {
                    arrayList.add(inetAddress3);
                }
            }
            Collections.sort(arrayList, addressComparator);
            Object[] array = arrayList.toArray(new InetAddress[0]);
            return (InetAddress[]) array;
        }
    }
}
