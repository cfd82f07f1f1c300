/*
 * Applies a loaded bitmap to the requesting image view and fills in size and dimension labels from
 * the loader's per-key MediaInfo table. When the view's tag is a
 * FileResultAdapter.ThumbnailRequest, that request supplies the label views and the adapter to
 * refresh. A string tag or a null tag gives no labels, and the NotifyTask it posts does nothing.
 * The view is left untouched if its tag URL names a different key.
 */
package app.thumbnail;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.Hashtable;

import app.util2.DownloadManager;
import app.list.FileResultAdapter;
import app.thread.MainThread;

public final class ThumbnailUpdater implements Runnable {
    public final Bitmap[] bitmaps;
    public final ImageLoader.LoaderThread owner;
    public final ImageRequest request;

    public ThumbnailUpdater(ImageLoader.LoaderThread owner, Bitmap[] bitmaps, ImageRequest request) {
        this.owner = owner;
        this.bitmaps = bitmaps;
        this.request = request;
    }

    @Override
    public final void run() {
        SimpleAdapter fra;
        ImageLoader.LoaderThread loaderThread = this.owner;
        ImageRequest imageRequest = this.request;
        ImageView iv = imageRequest.view;
        ImageLoader imageLoader = loaderThread.loader;
        String tag = ImageLoader.getTagUrl(iv);
        // the view's tag is either a plain URL string or the list row's request
        try {
            if (iv.getTag() != null && !(iv.getTag() instanceof String)) {
                fra = ((FileResultAdapter.ThumbnailRequest) iv.getTag()).adapter;
            } else {
                fra = null;
            }
        } catch (Exception e) {
            fra = null;
        }
        Hashtable<String, MediaInfo> infoCache = imageLoader.responses;
        String key = imageRequest.key;
        // When the key has no MediaInfo, the fallbacks are -1 for size, width and height, which
        // hide both labels, and 1.0 for ratio, which means no tilde.
        long size = infoCache.containsKey(key) ? infoCache.get(key).size : -1L;
        int width = infoCache.containsKey(key) ? infoCache.get(key).width : -1;
        int height = infoCache.containsKey(key) ? infoCache.get(key).height : -1;
        double ratio = infoCache.containsKey(key) ? infoCache.get(key).ratio : 1.0d;
        TextView sizeText = null;
        try {
            if (iv.getTag() != null && !(iv.getTag() instanceof String)) {
                sizeText = ((FileResultAdapter.ThumbnailRequest) iv.getTag()).sizeText;
            }
        } catch (Exception e) {
        }
        TextView dimsText = null;
        try {
            if (iv.getTag() != null && !(iv.getTag() instanceof String)) {
                dimsText = ((FileResultAdapter.ThumbnailRequest) iv.getTag()).dimsText;
            }
        } catch (Exception e) {
        }
        // A null tag URL counts as a match, while a different URL means the view now belongs to
        // another request, so the bitmap is dropped. Only bitmaps[0] is shown.
        if (tag == null || tag.equals(key)) {
            iv.setImageBitmap(this.bitmaps[0]);
            // 0 is View.VISIBLE.
            ImageLoader.setVisibilitySafe(iv, 0);
            iv.requestLayout();
            if (sizeText != null && size >= 0 && size < Long.MAX_VALUE) {
                String fs = DownloadManager.formatSize(2, size);
                // A ratio above zero other than 1.0 marks the size as approximate. For example,
                // 0.5 prefixes the formatted size with "~", while 1.0 or 0 leave it plain.
                if (ratio > 0.0d && ratio != 1.0d) {
                    fs = "~" + fs;
                }
                sizeText.setText(fs);
                sizeText.setVisibility(0);
                sizeText.invalidate();
            }
            if (dimsText != null && width > 0 && height > 0) {
                dimsText.setText(width + "x" + height);
                dimsText.setVisibility(0);
                dimsText.invalidate();
            }
            // The adapter refresh runs 500 ms later, and NotifyTask ignores a null adapter.
            MainThread.postDelayed2(new NotifyTask(fra), 500);
        }
    }
}
