/*
 * Mutable settings for one download request: source URL, target directory, headers, redirect and
 * auth switches, connection count, timeout and a list of network adapters.
 */
package app.download;

import app.config.AppConfig;

import app.network2.NetworkAdapter;

import java.util.ArrayList;
import java.util.LinkedList;

public final class DownloadRequest {

    public String url;
    public String directory;
    public String userAgent;
    public String referer;
    
    public boolean resumable;
    public long downloadedBytes = 0L;
    public int connections = 1; 
    public final ArrayList<NetworkAdapter> ranges;
    public int timeout;
    public boolean allowRedirect;
    /**
     * The page the link was found on (REFERER).
     */
    public String fileName;
    /**
     * The URL sent as Referer (ORIGINURL).
     */
    public String destinationPath;
    public boolean needsAuth;

    /**
     * Defaults are a timeout of 20000, one connection, zero downloaded bytes and an empty adapter
     * list.
     */
    public DownloadRequest() {
        final boolean debug = AppConfig.debug;
        this.ranges = new ArrayList<>();
        this.timeout = 20000;
    }

    /**
     * Returns a fresh LinkedList over the same adapters, so callers can reorder or remove entries
     * without touching ranges.
     */
    public LinkedList copyRanges() {
        return new LinkedList(this.ranges);        
    }
}
