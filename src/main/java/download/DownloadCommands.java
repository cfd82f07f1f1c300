/*
 * Declares the command set a caller uses to drive downloads. Single-task operations take the
 * DownloadTask2 they act on, while bulk operations such as pausing, cancelling or deleting
 * everything take no task. DownloadController implements it by turning each call into a
 * DownloadRequest.
 */
package download;

import app.download.DownloadTask2;

public interface DownloadCommands {

    void updateFileName(DownloadTask2 downloadTask2, String str, boolean z);

    void updateUrl(DownloadTask2 downloadTask2, String str);

    void startDownload(DownloadTask2 downloadTask2);

    void retryDownloads(boolean z, boolean z2, boolean z3);

    void deleteAll();

    void deleteFiles(DownloadTask2 downloadTask2);

    /**
     * Most of the controller's commands send their finished request through this one method.
     */
    void dispatch(DownloadRequest downloadRequest);

    void cancelAll();

    void stopService();

    void setSingleConnection(DownloadTask2 downloadTask2);

    void initialize();

    void restart(DownloadTask2 downloadTask2);

    void cancel(DownloadTask2 downloadTask2);

    void resume(DownloadTask2 downloadTask2, boolean z);

    void remove(DownloadTask2 downloadTask2, boolean z);

    void setConnections(int i, DownloadTask2 downloadTask2);

    void schedule(DownloadTask2 downloadTask2, boolean z);

    void updateDirectory(DownloadTask2 downloadTask2, String str);

    void setQueued(DownloadTask2 downloadTask2, boolean z);

    void pause(DownloadTask2 downloadTask2);

    void setSpeedLimit(DownloadTask2 downloadTask2, long j);

    void reset(DownloadTask2 downloadTask2, boolean z);

    void setMode(DownloadTask2 downloadTask2);

    void pauseAll();

    void resumeAll();

}
