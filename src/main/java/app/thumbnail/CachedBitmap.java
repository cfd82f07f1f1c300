/*
 * Pairs a decoded bitmap with the number of source bytes it came from; width and height are set
 * after construction.
 */
package app.thumbnail;

import android.graphics.Bitmap;

public final class CachedBitmap {
    public final Bitmap bitmap;
    public final long byteSize;
    public int width;
    public int height;

    public CachedBitmap(Bitmap bm, long bytes) {
        this.bitmap = bm;
        this.byteSize = bytes;
    }
}
