/*
 * Runs one HTTP request on a prepared HttpURLConnection and copies the response code, redirect
 * target, file name, length, encoding, type and cookie into public fields. connect accepts 200 and
 * 206, records Location for 301, 302 and 303, and throws HttpErrorException for any other code.
 * The connection is always disconnected afterwards, so callers read only the captured fields.
 */
package app.download;

import app.config.AppConfig;

import app.network2.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

public final class HttpConnector {

    public HttpURLConnection connection;
    public String contentType;
    public String fileNameFromHeader = null;
    public String location;
    public String cookie;
    public long contentLen = 0;
    public String finalUrl;
    public String transferEncoding2; 
    public int responseCode = 0;

    public HttpConnector(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * Leaves connection null; connect needs a connection set first.
     */
    public HttpConnector(String contentType) {
        this.contentType = contentType;
    }

    public void connect() throws IOException, HttpErrorException {
        try {
            connection.connect();
            final boolean debug = AppConfig.debug;
            this.responseCode = connection.getResponseCode();
            // Redirects do not return early: header parsing below still runs on the redirect
            // response.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || connection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER) {
                this.location = connection.getHeaderField("Location");

            } else if (connection.getResponseCode() == HttpURLConnection.HTTP_OK || connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                // success
            } else {
                int code = connection.getResponseCode();
                String message = connection.getResponseMessage();
                // Builds text like "Download Error: 404: Not Found", or just the code when the
                // message is empty.
                String responseLine = "" + code;
                if (message != null && !message.equals("")) {
                    responseLine += ": " + message;
                }
                throw new HttpErrorException("Download Error: " + responseLine, code);
            }

            this.fileNameFromHeader = NetworkUtils.parseContentDispositionFileName(connection);
            // A missing, unparsable or non-positive Content-Length ends as Long.MAX_VALUE.
            long contentLenLong = -1L;
            try {
                String len = connection.getHeaderField("Content-Length");
                if (len != null) {
                    contentLenLong = Long.parseLong(len);
                }
            } catch (Exception exe) {
                //ignore;
            }
            this.contentLen = contentLenLong;
            if (this.contentLen <= 0L) {
                this.contentLen = Long.MAX_VALUE;
            }

            this.transferEncoding2 = connection.getHeaderField("Transfer-Encoding");
            this.contentType = connection.getHeaderField("Content-Type");
            this.cookie = connection.getHeaderField("Set-Cookie");
            this.finalUrl = connection.getURL().toString();
        } finally {
            // Runs on errors too, so fields set before a throw keep their values.
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception exe) {
                    //ignore
                }
            }
        }
    }
}
