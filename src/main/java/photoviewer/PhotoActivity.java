/*
 * Shows the images in the static paths array one at a time in a full-screen web view, with a
 * thumbnail strip that a tap toggles and swipes that change the position. Work runs through
 * ViewerTask: onCreate queues the thumbnail adapter setup and the keep-screen-on step, and
 * loadCurrent queues a read of the file at position. showImage builds an HTML page with the image
 * inlined as base64 and stores it in imageStream, which ImageWebViewClient rewinds and returns for
 * each request. paths must be set before the activity starts, or onCreate returns without setting
 * any content.
 */
package photoviewer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soltevo.android.tdmpro.R;

import app.dialog.ResultConsumer;
import app.fileops.StorageFile;
import app.file.FileUtils;
import app.menu.BaseActivity;
import app.tasks.SwitchTask;
import app.thread.MainThread;
import app.thumbnail.ImageLoader;
import app.thumbnail.ThumbnailAdapter;
import app.video.TouchHandler;
import mimetype.MimeTypes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PhotoActivity extends BaseActivity {
    /**
     * The swipe listener holds this lock, and then the activity itself, while it changes position.
     */
    public final Object lock = new Object();

    /**
     * Static, so it is filled in before the activity is launched; it is indexed by position and
     * handed to the thumbnail adapter.
     */
    public static String[] paths = null;

    public WebView webView;

    /**
     * Index into paths of the image shown, taken from the start extra; swipes only move it within
     * 0 to paths.length - 1.
     */
    public int position = 0;

    /**
     * True while the controller is hidden: onCreate sets it with the layout GONE, and ViewerTask
     * case 5 flips both together.
     */
    public boolean controllerVisible = false;

    public LinearLayout controllerLayout = null;

    public RecyclerView thumbnailList;

    public TextView fileNameView = null;

    public LinearLayoutManager thumbnailLayoutManager = null;

    public ThumbnailAdapter adapter = null;

    public StorageFile currentImage;

    public final ResultConsumer deferredTask = new ResultConsumer(this, 2);

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The page embeds the display size in pixels, so after rotation or resize it is rebuilt
        // from the kept currentImage.
        showImage(currentImage);
    }

    // On Create
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call Parent's onCreate()
        super.onCreate(savedInstanceState);

        // Get call arguments
        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the start extra is missing, so the first image is shown.
        if (extras != null) {
            this.position = extras.getInt("start");
        }

        // Nulls?
        if(paths == null) {
            // Without a path list there is nothing to show, so no layout is set and no task is
            // queued.
            return;
        }

        // Set Main content view
        setContentView(R.layout.photo_main);
        LayoutInflater inflater = LayoutInflater.from(this.hostActivity);

        // Set up webview for image viewing
        this.webView = findViewById(R.id.image_view);
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setBackgroundColor(getResources().getColor(R.color.my_app_background_color));

        // Prepare controller and add it to main window
        LinearLayout parent = findViewById(R.id.controller_layout);
        this.controllerLayout = (LinearLayout) inflater.inflate(R.layout.photo_controller, parent, false);
        parent.addView(this.controllerLayout);
        this.thumbnailList = controllerLayout.findViewById(R.id.thumbnail_list);
        this.fileNameView = this.controllerLayout.findViewById(R.id.image_file_name);

        // Webview settings
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setBlockNetworkImage(true);

        // Gesture Handling
        final GestureDetector mDetector = new GestureDetector(this.hostActivity, new SwipeGestureListener(this));
        webView.setOnTouchListener(new TouchHandler(mDetector, 1));
        parent.setOnTouchListener(new TouchHandler(this, 2));

        // Set image output stream handler
        webView.setWebViewClient(new ImageWebViewClient(this));

        // Hide controller
        controllerVisible = true;
        controllerLayout.setVisibility(View.GONE);

        // Hide status bar
        final View v = this.webView;
        if(v != null)
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Load and show current image
        asyncRunner.execute(new ViewerTask(this, 2));

        // Keep the screen on
        asyncRunner.execute(new ViewerTask(this, 1));
    }

    // On Destroy
    @Override
    public final void onDestroy() {
        // Stop Images' thumbnail Decoder, if any
        if(this.adapter != null && this.adapter.loader != null)
            this.adapter.loader.stop();

        super.onDestroy();
    }

    // On New Intent
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Get call arguments
        Bundle extras = intent.getExtras();
        if (extras != null) {
            this.position = extras.getInt("start");
        }

        // Nulls?
        if(PhotoActivity.paths == null) {
            return;
        }

        // Load current image
        loadCurrent();
    }

    // Options Item Selected Action
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Ids 22 and 21 open help and close the viewer; any other item is still reported as
        // handled.
        if(item.getItemId() == 22) {
            openHelp();
        } else
        if(item.getItemId() == 21) {
            finish();
        }

        return true;
    }

    // Options Menu Prepared
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    // On Resume
    @Override
    public final void onResume() {
        super.onResume();
        final View v = this.webView;
        if(v != null)
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Returns true here, so ViewerTask case 2 builds the thumbnail adapter, and createDecoder
     * below gives it a null decoder.
     */
    public boolean isLoadable() {
        return true;
    }

    public ImageLoader createDecoder() {
        return null;
    }

    public ByteArrayInputStream imageStream;

    /**
     * Synchronized on the activity, so it cannot run while the swipe listener changes position
     * inside its block on the activity. If any step after the old stream is closed throws,
     * imageStream keeps the old stream and nothing is posted.
     */
    public final synchronized void showImage(StorageFile image) {
        if(image == null)
            return;
        String name = image.getName();
        String extension = FileUtils.getFileExtension(name);
        String mimeType = null;
        try {
            mimeType = MimeTypes.getInstance().getByExtension(extension).mimeType;
        } catch (Exception ignored) {}

        // An unknown extension, a failed lookup or a blank type falls back to image/gif.
        if(mimeType == null || mimeType.trim().equals(""))
            mimeType = "image/gif";

        // Clean old Resources
        if(this.imageStream != null)
            try {
                // Close failures are ignored; the field is replaced below only if the new page is
                // built.
                this.imageStream.close();
            } catch (IOException ignored) {}

        try {
            int displayWidth = 0;
            int displayHeight = 0;
            // API 30 and later read the current window bounds; older versions, or bounds of zero
            // by zero, fall back to the default display size.
            if (Build.VERSION.SDK_INT >= 30) {
                displayWidth = getWindowManager().getCurrentWindowMetrics().getBounds().width();
                displayHeight = getWindowManager().getCurrentWindowMetrics().getBounds().height();
            }
            if ((displayWidth == 0) && (displayHeight == 0)) {
                displayWidth = getWindowManager().getDefaultDisplay().getWidth();
                displayHeight = getWindowManager().getDefaultDisplay().getHeight();
            }

            byte[] bytes = FileUtils.readBytes(image.openInputStream(), -1);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without building a bitmap; the raw
            // bytes themselves go into the page.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            String attrs;
            int left = 0;
            double x = ((double) imageWidth / (double) imageHeight);
            double y = ((double) displayWidth / (double) displayHeight);
            // Compares aspect ratios: an image wider than the display fills the width, otherwise
            // it fills the height and is shifted right by half the spare width. For a 1080 by 1920
            // display and a 1000 by 2000 image, x is 0.5 and y is 0.5625, so left is (1080 - 1920
            // * 1000 / 2000) / 2 = 60.
            if (x > y) {
                attrs = "width: 100%;";
            } else {
                left = (int) (((double) displayWidth - (displayHeight * imageWidth / (double) imageHeight)) / 2.0);
                attrs = "height: 100%;";
            }

            // NO_WRAP keeps the base64 text on one line, with no breaks inside the src attribute.
            byte[] b64bytes = Base64.encode(bytes, Base64.NO_WRAP);
            byte[] byte1;
            byte[] byte2;
            byte[] byte3;
            byte1 = ("<html><body style='background-color: black;'>" +
                    "<div style='height: " + displayHeight + "px; width: " + displayWidth + "px; position: relative;'>" +
                        "<image style='position: absolute; top: 0; bottom: 0; left: " + left + ";" + attrs + " margin: auto;' src='data:" + mimeType + ";base64,").getBytes(StandardCharsets.UTF_8);
            byte2 = b64bytes;
            byte3 = ("'></div></body></html>").getBytes(StandardCharsets.UTF_8);

            // The page is the HTML prefix, the base64 image and the closing tags, copied end to
            // end into one array.
            byte[] data = new byte[byte1.length + byte2.length + byte3.length];
            System.arraycopy(byte1, 0, data, 0, byte1.length);
            System.arraycopy(byte2, 0, data, byte1.length, byte2.length);
            System.arraycopy(byte3, 0, data, byte1.length + byte2.length, byte3.length);
            this.imageStream = new ByteArrayInputStream(data);

            // The file name goes to the main thread through SwitchTask only after the new stream
            // is in place.
            MainThread.post(new SwitchTask(this, name, 5));
        } catch (Exception ignored) { }
    }

    /**
     * Runs on the background runner as ViewerTask case 0, which reads paths[position] when it
     * runs, not when it is queued.
     */
    public final void loadCurrent() {
        asyncRunner.execute(new ViewerTask(this, 0));
    }
}
