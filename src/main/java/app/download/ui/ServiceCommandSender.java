package app.download.ui;

import android.content.Intent;
import android.os.Bundle;

import com.soltevo.android.utils.activity.OkyApplication;

import download.DownloadController;
import download.DownloadRequest;
import app.download.DownloadQueueManager;
import registry.ActivityRegistry;
import download2.DownloadService;

/**
 * Sends download commands to the service class registered in ActivityRegistry, wrapped as a
 * serializable extra.
 */
public final class ServiceCommandSender extends DownloadController {
  @Override
  public final void dispatch(DownloadRequest request) {
    DownloadQueueManager.getInstance().getClass();
    Intent intent = new Intent(OkyApplication.instance, ActivityRegistry.downloadService);
    Bundle extras = new Bundle();
    extras.putSerializable("command", request);
    intent.putExtras(extras);
    // startService can throw if the app may not start services right now; the command is then
    // silently dropped.
    try {
      OkyApplication.instance.startService(intent);
    } catch (Exception ex) {
    }
  }

  @Override
  public final void stopService() {
    // The queue manager's stop path ends by asking to stop again; once the service has stopped
    // that command would only start it anew, so it is sent only while the service runs.
    if (DownloadService.running) {
      super.stopService();
    }
  }

  @Override
  public final void resumeAll() {
    // Resuming is skipped entirely when the download service is not running.
    if (!DownloadService.running) {
      return;
    }
    new Thread(new androidx.activity.a_2(this, 8)).start();
  }
}
