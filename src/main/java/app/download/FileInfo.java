/*
 * Holds one download's file location and request metadata, and builds the full path through the
 * app's file system.
 */
package app.download;

import app.util2.DownloadManager;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class FileInfo
{
    public int index = -1;
    public boolean isCached;
    public String directory;
    public String fileName;
    public String etag;
    public String url;
    public String referrer;
    public String mimeType;
    public boolean showActivity;

    public final String getFilePath() {
        return DownloadManager.getFileSystem().joinPath(this.directory, this.fileName);
    }

    /**
     * With b true the name is URL-decoded as UTF-8, so a%20b.txt becomes a b.txt. A decoding
     * failure, such as a bad percent escape, falls back to storing s unchanged.
     */
    public final void setFileName(String s, boolean b) {
        if (b) {
            try {
                this.fileName = URLDecoder.decode(s, StandardCharsets.UTF_8.name());
            }
            catch (Exception ex) {
                b = false;
            }
        }
        if (!b) {
            this.fileName = s;
        }
    }
}
