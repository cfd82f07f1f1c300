package app.list;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.tdmpro.R;

import app.dialog.UrlGrabberActivity;
import app.util.DensityUtils;
import eula.Eula;
import app.file.FileUtils;
import app.file.ManagedFile;
import app.fileops.FileActions;
import app.media.MediaResource;
import app.thumbnail.ImageLoader;
import app.thumbnail.LoaderOptions;
import toast.ToastHelper;
import util.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * List adapter for file/result rows with support for:
 * - multi-selection with checkboxes,
 * - rich metadata (size, dimensions, date),
 * - thumbnails via an {@link ImageLoader}.
 *
 * <p>Items are backed by a list of maps read through the keys
 * "filepath", "altpath", "filename", "filesize", "fileextra", "originUrl",
 * "filedir", "altThumbnailUrl", "width", "height", "durationMultiplier" and "image".</p>
 */
public final class FileResultAdapter extends SimpleAdapter {

    /**
     * Hosting activity; used for strings and bitmaps.
     */
    public final Activity activity;

    /**
     * Backing data source; each element is a map of column key -> value pairs.
     */
    public final ArrayList<HashMap<String, Object>> items;

    /**
     * Thumbnail (icon) tile size in px.
     */
    public int thumbSize;

    /**
     * Cached layout params for thumbnails based on `thumbSize`.
     */
    public RelativeLayout.LayoutParams thumbLayout;

    /**
     * View ids for each displayed field; set once in the constructor.
     */
    public final int nameViewId, pathViewId, typeViewId, subtypeViewId, sizeViewId, dimsViewId, dateViewId,
            checkViewId, extraViewId;

    /**
     * Image loader used for thumbnail and icon loads.
     */
    public final ImageLoader imageLoader;

    /**
     * Default folder icon bitmap; shown for directories.
     */
    public final Bitmap folderIcon;

    /**
     * Notified when the selection changes.
     */
    public OptionsMenuHandler menuHandler;

    /**
     * Whether rows are selectable (multi-select checkboxes).
     */
    public boolean selectable = false;

    /**
     * Whether to display a per-row date field.
     */
    public boolean showDate = false;

    /**
     * Whether to display a file size field.
     */
    public boolean showSize = false;

    /**
     * Whether to display the path/URL line under each row.
     */
    public boolean showUrl;

    /**
     * Selected rows mapped to their file path; insertion order preserved.
     */
    public final LinkedHashMap<HashMap<String, Object>, String> selected = new LinkedHashMap<HashMap<String, Object>, String>();

    /**
     * User agent passed along with thumbnail requests.
     */
    public String userAgent;


    /**
     * Parameters of a thumbnail load for one row; set as the tag of the target view.
     */
    public final class ThumbnailRequest {
        /**
         * Duration multiplier of the row.
         */
        public final Double duration;

        /**
         * Owning adapter.
         */
        public final SimpleAdapter adapter;
        /**
         * Original URL of the resource.
         */
        public final String referrer;

        /**
         * Page URL of the adapter at request time.
         */
        public final String sourceKey;
        /**
         * Row views for size and dimensions, may be null.
         */
        public final TextView sizeText;
        public final TextView dimsText;
        /**
         * Image URL to load.
         */
        public final String url;

        /**
         * Loader key of the row's type icon.
         */
        public String thumbKey;
        /**
         * Secondary row `ImageView`, may be null.
         */
        public final ImageView imageView;
        /**
         * Known file size, if any.
         */
        public long fileSize;

        /**
         * Marks a remote thumbnail load.
         */
        public boolean thumbnailOnly;


        public ThumbnailRequest(String url, ImageView imageView, String referrer, SimpleAdapter adapter,
                                TextView sizeText, TextView dimsText, Double duration, String sourceKey) {
            this.url = url;
            this.imageView = imageView;
            this.referrer = referrer;
            this.adapter = adapter;
            this.sizeText = sizeText;
            this.dimsText = dimsText;
            this.duration = duration;
            this.sourceKey = sourceKey;
        }
    }

    /**
     * @param activity The Activity that hosts the listview.
     * @param items The list of file objects associated with the listview.
     * @param fields The fields associated with items.
     * @param fieldviews The layout fields that correspond to `fields`.
     * @param loader The thumbnail loader instance used to render preview icons.
     */
    public FileResultAdapter(final Activity activity, ArrayList<HashMap<String, Object>> items, String[] fields,
                             int[] fieldviews, ImageLoader loader) {
        super(activity, items, R.layout.geturl_row_multsel, fields, fieldviews);
        this.activity = activity;
        this.items = items;

        // Resolve row layout view IDs once.
        nameViewId = R.id.FILE_NAME;
        pathViewId = R.id.FILE_PATH;
        typeViewId = R.id.FILE_TYPE;
        subtypeViewId = R.id.FILE_SUBTYPE;
        sizeViewId = R.id.FILE_SIZE;
        dimsViewId = R.id.FILE_DIMS;
        dateViewId = R.id.FILE_DATE;
        checkViewId = R.id.FILE_CHECK;
        extraViewId = R.id.FILE_EXTRA;

        // Thumbnail tile sizing.
        thumbSize = DensityUtils.dpToPx(32);
        thumbLayout = new RelativeLayout.LayoutParams(thumbSize, thumbSize);

        // Adapter commons.
        imageLoader = loader;
        selectable = false;
        folderIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_plain);
    }

    /**
     * Gets the selected file paths (preserving selection order).
     *
     * @return An array of selected paths.
     */
    public final String[] getSelectedUrls() {
        ArrayList<String> urls = new ArrayList<String>();
        for (final HashMap<String, Object> item : selected.keySet()) {
            urls.add(selected.get(item));
        }
        return urls.toArray(new String[urls.size()]);
    }

    /**
     * Removes an item from dataset and forces UI refresh.
     *
     * @param item The item to be removed.
     */
    public final void removeItem(HashMap<String, Object> item) {
        items.remove(item);
        super.notifyDataSetChanged();
    }

    /**
     * Renders one row (or reuses an inflated view) and binds row data to the row views.
     * Applies selection styling, triggers thumbnail loads and sets the click handler
     * for checkbox toggling.
     *
     * @param position Index of the list position.
     * @param convertView Recycled view for this row position (may be null).
     * @param parent Parent view for the list view.
     * @return A view that corresponds to list item at `position`.
     */
    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        // Reuse the holder of a recycled row and request a new layout pass.
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
            convertView.forceLayout();
        }

        // First-time creation path
        if (convertView == null) {
            convertView = super.getView(position, null, parent);

            // Bind child views and cache in a new holder.
            viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(nameViewId);
            viewHolder.pathView = (TextView) convertView.findViewById(pathViewId);
            viewHolder.sizeView = (TextView) convertView.findViewById(sizeViewId);
            viewHolder.dimsView = (TextView) convertView.findViewById(dimsViewId);
            viewHolder.dateView = (TextView) convertView.findViewById(dateViewId);
            viewHolder.thumbView = (ImageView) convertView.findViewById(typeViewId);
            viewHolder.typeIconView = (ImageView) convertView.findViewById(subtypeViewId);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(checkViewId);
            viewHolder.extraView = (TextView) convertView.findViewById(extraViewId);

            convertView.setTag(viewHolder);
        }

        // Secondary icon is hidden by default.
        viewHolder.typeIconView.setVisibility(View.INVISIBLE);

        // Reset thumbnail size on every pass.
        viewHolder.thumbView.setLayoutParams(thumbLayout);

        // Row data.
        final HashMap<String, Object> item = items.get(position);

        String filepath = (String) item.get("filepath");
        String altfilepath = (String) item.get("altpath");
        String filename = (String) item.get("filename");
        String fileextra = (String) item.get("fileextra");
        String originalUrl = (String) item.get("originUrl");
        final Boolean isDirectory = (Boolean) item.get("filedir");
        String altThumbUrl = (String) item.get("altThumbnailUrl");
        Integer width = (Integer) item.get("width");
        Integer height = (Integer) item.get("height");
        final Double durationMult = (Double) item.get("durationMultiplier");
        String imgSrc = (String) item.get("image");

        // On every bind, remember whether the row is a directory.
        viewHolder.thumbSet = isDirectory != null && isDirectory;
        viewHolder.bound = true;

        // Derive a displayable name
        if (filepath.startsWith("..")) {
            filename = filepath;
        } else {
            if (filename == null) {
                try {
                    filename = MediaResource.sanitizeUrl(filepath);
                } catch (Exception e) {
                    filename = ManagedFile.nameOf(filepath);
                }
            }
        }
        // Rows without a usable name return early, leaving the recycled view's previous texts and
        // icons in place.
        if (filename == null) {
            return convertView;
        }

        // Populate simple text fields
        viewHolder.nameView.setText(UrlUtils.truncate(filename, 50));

        // Remote rows show their URL; local rows show "altpath" instead.
        if (filepath.startsWith("http")) {
            viewHolder.pathView.setText(filepath);
        } else {
            viewHolder.pathView.setText(altfilepath);
        }

        String imagename = null;
        long filesize = 0;

        // Ensure layout params are reset in case the view was recycled
        viewHolder.thumbView.setLayoutParams(thumbLayout);

        // File extension, used as the loader key for type icons.
        imagename = ManagedFile.extensionOf(filename);
        // Throws if "filesize" is missing, because unboxing a null Long fails; every row map must
        // carry it.
        filesize = (Long) item.get("filesize");

        if (width != null && height != null &&
            width > 0 && height > 0) {
            viewHolder.dimsView.setText(width + "x" + height);
        } else {
            viewHolder.dimsView.setText("");
        }

        // sizeText is computed here but only written to the view in the type-icon branches below;
        // thumbnail branches leave the size to the loader.
        String sizeText = "";
        if (showSize) {
            viewHolder.sizeView.setVisibility(View.VISIBLE);
            // Clears any size left from a recycled row before the new value is known.
            viewHolder.sizeView.setText(sizeText);
            if (!viewHolder.thumbSet) {
                if (filesize > 0) {
                    try {
                        sizeText = UrlUtils.formatSize(2, filesize);
                    } catch (Exception e) {
                        // size stays empty
                    }
                }
            }
        } else {
            viewHolder.sizeView.setVisibility(View.GONE);
        }

        if (showDate) {
            viewHolder.dateView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.dateView.setVisibility(View.GONE);
        }

        if (showUrl) {
            viewHolder.pathView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.pathView.setVisibility(View.GONE);
        }

        if (fileextra != null && !fileextra.equals("")) {
            // Lines: text, url, "start:end" of the highlighted range
            String text = fileextra.split("\n")[0];
            String url = fileextra.split("\n")[1];
            String ranges = fileextra.split("\n")[2];

            int start = 0, end = 0;

            // If only the start parses, end stays 0; ranges outside the text are not highlighted.
            try {
                String urlRange1 = ranges.split(":")[0];
                start = Integer.parseInt(urlRange1);
                String urlRange2 = ranges.split(":")[1];
                end = Integer.parseInt(urlRange2);
            } catch (Exception e) {
                // keep the values parsed so far
            }

            viewHolder.extraView.setVisibility(View.VISIBLE);
            viewHolder.extraView.setText(text + "\n" + url, TextView.BufferType.SPANNABLE);
            Spannable sp = (Spannable)viewHolder.extraView.getText();
            if (start >= 0 && start <= end && end <= sp.length()) {
                sp.setSpan( new ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE );
                sp.setSpan( new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE );
            }

        } else {
            viewHolder.extraView.setVisibility(View.GONE);
        }

        // Selection UI and highlight
        if (selected.containsKey(item)) {
            viewHolder.checkBox.setChecked(true);
            convertView.setBackgroundColor(Eula.ACCENT_COLOR);
        } else {
            viewHolder.checkBox.setChecked(false);
            convertView.setBackgroundColor(0);
        }


        // Directories never show a checkbox, so they can never be selected.
        if (viewHolder.checkBox != null) {
            if (selectable && !(isDirectory != null && isDirectory)) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                final String fpath = filepath;

                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        final CheckBox cb = (CheckBox) v;
                        if (cb.isChecked()) {
                            // Selection is capped at 40; the 41st check is undone and a toast is
                            // shown.
                            if (selected.size() < 40) {
                                selected.put(item, fpath);
                            } else {
                                cb.setChecked(false);
                                ToastHelper.showCenterShort(activity, activity.getString(R.string.tooManyFilesSelected));
                            }
                        } else {
                            selected.remove(item);
                        }
                        // Read once into a local so a concurrent change of listener can't null it
                        // between the check and the call; the listener is assumed to be a
                        // UrlGrabberActivity.
                        OptionsMenuHandler current = menuHandler;
                        if (current != null) {
                            ((UrlGrabberActivity) current).supportInvalidateOptionsMenu();
                        }
                    }
                });

            } else {
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
            }
        }

        // Folder icon path
        if (viewHolder.thumbSet) {
            viewHolder.thumbView.setImageBitmap(folderIcon);
            return convertView;
        }

        // Remote entries may get a loaded thumbnail; local ones show the icon of their type.
        if (filepath.startsWith("http") || filepath.startsWith("mp://")) {
            // An embedded image distinct from the file itself is preferred when caching and
            // embedded preference are both enabled.
            if (imgSrc != null && !imgSrc.equals(filepath) && imageLoader.options.cacheEnabled
                    && FileUtils.isImage(MediaResource.sanitizeUrl(imgSrc)) && imageLoader.options.preferEmbedded) {

                final String thumbPath = imgSrc;
                final String fileKey = imagename;
                final String refPage = originalUrl;

                ThumbnailRequest request = new ThumbnailRequest(thumbPath, viewHolder.typeIconView, refPage, this, null, null, 1.0, userAgent);
                // The request tag is read by the loader for the first load, then replaced by the
                // extension key before the type-icon load.
                viewHolder.thumbView.setTag(request);
                imageLoader.load(thumbPath, viewHolder.thumbView, true, fileKey);

                // Type icon in the secondary view
                viewHolder.thumbView.setTag(fileKey);
                imageLoader.load(fileKey, viewHolder.typeIconView, false, null);

                // When the size is unknown, a detached ImageView loads the file itself so the
                // loader can fill the size and dimension views of this row.
                if (imageLoader.options.cacheEnabled && filesize <= 0) {
                    boolean showLoader = imageLoader.options.roundCorners
                            && FileActions.hasMimeType(filename, activity.getString(R.string.pictures_filter))
                            || imageLoader.options.keepAspect
                            && FileActions.hasMimeType(filename, activity.getString(R.string.video_filter));

                    if (showLoader) {
                        final String url = filepath;
                        final String pageRef = originalUrl;
                        final ImageView imgView = new ImageView(activity);
                        request = new ThumbnailRequest(url, null, pageRef, this, viewHolder.sizeView, viewHolder.dimsView, 1.0, userAgent);
                        request.fileSize = filesize;
                        request.thumbnailOnly = true;
                        imgView.setTag(request);
                        imageLoader.load(url, imgView, true, null);
                    }
                }
            } else {
                final String url = filepath;
                final String pageRef = originalUrl;
                final LoaderOptions options = imageLoader.options;
                boolean showLoader = false;

                // Images qualify when embedded previews are preferred or corner rounding needs an
                // unknown size; videos when placeholders are shown or aspect keeping needs an
                // unknown size. Caching must be enabled either way.
                if (options.cacheEnabled && (options.preferEmbedded ||
                        (options.roundCorners && filesize <= 0)) && FileActions.hasMimeType(filename, activity.getString(R.string.pictures_filter))
                        || options.cacheEnabled &&
                        (imageLoader.options.showPlaceholder || (options.keepAspect && filesize <= 0)) &&
                        FileActions.hasMimeType(filename, activity.getString(R.string.video_filter))) {
                    showLoader = true;
                }

                if (options.cacheEnabled && showLoader) {
                    final TextView textView = viewHolder.sizeView;
                    // The secondary view is handed to the loader only for videos with placeholders
                    // shown; otherwise null.
                    final ImageView imgView = !imageLoader.options.showPlaceholder ? null : FileActions.hasMimeType(filename, activity.getString(R.string.video_filter)) ? viewHolder.typeIconView : null;
                    // An alternate thumbnail URL, when present, replaces the file URL as the load
                    // source.
                    final String surl = altThumbUrl != null ? altThumbUrl : url;
                    ThumbnailRequest r = new ThumbnailRequest(surl, imgView, pageRef, this, textView, viewHolder.dimsView, durationMult, userAgent);
                    // A size of 0 or less is left unset so the loader treats it as unknown.
                    if (filesize > 0) r.fileSize = filesize;
                    r.thumbKey = imagename;
                    r.thumbnailOnly = true;
                    viewHolder.thumbView.setTag(r);
                    imageLoader.load(surl, viewHolder.thumbView, true, imagename);
                } else {
                    viewHolder.thumbView.setTag(imagename);
                    viewHolder.sizeView.setText(sizeText);
                    imageLoader.load(imagename, viewHolder.thumbView, false, null);
                }


            }
        } else {
            viewHolder.thumbView.setTag(imagename);
            viewHolder.sizeView.setText(sizeText);
            imageLoader.load(imagename, viewHolder.thumbView, false, null);
        }

        return convertView;
    }

    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Handles each row's views for easy access.
     */
    public static final class ViewHolder {

        public TextView nameView;
        public TextView extraView;
        public TextView pathView;
        public TextView sizeView;
        public TextView dimsView;
        public TextView dateView;
        public ImageView thumbView;
        public ImageView typeIconView;
        public CheckBox checkBox;

        public boolean bound = false;
        public boolean thumbSet = false;
    }

}
