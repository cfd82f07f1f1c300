/*
 * Carries a file's size, pixel dimensions and MIME type, plus a ratio that is fixed at
 * construction.
 */
package app.thumbnail;

public final class MediaInfo {
    public int height;
    public String mimeType;
    public long size;
    public int width;
    public final double ratio;

    public MediaInfo(long fileSize, double rate) {
        this.size = fileSize;
        this.ratio = rate;
    }
}
