/*
 * Binds file rows, including category header rows, from per-row maps that carry a DownloadTask2
 * under "download", a Boolean under "exists" and, for headers, "category" and "ext". getView
 * reuses cached holders and fills in the name, date, size, storage state and selection.
 * loadThumbnail then puts a category icon, a media thumbnail or a type icon into the row.
 * Selection lives in selectedItems, keyed by the row map itself. The constructor schedules one
 * NotifyDataSetChangedTask, so the list is rebound once after a delay.
 */
package app.downloads;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.tdmpro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import app.date.DateFormatter;
import app.download.DownloadTask2;
import app.fileops.FileActions;
import app.file.FileUtils;
import app.file.ManagedFile;
import app.util2.DownloadManager;
import app.menu.BaseActivity;
import registry.ActivityRegistry;
import app.thread.MainThread;
import app.thumbnail.ImageLoader;
import app.util.DensityUtils;

/**
 * Adapter for displaying file lists.
 */
public final class FileListAdapter extends SimpleAdapter {
    // Options
    public boolean selectionMode = false;

    /**
     * Keys are row maps, which hash by their content: a map changed while selected can no longer
     * be found or removed.
     */
    public final Hashtable<HashMap<String, Object>, DownloadTask2> selectedItems = new Hashtable<HashMap<String, Object>, DownloadTask2>();

    // Layout parameters
    public RelativeLayout.LayoutParams iconLayoutParams;

    public final BaseActivity activity;
    public final ImageLoader imageLoader;
    public int iconSize;
    /** Width of a cell in the grid view: room for the largest icon size. */
    public int columnWidth;
    /**
     * Limit passed to duplicateNameShorten for file names; header rows show their category name
     * unshortened.
     */
    public int nameMaxLength = 50;
    /**
     * The same list given to SimpleAdapter; getView checks it for null or empty before binding.
     */
    public final ArrayList<HashMap<String, Object>> items;

    /**
     * Creates a new adapter
     */
    public FileListAdapter(BaseActivity activity, ArrayList data,
                           int resource, String[] from, int[] to, ImageLoader imageLoader) {
        super(activity, data, resource, from, to);

        LayoutInflater.from(activity);
        this.activity = activity;
        this.items = data;
        this.imageLoader = imageLoader;
        this.imageLoader.inAdapter = true;

        // Initialize dimensions once
        iconSize = DensityUtils.dpToPx(32);
        iconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        columnWidth = DensityUtils.dpToPx(96);

        // Refresh the list once after a delay
        MainThread.postDelayed2(new NotifyDataSetChangedTask(this),2000);
    }

    /**
     * Loads the type icon or thumbnail for a row
     */
    public void loadThumbnail(DownloadTask2 download, ImageView imageView, boolean isCategory, String fileExt) {
        final String filePath = download.request.getFilePath();
        final String fileName = download.request.fileName;

        // A header row gets its icon synchronously: loadBitmap is asked for a name made of "dat."
        // and fileExt, and the returned bitmap is set at once. A null fileExt gives "dat.null",
        // because Java string concatenation writes null as "null".
        if (isCategory) {
            Bitmap iconToLoad = imageLoader.loadBitmap("dat." + fileExt, true, imageView, null, null, -1L, 1.0, null);
            imageView.setImageBitmap(iconToLoad);
        } else {
            // Get extension once
            String extension = ManagedFile.extensionOf(fileName).toLowerCase();
            // The extension was lowercased above so mixed-case names share one icon key, and a
            // null from extensionOf would already have thrown; it feeds both the thumbnail call
            // and the icon fallback.
            final ImageLoader loader = imageLoader;
            if (imageView != null) {
                // For media files, load actual thumbnails
                if ((ActivityRegistry.fileThumbnails) && loader.thumbnailsEnabled) {
                    // Images and videos get a real thumbnail only when file thumbnails are on both
                    // globally and in the loader; the file path becomes the tag, the extension is
                    // passed along, and the method returns before the icon fallback.
                    if (FileUtils.isImage(download.request.fileName) || FileUtils.isVideo(download.request.fileName)) {
                        imageView.setTag(filePath);
                        if (isCategory) {
                            // Load normal icon
                            loader.load(extension, imageView, false, null);
                        } else {
                            // Load thumbnail
                            loader.load(filePath, imageView, true, extension);
                        }
                        return;
                    }
                }

                // For other file types, load type icon
                imageView.setTag(extension);
                // Everything else, including media with thumbnails off, shows the icon for its
                // extension, with the extension as tag.
                loader.load(extension, imageView, false, null);

            } else {
                // Without an ImageView the file path is still requested as a thumbnail, with no
                // view to receive it.
                loader.load(filePath, null, true, null);
            }
        }
        return;
    }

    /**
     * Returns convertView unchanged, possibly null, when items is null or empty; otherwise binds
     * every field on each call, since a reused row still holds an earlier file's state.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fast path: check if we have data
        if (items == null || items.isEmpty()) {
            return convertView;
        }

        // Create or reuse view
        View view = convertView;
        FileRowHolder holder = null;

        // Try to reuse existing view and holder
        if (convertView != null) {
            holder = (FileRowHolder) convertView.getTag();
            // forceLayout marks the reused row to be measured and laid out again on the next
            // layout pass.
            convertView.forceLayout();
        }

        // Create new view if necessary
        if (convertView == null || holder == null || holder.position == 0) {
            // Inflate new view
            view = super.getView(position, convertView, parent);

            // Create new holder and cache views
            holder = new FileRowHolder();
            holder.typeIcon = (ImageView) view.findViewById(R.id.FILE_TYPE);
            holder.storageIcon = (ImageView) view.findViewById(R.id.FILE_STORAGE_MODE);
            holder.nameText = (TextView) view.findViewById(R.id.FILE_NAME);
            holder.dateText = (TextView) view.findViewById(R.id.FILE_DATE);
            holder.sizeText = (TextView) view.findViewById(R.id.FILE_SIZE);
            holder.checkBox = (CheckBox) view.findViewById(R.id.FILE_CHECK);
            holder.modeIcon = (ImageView) view.findViewById(R.id.FILE_MODE);
            // As in DownloadListAdapter, a holder recorded at position 0 is never reused and is
            // rebuilt on every bind.
            holder.position = position;
            view.setTag(holder);
        }

        // Apply layout parameters
        holder.typeIcon.setLayoutParams(iconLayoutParams);

        // Get item data once
        HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
        final DownloadTask2 download = (DownloadTask2) item.get("download");
        final String filePath = download.request.getFilePath();
        // Header rows carry their extension under "ext" and loadThumbnail uses it only for them;
        // rows without it pass null.
        final String category = item.containsKey("ext") ? (String) item.get("ext") : null;

        // Hide mode icon by default
        if (holder.modeIcon != null) {
            holder.modeIcon.setVisibility(View.GONE);
            // modeIcon is hidden, yet still reset to the save icon on each bind.
            holder.modeIcon.setImageResource(R.drawable.ic_save_file3);
        }

        // Check for category header
        final String categoryName = (String) item.get("category");
        final boolean isCategory = categoryName != null;

        // Set name text with appropriate formatting
        if (isCategory) {
            // Header rows show the category name centred instead of a shortened file name.
            holder.nameText.setGravity(Gravity.CENTER_HORIZONTAL);
            holder.nameText.setText(categoryName);
        } else {
            holder.nameText.setText(DownloadManager.duplicateNameShorten(download.request.fileName, nameMaxLength));
        }

        // A non-null request.mimeType is passed to formatRelativeDate and shown as the date; null
        // skips the date.
        String date = download.request.mimeType;
        if (date != null) {
            date = DateFormatter.formatRelativeDate(date, true);
            if (holder.dateText != null) holder.dateText.setText(date);
        }

        // Update storage mode icon
        if (holder.storageIcon != null) {
            // The cast unboxes "exists" before isCategory is checked, so every row, headers
            // included, needs a non-null Boolean there. The icon order is: a missing file shows
            // delete, then a file in app storage shows a lock, and anything else is cleared and
            // set INVISIBLE.
            if (!(Boolean) item.get("exists") && !isCategory) {
                holder.storageIcon.setImageResource(android.R.drawable.ic_menu_delete);
                holder.storageIcon.setVisibility(View.VISIBLE);
            } else if (FileActions.isInAppStorage(activity, filePath)) {
                holder.storageIcon.setImageResource(android.R.drawable.ic_lock_lock);
                holder.storageIcon.setVisibility(View.VISIBLE);
            } else {
                holder.storageIcon.setImageBitmap(null);
                holder.storageIcon.setVisibility(View.INVISIBLE);
            }
        }

        // Update selection checkbox
        if (holder.checkBox != null) {
            // Selection is looked up by the row map itself, so check state and tint are restored
            // on every bind.
            if (selectedItems.containsKey(item)) {
                holder.checkBox.setChecked(true);
                view.setBackgroundColor(activity.getResources().getColor(R.color.my_app_selected_row_color));
            } else {
                holder.checkBox.setChecked(false);
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }


        // Set up checkbox click handler
        if (holder.checkBox != null) {
            if (selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                final View rowCopy = view;
                // A new listener on each bind captures this row's map and task; a tick stores the
                // task under the map, and the tint follows membership after the change.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (((CheckBox) v).isChecked()) {
                            selectedItems.put(item, download);
                        } else {
                            selectedItems.remove(item);
                        }

                        if (selectedItems.containsKey(item)) {
                            rowCopy.setBackgroundColor(activity.getResources().getColor(R.color.my_app_selected_row_color));
                        } else {
                            rowCopy.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                });
            } else {
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
        }

        // Update size text
        if (holder.sizeText != null) {
            // Zero downloadedBytes shows an empty size; any other value is formatted.
            if (download.info.downloadedBytes != 0) {
                holder.sizeText.setText(DownloadManager.formatSize(2, download.info.downloadedBytes));
            } else {
                holder.sizeText.setText("");
            }
        }
        // Load the type icon or thumbnail
        loadThumbnail(download, holder.typeIcon, isCategory, category);
        return view;
    }

    /**
     * NotifyDataSetChangedTask calls this for the delayed refresh the constructor schedules.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * View holder for a file row
     */
    public static final class FileRowHolder {
        /**
         * Position at creation; 0 marks a holder that getView never reuses.
         */
        public int position;
        public TextView nameText;
        public TextView sizeText;
        public TextView dateText;
        public CheckBox checkBox;
        public ImageView modeIcon;
        public ImageView typeIcon;
        public ImageView storageIcon;
    }
}
