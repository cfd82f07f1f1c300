/*
 * Opens a download from the downloads list, choosing how by the file's type. run first checks that
 * the file exists. It then either hands the path to a generic opener, or builds a playlist or
 * image list from the surrounding list rows so the player or viewer starts at the tapped item.
 * Both lists reach their activity through static fields set just before startActivity.
 */
package app.download.ui;

import android.content.Intent;
import android.os.Bundle;

import com.soltevo.android.tdmpro.R;

import app.download.DownloadTask2;
import app.fileops.FileActions;
import app.fileops.StorageFile;
import app.menu.BaseActivity;
import photoviewer.PhotoActivity;
import registry.ActivityRegistry;
import toast.ToastHelper;
import app.video.StreamerActivity;

import java.util.ArrayList;
import java.util.HashMap;

public final class DownloadOpener implements Runnable {
  public final DownloadTask2 download;
  public final BaseActivity activity;
  public final boolean bulk;
  /**
   * Rows of the list, each a HashMap whose "download" key holds a DownloadTask2; they are read
   * only by the media and image branches.
   */
  public final ArrayList downloads;

  public DownloadOpener(BaseActivity activity, DownloadTask2 download, ArrayList downloads, boolean bulk) {
    this.download = download;
    this.activity = activity;
    this.bulk = bulk;
    this.downloads = downloads;
  }

  @Override
  public final void run() {
    DownloadTask2 download = this.download;
    BaseActivity activity = this.activity;
    boolean bulk = this.bulk;
    ArrayList downloads = this.downloads;
    String filePath = download.request.getFilePath();
    // A missing file name or a file no longer on storage ends here with a toast, and nothing is
    // opened.
    if (download.request.fileName == null || !new StorageFile(filePath).exists()) {
      ToastHelper.showCenterShort(activity, activity.getString(R.string.fileOrDirDoesNotExistFile));
      return;
    }
    if (bulk) {
      // In bulk mode no list is built; the path goes straight to the generic opener with true as
      // its flag.
      app.ui2.FileActions.openFile(activity, filePath, true);
    } else if (FileActions.isVideoFile(filePath) || FileActions.isAudioFile(activity, filePath)) {
      HashMap[] maps = (HashMap[]) downloads.toArray(new HashMap[0]);
      ArrayList paths = new ArrayList();
      int startIndex = 0;
      for (HashMap map : maps) {
        DownloadTask2 item = (DownloadTask2) map.get("download");
        String itemPath = item.request.getFilePath();
        if (item.request.fileName == null) {
          continue;
        }
        if (FileActions.isVideoFile(itemPath) || FileActions.isAudioFile(activity, itemPath)) {
          // Only rows in state 5, labelled Complete by DownloadUi, join the playlist, plus the
          // tapped download whatever its state. Example: rows A audio complete, B video tapped
          // while running and C audio failed give paths [A, B] and startIndex 1.
          if (item.status.state == 5 || item == download) {
            paths.add(item.request.getFilePath());
            if (item == download) {
              startIndex = paths.size() - 1;
            }
          }
        }
      }
      String[] playlist = (String[]) paths.toArray(new String[0]);
      Intent intent = new Intent(activity.getBaseContext(), ActivityRegistry.mediaPlayerActivity);
      Bundle extras = new Bundle();
      extras.putBoolean("stream", false);
      extras.putBoolean("streamDownload", false);
      extras.putBoolean("local", true);
      // The player reads the playlist from this static field, so it is set before startActivity;
      // "start" indexes into it.
      StreamerActivity.playlist = playlist;
      extras.putInt("start", startIndex);
      intent.putExtras(extras);
      activity.startActivity(intent);
    } else if (FileActions.isImageFile(filePath)) {
      HashMap[] maps = (HashMap[]) downloads.toArray(new HashMap[0]);
      ArrayList paths = new ArrayList();
      int startIndex = 0;
      for (HashMap map : maps) {
        DownloadTask2 item = (DownloadTask2) map.get("download");
        // Unlike the media branch, every image row joins regardless of state, and rows without a
        // "download" entry are skipped.
        if (item != null) {
          String itemPath = item.request.getFilePath();
          if (FileActions.isImageFile(itemPath)) {
            paths.add(item.request.getFilePath());
            if (item == download) {
              startIndex = paths.size() - 1;
            }
          }
        }
      }
      String[] imagePaths = (String[]) paths.toArray(new String[0]);
      Intent intent = new Intent(activity.getBaseContext(), ActivityRegistry.imageViewerActivity);
      Bundle extras = new Bundle();
      PhotoActivity.paths = imagePaths;
      extras.putInt("start", startIndex);
      intent.putExtras(extras);
      activity.startActivity(intent);
    } else {
      // Anything that is neither media nor image goes to the generic opener with false.
      app.ui2.FileActions.openFile(activity, filePath, false);
    }
  }
}
