/*
 * Single-method contract turning a DownloadTask2 into a DownloadNotifier.
 */
package app.mapping;

import app.download.DownloadTask2;
import download.notification.DownloadNotifier;

public interface ResultConverter
{
    DownloadNotifier convert(DownloadTask2 mainDownInfo);
}
