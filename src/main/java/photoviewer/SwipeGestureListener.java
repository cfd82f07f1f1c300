package photoviewer;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final PhotoActivity viewer;

    public SwipeGestureListener(PhotoActivity viewer) {
        this.viewer = viewer;
    }

    // Double Tap OFF - so no double tap events
    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    // Double Tap OFF - so no double tap events
    @Override
    public final boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    // No Detected Down Event Actions
    @Override
    public final boolean onDown(MotionEvent event) {
        return false;
    }

    // On Fling - swiping left/right - next/previous file
    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        // A fling counts only when mostly horizontal, longer than 100 px and faster than 1200
        // px/s.
        float diffY = e2.getY() - e1.getY();
        float diffX = e2.getX() - e1.getX();
        if (Math.abs(diffX) > Math.abs(diffY) &&
                Math.abs(diffX) > 100.0F &&
                Math.abs(velocityX) > 1200.0F) {
            // Swiping left gives a negative diffX and so a positive direction, which moves to the
            // next file.
            int direction = (int) (-1f * diffX);
            // Both the lock object and the activity monitor are held, and showImage also
            // synchronizes on the activity, so position changes never interleave with a page being
            // built.
            synchronized (viewer.lock) {
                if (direction > 0) {
                    synchronized (viewer) {
                        // Bounds stop at the first and last path; swipes past either end are
                        // consumed but do nothing.
                        if (viewer.position < PhotoActivity.paths.length - 1) {
                            viewer.position++;
                            viewer.loadCurrent();
                        }
                    }
                } else if (direction < 0) {
                    synchronized (viewer) {
                        if (viewer.position > 0) {
                            viewer.position--;
                            viewer.loadCurrent();
                        }
                    }
                }
            }
            // A qualifying fling is consumed even when the position did not change.
            result = true;
        }
        return result;
    }

    // No On Long Press Actions
    @Override
    public final void onLongPress(MotionEvent e) {
        super.onLongPress(e);
    }

    // On Single Tap - toggling view between full size image and image and controller
    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        // The toggle runs on the UI thread because it changes view visibility.
        if (e == null || e.getAction() == MotionEvent.ACTION_DOWN)
            viewer.runOnUiThread(new ViewerTask(viewer, 5));
        return false;
    }
}
