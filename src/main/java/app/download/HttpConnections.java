/*
 * Builds and configures HTTP and HTTPS connections for downloads, and decides whether a failed
 * download may reconnect on its own. openRequest picks a client type from preferences.
 * openConnection creates the connection through createConnection and adds cookies, timeouts and
 * the Connection header. setRequestHeaders then sets the method and headers, and openRequest wraps
 * the result in an HttpConnector. setRangeHeader prepares resume requests for a segment, and
 * isYoutubeUrl classifies URLs by host. The connection builders are synchronized on the class, so
 * they create only one connection at a time.
 */
package app.download;

import app.network2.NetworkAdapter;
import app.network2.NetworkUtils;
import app.settings.Settings2;
import app.text.StringTransformer;
import app.util2.DownloadManager;
import di.ServiceLocator;
import app.prefs.PreferenceReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.cert.CertPathValidatorException;
import java.util.HashSet;
import javax.net.ssl.HttpsURLConnection;
import config.AppConfig;
import net.HttpConnection;
import net.HttpsConnection;

public class HttpConnections {

    public static final HashSet<String> hosts = new HashSet<>();

    public static synchronized HttpURLConnection openConnection(
            String urlString,
            boolean followRedirect,
            boolean useCookies,
            String cookie,
            NetworkAdapter adapter,
            int clientType) throws Exception {
        // Concatenating with an empty string turns a null urlString into the text null, which the
        // URL constructor rejects with an exception.
        URL url = new URL("" + urlString);
        HttpURLConnection conn = createConnection(url, followRedirect, adapter, clientType);
        if (useCookies) {
            addCookies(conn, cookie);
        }

        // The configured timeout is scaled for the URL's host; a result of zero or less keeps the
        // connection's own defaults.
        int timeout = NetworkUtils.scaleTimeoutForHosts(Settings2.getConnTimeoutInterval(), urlString);
        if (timeout > 0) {
            conn.setConnectTimeout(timeout);
        }
        if (timeout > 0) {
            conn.setReadTimeout(timeout);
        }

        // Keep-alive is used when the preference is on or for client type 1; otherwise the
        // connection asks the server to close.
        if (((PreferenceReader) Settings2.settings).getBoolean("enableKeepAlivePref", false) || clientType == 1) {
            conn.setRequestProperty("Connection", "keep-alive");
        } else {
            conn.setRequestProperty("Connection", "close");
        }

        return conn;
    }

    /**
     * Returns true only for a task in state 6 that has been counted as started fewer than two
     * times, with the auto-reconnect preference on and a stored error of none of the excluded
     * kinds. For example, HTTP 404 returns false, while 406 goes on to the type checks. A null
     * error passes every instanceof check and returns true.
     */
    public static boolean shouldAutoReconnect(DownloadTask2 task, int state) {
        if (state != 6) {
            return false;
        }
        if (task.status.startCount >= 2) {
            return false;
        }
        if (((PreferenceReader) Settings2.settings).getBoolean("autoReconnectFailedDownloadsPref", true) == false) {
            return false;
        }
        Exception error = task.status.error;
        if (error instanceof HttpErrorException) {
            // client errors are not retried, except 406
            int statusCode = ((HttpErrorException) error).statusCode;
            if (statusCode >= 400 && statusCode <= 417 && statusCode != 406) {
                return false;
            }
        }
        // FileNotFoundException is itself an IOException, so any I/O failure stops a reconnect.
        if (((!(error instanceof FileNotFoundException))
                && (!(error instanceof CertPathValidatorException))
                && (!(error instanceof AbortException))
                && (!(error instanceof DownloadException)))
                && !(error instanceof IOException)) {
            return true;
        } else {
            return false;
        }
    }

    public static synchronized HttpURLConnection createConnection(
            URL url,
            boolean followRedirect,
            NetworkAdapter adapter,
            int clientType) throws Exception {
        HttpURLConnection conn;

        // Plain http is always accepted, https only when followRedirect is true, and any other
        // scheme throws.
        if (!url.getProtocol().equals("http")) {
            if (!followRedirect || !url.getProtocol().equals("https")) {
                throw new Exception("Protocol " + url.getProtocol() + " not supported");
            }
        }

        // Client type 2 uses the HttpConnection or HttpsConnection classes from the net package,
        // passing the adapter when there is one. Any other type lets the adapter, or else the URL
        // itself, open the connection.
        if (adapter != null) {
            if (clientType == 2) {
                if (url.getProtocol().equals("http")) {
                    conn = new HttpConnection(url, adapter);
                } else {
                    conn = new HttpsConnection(url, adapter);
                }
            } else {
                conn = (HttpURLConnection) adapter.openConnection(url);
            }
        } else if (clientType == 2) {
            if (url.getProtocol().equals("http")) {
                conn = new HttpConnection(url);
            } else {
                conn = new HttpsConnection(url);
            }
        } else {
            if (url.getProtocol().equals("http")) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                conn = (HttpsURLConnection) url.openConnection();
            }
        }
        return conn;
    }

    public static HttpConnector openRequest(
            String urlString,
            int timeout,
            String refererUrl,
            String userAgent,
            boolean extraFlag,
            String cookie) throws Exception {
        // Preference value 3 selects client type 2 and any other number selects type 1; a
        // non-numeric value makes Integer.parseInt throw.
        int clientType = 1;
        if (Integer.parseInt(((PreferenceReader) Settings2.settings).getString("httpClientPref", "3")) != 3) {
            clientType = 1;
        } else {
            clientType = 2;
        }

        // extraFlag forces client type 1 even when the preference asks for type 2.
        if (extraFlag && clientType == 2) {
            clientType = 1;
        }

        HttpURLConnection conn = openConnection(
                urlString, true, Settings2.isCookiesEnabled(), cookie, null, clientType);
        HttpConnections.setRequestHeaders(
            conn, ((!AppConfig.refererSupport) ? null : refererUrl), false, userAgent);
        // These timeouts replace the scaled ones set in openConnection.
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        return new HttpConnector(conn);
    }

    /**
     * Asks for everything from the segment's start offset, except when that offset is the last
     * byte of the size in info.downloadedBytes, where the range is closed. With a size of 1000,
     * offset 999 gives bytes=999-999 and offset 500 gives bytes=500-.
     */
    public static void setRangeHeader(HttpURLConnection conn, DownloadTask task) {
        String rangeValue = "bytes=" + task.startOffset + "-";
        DownloadTask2 download = task.download;
        long lastByte = download.info.downloadedBytes - 1L;
        long start = task.startOffset;
        if (start == lastByte) {
            rangeValue = "bytes=" + task.startOffset + "-" + (download.info.downloadedBytes - 1L);
        }

        conn.setRequestProperty("Range", rangeValue);
    }

    public static void addCookies(HttpURLConnection conn, String cookie) {
        conn.setDefaultUseCaches(false);
        // Stored cookies are looked up only when cookies are on in both the settings and the app
        // configuration. Any failure during the lookup leaves the connection without them.
        if (Settings2.isCookiesEnabled() && AppConfig.cookieSupport) {
            try {
                String url = conn.getURL().toString();

                String cookieValue = null;
                if (AppConfig.cookieStoreSupport) {
                    StringTransformer transformer = (StringTransformer)
                        ServiceLocator.getInstance().get(StringTransformer.class);
                    cookieValue = transformer.transform(url);
                }
                // The stored cookie replaces any existing Cookie header. The extra cookie passed in
                // is added as a second header instead of replacing it.
                if (cookieValue != null && !cookieValue.equals("")) {
                    conn.setRequestProperty("Cookie", cookieValue);
                }

                if (cookie != null) {
                    conn.addRequestProperty("Cookie", cookie);
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Sets the Referer and User-Agent headers. Redirects are always enabled here, whatever
     * followRedirect says.
     */
    public static void setRequestHeaders(
            HttpURLConnection conn,
            String refererUrl,
            boolean followRedirect,
            String userAgent) throws ProtocolException {
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        try {
            conn.setUseCaches(false);
        } catch (Exception e) {
        }

        conn.setDefaultUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache");
        if (AppConfig.refererSupport) {
            if (refererUrl != null) {
                refererUrl = DownloadManager.normalizeReferer(refererUrl);
            }
            if (refererUrl != null) {
                conn.addRequestProperty("Referer", refererUrl);
            }
        }

        conn.setRequestProperty("Accept", "*/*");
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        conn.setInstanceFollowRedirects(true);
    }

    /**
     * True only when YouTube support is enabled and the parsed host contains youtube. or ytimg.;
     * null, data: and malformed URLs give false.
     */
    public static boolean isYoutubeUrl(String urlString) {
        if (urlString == null) {
            return false;
        }
        if (!AppConfig.youtubeSupport) {
            return false;
        }
        if (urlString.startsWith("data:")) {
            return false;
        }
        try {
            URL urlObj = new URL(urlString);
            String host = urlObj.getHost();
            return host.contains("youtube.") || host.contains("ytimg.");
        } catch (Exception e) {
            return false;
        }
    }
}
