/*
 * Static helpers that draw a download's state onto row views. updateNetworkIcons shows an icon for
 * each network type used by a task's active segments, and DownloadListAdapter calls it while
 * binding a row. updateSegments turns a task's counters into Segment lists for a
 * SegmentedDownloadProgressBar. It picks a layout from a null task, the file-operation flag, the
 * state and the detail flag, checked in that fixed order.
 */
package app.downloads;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.view.SegmentedDownloadProgressBar;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import config.AppConfig;
import app.download.ByteRange;
import app.download.ResumableSegment;
import app.download.DownloadTask;
import app.download.DownloadTask2;
import app.download.TaskState;
import app.file.ManagedFile;
import app.util2.DownloadManager;
import app.network2.NetworkAdapter.AdapterType;
import progress.Segment;

public final class DownloadViewHelper {

    /** Shows or hides the network type icons for the adapters used by a task's active segments. */
    public static void updateNetworkIcons(View convertView, DownloadTask2 download) {
        // Any exception, such as a view id missing from the row layout, ends the update silently
        // and leaves later types' icons as they were.
        try {
            Hashtable<AdapterType, Boolean> adapters = new Hashtable<AdapterType, Boolean>();
            if (download.segments != null) {
                // The loop walks a copy of segments, so additions or removals in the live list do
                // not disturb it.
                for (ResumableSegment item : new LinkedList<ResumableSegment>(download.segments)) {
                    if (item != null && item.active) {
                        // A segment with no adapter counts as AdapterType.Null; each type is
                        // recorded once.
                        AdapterType type = item.adapter == null ? AdapterType.Null : item.adapter.getType();
                        if (type != null && !adapters.containsKey(type)) {
                            adapters.put(type, Boolean.TRUE);
                        }
                    }
                }
            }

            // Every enum value is visited so that types with no active segment get their icon
            // hidden; ordinals 4 and 5, and any above 7, map to no view and are skipped.
            for (AdapterType type : AdapterType.values()) {
                int viewId = 0;
                boolean show = adapters.containsKey(type);
                // Icon per adapter type, by the type's position in the enum
                switch (type.ordinal()) {
                    case 0:
                        viewId = R.id.NETWORK_TYPE_ETHERNET;
                        break;
                    case 1:
                        viewId = R.id.NETWORK_TYPE_WIFI;
                        break;
                    case 2:
                        viewId = R.id.NETWORK_TYPE_CELL;
                        break;
                    case 3:
                        viewId = R.id.NETWORK_TYPE_WIMAX;
                        break;
                    case 6:
                        viewId = R.id.NETWORK_TYPE_BLUETOOTH;
                        break;
                    case 7:
                        viewId = R.id.NETWORK_TYPE_VPN;
                        break;
                    default:
                        viewId = 0;
                        break;
                }
                if (viewId > 0) {
                    ((ImageView) convertView.findViewById(viewId)).setVisibility(show ? View.VISIBLE : View.GONE);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** Paints the per-segment download progress segments from a task. */
    public static void updateSegments(DownloadTask2 download, SegmentedDownloadProgressBar progressView, boolean showDetail) {
        // A null task gets an empty segment list; the field is set directly, so nothing here asks
        // for a redraw.
        if (download == null) {
            try {
                progressView.segments = new ArrayList<Segment>();
            } catch (Exception ignored) {
            }
        } else {
            long totalSize = download.info.downloadedBytes;
            TaskState status = download.status;
            // A file operation takes precedence over every state: one yellow segment shows the
            // part file's length, or fileOperationBytes when the file does not exist, against
            // downloadedBytes; for example, a 40 MB file with a 100 MB total gives Segment(0, 40
            // MB, 100 MB).
            if (status.inFileOperation) {
                long offset = status.fileOperationBytes;
                ManagedFile partFile = DownloadManager.getFileSystem().newReadWriteFile(download.request.getFilePath());
                long progress = partFile.exists() ? partFile.length() : offset;
                ArrayList<Segment> segments = new ArrayList<Segment>();
                segments.add(new Segment(0, progress, totalSize));
                progressView.paint.setColor(Color.YELLOW);
                progressView.setSegments(segments);
            } else if (download.status.state == 2) {
                // Queued and completed tasks get a fixed bar on a scale of 100: 0 of 100 when
                // queued, 100 of 100 when done. These branches set the field and call
                // postInvalidate, which schedules a redraw and may be called off the UI thread.
                progressView.paint.setColor(Color.parseColor("#536DFE"));
                try {
                    List<Segment> segs = (progressView.segments = new ArrayList<Segment>());
                    segs.add(new Segment(0, 0, 100));
                    progressView.postInvalidate();
                } catch (Exception ignored) {
                }
            } else if (download.status.state == 5) {
                progressView.paint.setColor(Color.parseColor("#536DFE"));
                try {
                    List<Segment> segs = (progressView.segments = new ArrayList<Segment>());
                    segs.add(new Segment(0, 100, 100));
                    progressView.postInvalidate();
                } catch (Exception ignored) {
                }
            } else if (!showDetail) {
                // Without detail, one segment shows bytesDone against downloadedBytes.
                progressView.paint.setColor(Color.parseColor("#536DFE"));
                ArrayList<Segment> segments = new ArrayList<Segment>();
                segments.add(new Segment(0, download.progress.bytesDone, totalSize));
                progressView.setSegments(segments);
            } else {
                progressView.paint.setColor(Color.parseColor("#536DFE"));
                long size = download.info.downloadedBytes;
                ArrayList<Segment> segments = new ArrayList<Segment>();
                // download.segments wins over displaySegments when both exist. A total of 0 skips
                // every entry and leaves the bar with an empty list; null entries are skipped as
                // well.
                if (download.segments != null) {
                    for (int i = 0; i < download.segments.size(); i++) {
                        if (AppConfig.debugMode) {
                        }
                        DownloadTask segment = download.segments.get(i);
                        if (segment != null && size != 0) {
                            segments.add(new Segment(segment.totalSize, segment.bytesWritten, size));
                        }
                    }
                } else if (download.displaySegments != null) {
                    Iterator<ByteRange> it = download.displaySegments.iterator();
                    // Loops over every entry in displaySegments, so each saved range yields one
                    // segment.
                    while (it.hasNext()) {
                        ByteRange range = it.next();
                        if (range != null && size != 0) {
                            segments.add(new Segment(range.origByteStart, range.totalBytesRead, size));
                        }
                    }
                }
                progressView.setSegments(segments);
            }
        }
    }
}
