/*
 * Binds an image view to the URL that serves as its request key.
 */
package app.thumbnail;

import android.widget.ImageView;

public final class ImageRequest {
    public final String key;
    public final ImageView view;

    public ImageRequest(ImageView view, String url) {
        this.key = url;
        this.view = view;
    }
}
