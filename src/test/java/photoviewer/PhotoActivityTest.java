/*
 * Checks that a fling in the image viewer moves from the first image to the second. The queue
 * screen is started first. The static PhotoActivity.paths is then filled with two small PNGs
 * written to the files directory, and the viewer opens at index 0. onFling is called directly on a
 * SwipeGestureListener built for the viewer, which skips touch dispatch, and the test polls until
 * the viewer's current image and position change.
 */
package photoviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.soltevo.android.tdmpro.main.TDMImageViewerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    /**
     * Same polling as the file-picker test: the condition is checked first, then up to 300 rounds
     * of a 100 ms looper advance plus a 50 ms sleep, ending with an assertion.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String image(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a blank 4×4 ARGB bitmap as PNG. PNG is lossless, so the quality argument of
            // 100 has no effect.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void swipeShowsTheSecondImage() throws Exception {
        // The viewer is opened from the app, which is started first.
        Robolectric.buildActivity(com.soltevo.android.tdmpro.main.TDMQueueActivity.class).setup();
        PhotoActivity.paths = new String[] {image("one.png"), image("two.png")};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TDMImageViewerActivity.class).putExtra("start", 0);
        TDMImageViewerActivity viewer = Robolectric.buildActivity(TDMImageViewerActivity.class, intent).setup().get();
        await(() -> viewer.currentImage != null && "one.png".equals(viewer.currentImage.getName()));
        long now = SystemClock.uptimeMillis();
        // The pointer moves from x 600 to x 100, a leftward drag of 500 px, with an x velocity of
        // -5000. The listener must treat this as "next", leaving the viewer at position 1 on
        // two.png.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 500, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 510, 0);
        new SwipeGestureListener(viewer).onFling(down, up, -5000, 0);
        await(() -> viewer.currentImage != null && "two.png".equals(viewer.currentImage.getName()));
        assertEquals(1, viewer.position);
    }
}
