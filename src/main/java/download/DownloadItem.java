/*
 * Holds one download entry's settings and is serializable together with its request. setUrl also
 * replaces the file name with one extracted from the URL, so callers set an explicit name after
 * it.
 */
package download;

import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import app.util2.DownloadManager;

public final class DownloadItem implements Serializable {

    public String url;
    public String fileName;
    public long totalBytes;
    public long speedLimit;
    public int maxDownloaders;
    public String cookie;
    public String referrer;
    public int queuePosition;
    public String label;

    public DownloadItem() {
        new HashMap<>();
    }

    /**
     * With useUrl true the name is URL-decoded as UTF-8, so my%20file.zip becomes my file.zip. If
     * decoding throws, the raw text is stored instead. A null name with useUrl true leaves the
     * current name unchanged.
     */
    public void setFileName(String fileName, boolean useUrl) {
        if (useUrl && fileName != null) {
            try {
                this.fileName = URLDecoder.decode(fileName, StandardCharsets.UTF_8.name());
            } catch (Exception e) {
                useUrl = false;
            }
        }
        if (!useUrl) {
            this.fileName = fileName;
        }
    }

    public void setUrl(String url) {
        this.url = url;
        this.fileName = DownloadManager.extractFileName(url);
    }

    public String toString() {
        return this.url + ", " + this.fileName;
    }

}
