/*
 * Binds download rows in a list: each row's data map carries a DownloadTask2 under "download", and
 * getView fills the row's cached views with its name, sizes, percent, a status text picked by the
 * task's state, network icons and a type icon or thumbnail. Selection is kept in selectedItems,
 * keyed by the request index, and the row checkboxes change it while selectionMode is on. Progress
 * bar painting is handed to the activity's executor as an ActionTask, and network icons go through
 * DownloadViewHelper. Icon and thumbnail loads go through the shared ImageLoader, and downloads
 * sent for thumbnails are recorded in thumbnailRequests.
 */
package app.downloads;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.view.SegmentedDownloadProgressBar;

import config.AppConfig;
import app.dialog.ActionTask;
import app.download.DownloadTask2;
import app.download.StringPair;
import app.file.FileUtils;
import app.fileops.FileActions;
import app.util2.DownloadManager;
import app.menu.BaseActivity;
import mimetype.MimeTypes;
import app.prefs.PreferenceReader;
import app.store.PrefStore;
import progress.Segment;
import registry.ActivityRegistry;
import app.settings.Settings2;
import app.thumbnail.ImageLoader;
import app.download.ui.DownloadUi;
import app.util.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Adapter for displaying downloads in a list
 */
@SuppressLint("SetTextI18n")
public final class DownloadListAdapter extends SimpleAdapter {

    public static final int DEFAULT_FLAGS = 0;


    // Options
    public boolean selectionMode = false;

    /**
     * Selected rows, keyed by download.request.index with the row's data map as value; the
     * checkbox handler adds and removes entries, and getView reads it to tick the box and tint the
     * row. Because the key is the index, two rows with the same index share one selection.
     */
    public final Hashtable<Integer, HashMap<String, Object>> selectedItems = new Hashtable<Integer, HashMap<String, Object>>();

    // State
    public final HashSet<DownloadTask2> thumbnailRequests;

    public final BaseActivity activity;
    public final ImageLoader imageLoader;
    public int iconSize;
    public RelativeLayout.LayoutParams iconLayoutParams;

    /**
     * data holds one HashMap per row, and each map needs a DownloadTask2 under "download", since
     * getView casts that entry and reads its request without a null check.
     */
    public DownloadListAdapter(BaseActivity activity, ArrayList data,
                            int resource, String[] from, int[] to, ImageLoader imageLoader) {
        // SimpleAdapter keeps the data, layout resource and from/to mapping; super.getView later
        // uses them to inflate and bind the mapped views.
        super(activity, data, resource, from, to);

        LayoutInflater.from(activity);
        this.activity = activity;
        this.imageLoader = imageLoader;
        // Marks the shared loader as serving an adapter before any row asks it for icons: rows get
        // the icon of their file type rather than the loader's default image.
        this.imageLoader.options.debugLogging = true;

        // Pre-calculate dimensions
        iconSize = DensityUtils.dpToPx(32);
        // One 32 dp square LayoutParams object, built once and set on the type icon of every row.
        iconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);

        // Initialize state
        this.thumbnailRequests = new HashSet<>();
    }

    /**
     * Reuses convertView when it carries a RowHolder, otherwise has SimpleAdapter inflate and bind
     * a new row and caches its child views; all download-specific state is then bound on every
     * call, because a reused row still shows its previous download.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse or create view
        RowHolder holder = null;
        View rowView = null;

        // Try to reuse existing view and holder
        if (convertView != null) {
            holder = (RowHolder) convertView.getTag();
        }

        // A holder stored with position 0 is never reused, so a view first built for the top row
        // is rebound through super.getView and given a fresh holder each time it comes back;
        // holder.position records only the position at creation.
        if (convertView == null || holder == null || holder.position == 0) {
            rowView = super.getView(position, convertView, parent);

            // Create new holder and cache views
            holder = new RowHolder();
            holder.typeIcon = (ImageView) rowView.findViewById(R.id.FILE_TYPE);
            holder.storageIcon = (ImageView) rowView.findViewById(R.id.FILE_STORAGE_MODE);
            holder.nameText = (TextView) rowView.findViewById(R.id.FILE_NAME);
            holder.sizeText = (TextView) rowView.findViewById(R.id.FILE_SIZE);
            TextView titleView = ( TextView) rowView.findViewById(R.id.FILE_DEBUG);
            holder.timeText = (TextView) rowView.findViewById(R.id.FILE_TIME);
            holder.progressBar = (SegmentedDownloadProgressBar) rowView.findViewById(R.id.FILE_PROGRESS);
            holder.checkBox = (CheckBox) rowView.findViewById(R.id.FILE_CHECK);
            holder.modeIcon = (ImageView) rowView.findViewById(R.id.FILE_MODE);
            holder.speedText = (TextView) rowView.findViewById(R.id.FILE_SPEED);
            holder.percentText = (TextView) rowView.findViewById(R.id.FILE_PERCENT);
            holder.position = position;
            rowView.setTag(holder);
        } else {
            rowView = convertView;
        }

        // With no items nothing is bound, and the row comes back as built above.
        if (getCount() == 0) return rowView;

        // A row map without a "download" entry makes the next line throw.
        HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
        final DownloadTask2 download = (DownloadTask2) item.get("download");
        final String filePath = download.request.getFilePath();

        // Hide mode icon
        holder.modeIcon.setVisibility(View.GONE);

        // Update network icons
        DownloadViewHelper.updateNetworkIcons(rowView, download);

        // Every type icon shares iconLayoutParams, so changing that object resizes the icon in all
        // rows.
        holder.typeIcon.setLayoutParams(iconLayoutParams);

        // Set file name
        String fileName = download.request.fileName;
        // Names are shortened with a limit of 50, the same value FileListAdapter uses for
        // nameMaxLength by default.
        holder.nameText.setText(DownloadManager.duplicateNameShorten(fileName, 50));
        String extension = FileUtils.getFileExtension(download.request.getFilePath());
        MimeTypes t = MimeTypes.getInstance();
        String type = t.getMimeType(extension);

        // Update storage mode icon
        if (holder.storageIcon != null) {
            // Files in the app's own storage show storageIcon; others get INVISIBLE, which keeps
            // its space so the row layout does not shift.
            if (FileActions.isInAppStorage(activity, filePath)) {
                holder.storageIcon.setVisibility(View.VISIBLE);
            } else {
                holder.storageIcon.setVisibility(View.INVISIBLE);
            }
        }

        // Update selection checkbox
        if (selectedItems.containsKey(download.request.index)) {
            // Check state and background are set on every bind, because a recycled row may still
            // show another download's selection.
            holder.checkBox.setChecked(true);
            rowView.setBackgroundColor(activity.getResources().getColor(R.color.my_app_selected_row_color));
        } else {
            holder.checkBox.setChecked(false);
            rowView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Set up checkbox click handler
        if (holder.checkBox != null) {
            // A new listener is installed on each bind, replacing the one left by the row's
            // previous download, so a click acts on the task bound now.
            if (selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                final View row = rowView;
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // CheckBox toggles its state before onClick runs, so a tick adds the entry
                        // and an untick removes it; the tint then follows the map, not the box.
                        if (((CheckBox) v).isChecked()) {
                            selectedItems.put(download.request.index, item);
                        } else {
                            selectedItems.remove(download.request.index);
                        }

                        if (selectedItems.containsKey(download.request.index)) {
                            row.setBackgroundColor(activity.getResources().getColor(R.color.my_app_selected_row_color));
                        } else {
                            row.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                });
            } else {
                // Outside selection mode the box is INVISIBLE and keeps its width, so names line
                // up either way.
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
        }

        // Update progress information
        String sizeStr = "";
        // Size text stays blank until either counter is non-zero. downloadedBytes serves as the
        // total: for example, 512 bytes done against Long.MAX_VALUE shows the formatted 512
        // followed by " / Inf".
        if (download.progress.bytesDone == 0 && download.info.downloadedBytes == 0) {
            sizeStr = "";
        } else {
            String totalSize = DownloadManager.formatSize(2, download.info.downloadedBytes);
            if (download.info.downloadedBytes == Long.MAX_VALUE) totalSize = "Inf";
            sizeStr = DownloadManager.formatSize(2, download.progress.bytesDone) + " / " + totalSize;
        }

        holder.sizeText.setText(sizeStr);
        String percentStr = download.progress.getProgressText();
        holder.percentText.setText(percentStr);

        // Determine if detailed segments should be shown
        boolean shouldShowDetail = false;
        // Detailed segments need displaySegments; without them the preference is not read and
        // shouldShowDetail stays false. The flag and this row's holder then go to an ActionTask on
        // activity.executor, so segment drawing is not done inline in getView.
        if (download.displaySegments != null) {
            final PrefStore settings = Settings2.settings;
            shouldShowDetail = ((PreferenceReader) settings).getBoolean("showDownloaderSegmentsDetailPref", AppConfig.segmentsDetailDefault);
        }

        // Update segment view with an executor
        activity.executor.execute(new ActionTask(download, holder, shouldShowDetail, 3));

        holder.progressBar.setVisibility(View.VISIBLE);

        // buildDownloadStatus runs for every state, but its name and value are used only for state
        // 3, state 6 with an error message and no needsAuth, and states not listed below.
        StringPair p = DownloadUi.buildDownloadStatus(download);
        // State 5 overrides the size and percent set above: the size shows only downloadedBytes,
        // and the percent and time are cleared.
        if (download.status.state == 5) {
            holder.speedText.setText(activity.getString(R.string.Complete));
            holder.percentText.setText("");
            sizeStr = DownloadManager.formatSize(2, download.info.downloadedBytes);
            holder.sizeText.setText(sizeStr);
            holder.timeText.setText("");
        } else if (download.status.state == 4) {
            holder.speedText.setText(activity.getString(R.string.paused));
        } else if (download.status.state == 6) {
            // needsAuth wins over an error message; with neither, the generic failed string shows.
            if (download.info.needsAuth) {
                holder.speedText.setText(activity.getString(R.string.needsAuth));
            } else if (download.status.state == 6 && download.status.errorMessage != null) {
                holder.speedText.setText(p.name);
            } else {
                holder.speedText.setText(activity.getString(R.string.failed));
            }
        } else if (download.status.state == 2) {
            holder.speedText.setText(activity.getString(R.string.queued));
            holder.timeText.setText("");
            try {
                // State 2 replaces the bar's segment list with an empty one directly; any
                // exception from that assignment is ignored.
                holder.progressBar.segments = new ArrayList<Segment>();
            } catch (Exception ignored) {
            }
        } else if (download.status.state == 7) {
            holder.speedText.setText(activity.getString(R.string.canceled));
        } else if (download.status.state == 10) {
            holder.speedText.setText(activity.getString(R.string.canceling));
        } else if (download.status.state == 3) {
            holder.speedText.setText(p.name);
            // Time text is set only for a non-empty status value; null or "" leaves timeText as it
            // was.
            if ((!(p.value == null || p.value.equals("")))) {
                holder.timeText.setText(p.value);
            }
        } else {
            holder.speedText.setText(p.name);
        }



        // Handle file icons and thumbnails
        if ((ActivityRegistry.downloadThumbnails) && imageLoader.thumbnailsEnabled && ((download.progress.hasLargeSegment() && ActivityRegistry.videoThumbnails && FileUtils.isVideo(download.request.fileName)
                || (download.status.state == 5 && FileUtils.isImage(download.request.fileName))))) {

            // Path one needs download thumbnails on and the loader enabled: a video qualifies
            // while downloading if it has a large segment and video thumbnails are on, and an
            // image only at state 5 (&& binds tighter than ||). Each download sent this way is
            // recorded, once however often its row is rebound.
            thumbnailRequests.add(download);

            // The tag names the key this ImageView was last asked to load: the file path here, the
            // extension in the icon branch.
            holder.typeIcon.setTag(filePath);
            imageLoader.load(filePath, holder.typeIcon, true, null);
        } else if (imageLoader.thumbnailsEnabled && download.status.state == 5 &&
                ((FileUtils.isVideo(download.request.fileName) && ActivityRegistry.videoThumbnails) || FileUtils.isImage(download.request.fileName))) {

            // Path two covers finished files even with download thumbnails off: any completed
            // image, or a completed video when video thumbnails are on.
            holder.typeIcon.setTag(filePath);
            thumbnailRequests.add(download);

            imageLoader.load(filePath, holder.typeIcon, true, null);
        } else  {

            // Any other row gets the icon for its extension, with the thumbnail argument false.
            holder.typeIcon.setTag(extension);
            imageLoader.load(extension, holder.typeIcon, false, null);
        }
        return rowView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * View holder for a download row
     */
    public static final class RowHolder {
        /**
         * Position the row was created for; getView rebuilds any holder whose value is 0.
         */
        public int position;
        public ImageView typeIcon;
        public ImageView storageIcon;
        public TextView nameText;
        public CheckBox checkBox;
        public ImageView modeIcon;
        public TextView speedText;
        public TextView percentText;
        public TextView sizeText;
        public TextView timeText;
        public SegmentedDownloadProgressBar progressBar;
    }
}
