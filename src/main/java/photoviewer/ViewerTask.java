/*
 * Runs one of several viewer steps picked by the task number, some on the background runner and
 * some posted to the main thread. Case 2 builds the thumbnail adapter off the main thread, posts
 * cases 3 and 4 to attach it and a horizontal layout manager, then queues case 0, which opens the
 * file at the current position and renders it. Case 1 posts the default case, which keeps the
 * screen on, and case 5 toggles the controller.
 */
package photoviewer;

import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.fileops.StorageFile;
import app.thread.MainThread;
import app.thumbnail.ImageLoader;
import app.thumbnail.ThumbnailAdapter;

public final class ViewerTask implements Runnable {
    public final PhotoActivity viewer;

    public final int task;

    public ViewerTask(PhotoActivity viewer, int task) {
        this.task = task;
        this.viewer = viewer;
    }

    public final void run() {
        switch(this.task) {
            case 0:
                String path = viewer.paths[viewer.position];
                viewer.currentImage = null;
                try {
                    viewer.showImage(viewer.currentImage = new StorageFile(path, "r"));
                } catch (Exception ignored) {
                } finally {
                    // The file is closed once showImage has read its bytes; currentImage keeps the
                    // reference, which onConfigurationChanged passes back to showImage.
                    if(viewer.currentImage != null)
                        viewer.currentImage.close();
                }
                break;
            case 1:
                if(viewer.hostActivity != null)
                    MainThread.post(new ViewerTask(viewer, 6));
                break;
            case 2:
                if(viewer.isLoadable()) {
                    ImageLoader decoder = viewer.createDecoder();
                    viewer.adapter = new ThumbnailAdapter(viewer.paths, viewer.deferredTask, decoder);
                    MainThread.post(new ViewerTask(viewer, 3));
                }
                MainThread.post(new ViewerTask(viewer, 4));
                viewer.loadCurrent();
                break;
            case 3:
                viewer.thumbnailList.setAdapter(viewer.adapter);
                break;
            case 4:
                viewer.thumbnailLayoutManager = new LinearLayoutManager(viewer.hostActivity);
                // Orientation 0 is LinearLayoutManager.HORIZONTAL, so the thumbnails scroll
                // sideways.
                viewer.thumbnailLayoutManager.setOrientation(0);
                viewer.thumbnailList.setLayoutManager(viewer.thumbnailLayoutManager);
                break;
            case 5:
                // The flag is true while the controller is hidden, as onCreate sets it, so true
                // here means show it.
                if(viewer.controllerVisible) {
                    viewer.controllerVisible = false;
                    viewer.controllerLayout.setVisibility(View.VISIBLE);
                } else {
                    viewer.controllerVisible = true;
                    viewer.controllerLayout.setVisibility(View.GONE);
                }
                break;
            default:
                viewer.hostActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
        }
    }
}
