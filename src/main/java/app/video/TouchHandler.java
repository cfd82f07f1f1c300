/*
 * Shares one touch-listener class between the video player and the photo viewer, with type
 * deciding how the target is treated. Type 0 shows the StreamerActivity controls and consumes the
 * event. Type 1 feeds a GestureDetector but returns false, so the view keeps handling the touch.
 * Other types post ViewerTask 5 to the PhotoActivity's UI thread on a down event or a null event.
 */
package app.video;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import photoviewer.PhotoActivity;
import photoviewer.ViewerTask;

public final class TouchHandler implements View.OnTouchListener {
    public final int type;
    public final Object target;

    public TouchHandler(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int type = this.type;
        Object target = this.target;
        switch (type) {
            case 0:
                ((StreamerActivity) target).showControls();
                return true;
            case 1: {
                GestureDetector detector = (GestureDetector) target;
                String[] paths = PhotoActivity.paths;
                detector.onTouchEvent(event);
                return false;
            }
            default: {
                PhotoActivity activity = (PhotoActivity) target;
                String[] paths = PhotoActivity.paths;
                // The null test comes first, so getAction is never called on a null event.
                if (event == null || event.getAction() == 0) {
                    activity.runOnUiThread(new ViewerTask(activity, 5));
                }
                return true;
            }
        }
    }
}
