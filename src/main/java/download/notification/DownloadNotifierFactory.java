/*
 * Creates a DownloadNotifier for a download task through the ResultConverter interface.
 */
package download.notification;

import app.download.DownloadTask2;
import app.mapping.ResultConverter;

public final class DownloadNotifierFactory implements ResultConverter {
    @Override
    public final DownloadNotifier convert(DownloadTask2 request) {
        return new DownloadNotifier(request);
    }
}
