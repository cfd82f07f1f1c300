/*
 * Loads thumbnails and type icons into ImageViews, using a caller-side step and a background
 * thread that share a request stack and a bitmap cache. load shows whatever bitmapCache already
 * holds for a view and blanks the view otherwise. It then pushes ImageRequest entries onto
 * queue.requests and wakes LoaderThread; because the queue is a Stack, the newest push is served
 * first. LoaderThread pops requests one at a time under a single semaphore permit, and deliver
 * gets each bitmap through loadBitmap and posts a ThumbnailUpdater to the main thread. loadBitmap
 * chooses among the memory cache, a PNG disk cache under cachefolder, local decoding, a type icon
 * and a remote fetch, then records the result and its byte count in bitmapCache and cacheSize.
 */
package app.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltevo.android.tdmpro.R;
import com.soltevo.android.utils.activity.OkyApplication;

import app.util2.DownloadManager;
import app.file.FileUtils;
import app.file.ManagedFile;
import app.fileops.FileActions;
import app.fileops.StorageFile;
import app.list.FileResultAdapter;
import app.media.MediaResource;
import app.text.StringTransformer;
import app.thread.MainThread;
import app.util.UtilBase;
import eula.Eula;
import kotlinx.coroutines.e0_2;
import mimetype.MimeTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.concurrent.Semaphore;


public final class ImageLoader {
    /**
     * Consulted only in the remote branch of loadBitmap, and only when e0_2.y is set and this is
     * non-null; its output goes to DownloadManager.fetchThumbnail as the resolved URL.
     */
    public static StringTransformer urlResolver;
    /**
     * Static, so every ImageLoader instance shares it. loadCachedBitmap keys it by file extension,
     * or by the whole string when there is none, and locks on the map for each access. Neither
     * clearAll nor deleteCacheFiles empties it.
     */
    public static final HashMap<String, Bitmap> iconCache = new HashMap<>();
    /**
     * Running byte total of the bitmaps stored in bitmapCache, changed only through
     * updateCacheSize and reset to 0 by clearAll and deleteCacheFiles.
     */
    public volatile long cacheSize;
    /**
     * Keys are full file URLs, or extensions when load switches to type icons. Values may be null,
     * so cacheHas can be true while cacheGet returns null, and load treats such a key as already
     * resolved. Every access locks on the map.
     */
    public final LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<>();
    /**
     * Its monitor doubles as the wait/notify signal between load, stop and
     * LoaderThread.processQueue.
     */
    public final RequestQueue queue = new RequestQueue();
    /**
     * When false, load shows defaultBitmap and returns without queuing, and the remote branch of
     * loadBitmap returns defaultBitmap without fetching.
     */
    public boolean thumbnailsEnabled;
    /** Set when the loader serves a list adapter's rows. */
    public boolean inAdapter;
    /**
     * Per-URL metadata passed to DownloadManager.fetchThumbnail. load reads size, width, height
     * and ratio from it for the labels, and loadBitmap reads mimeType from it to detect a served
     * type that disagrees with the URL.
     */
    public final Hashtable<String, MediaInfo> responses;
    /**
     * Replaced by startLoaderIfNeeded when null or terminated; load starts it when it is still
     * NEW.
     */
    public LoaderThread loaderThread;
    public final OkyApplication app;
    /**
     * priority holds the drawable resource id that is decoded as the default image. debugLogging,
     * cacheEnabled and preferEmbedded steer which branch loadBitmap and load take.
     */
    public LoaderOptions options;
    /**
     * Disk cache root, where loadFromDisk writes PNGs named by hash code; deleteCacheFiles removes
     * the files directly inside it.
     */
    public final String cachefolder;
    /**
     * Holds the temporary .mp4 copies that createVideoThumbnail makes and deletes again.
     */
    public final String imagefolder;
    public final String videofolder;
    /**
     * Decoded in the constructor from options.priority; it is the last-resort image in deliver and
     * loadCachedBitmap.
     */
    public final Bitmap defaultBitmap;
    /**
     * Shown when a remote fetch throws or its served MIME type contradicts the URL; load also
     * pairs it with the defres bitmap on the secondary view.
     */
    public final Bitmap corruptBitmap;


    /**
     * The internal image-loading thread that dequeues requests and finds appropriate bitmaps.
     */
    public final class LoaderThread extends Thread {
        /**
         * Set by stop(). It is checked both before and after the wait in processQueue, so a stop
         * that wakes the thread ends the loop before another pop.
         */
        public boolean stopRequested;
        /**
         * One fair permit: processQueue blocks on acquire until the previous ReleaseTask gives the
         * permit back. The next request is therefore popped only after that task finishes.
         */
        public final Semaphore permits = new Semaphore(1, true);

        public final UtilBase.NamedExecutor executor = new UtilBase.NamedExecutor(1, "ImageGetter");

        /**
         * Loads the bitmap for a request and hands it to the UI thread.
         */
        public static void deliver(LoaderThread thread, ImageRequest request) {
            // Requests without a view are dropped here; nothing is posted to the main thread.
            ImageView imageView = request.view;
            if (imageView != null) {
                ImageLoader outer = thread.getOuter();
                boolean matched;
                String tagUrl = ImageLoader.getTagUrl(imageView);
                String key = request.key;
                // The view still wants this request only if its tag URL equals the request key.
                // For example, a tag of "b.jpg" against a key of "a.jpg" means the row has been
                // reused.
                if (tagUrl != null && tagUrl.equals(key)) {
                    matched = true;
                } else {
                    matched = false;
                }
                String referrer;
                // A plain String tag carries no extras, so every lookup from here to sourceUrl
                // yields null or -1 for it. Any other tag type fails the cast, and the catch
                // blocks turn that into the same defaults.
                try {
                    Object tag = imageView.getTag();
                    referrer = tag == null ? null : (tag instanceof String) ? null : ((FileResultAdapter.ThumbnailRequest) tag).referrer;
                } catch (Exception e) {
                    referrer = null;
                }

                // The secondary view carried by a ThumbnailRequest tag; null for String or missing
                // tags.
                ImageView targetImageView = ImageLoader.getTargetImageView(imageView);

                String thumbnailPath;
                long fileSize;
                double videoDuration;
                String sourceUrl;

                try {
                    Object tag = imageView.getTag();
                    thumbnailPath = tag == null ? null : (tag instanceof String) ? null : ((FileResultAdapter.ThumbnailRequest) tag).thumbKey;
                } catch (Exception e) {
                    thumbnailPath = null;
                }

                try {
                    Object tag = imageView.getTag();
                    // -1 marks an unknown size for loadBitmap and DownloadManager.fetchThumbnail;
                    // videoDuration below uses the same convention.
                    fileSize = tag == null ? -1 : (tag instanceof String) ? -1 : ((FileResultAdapter.ThumbnailRequest) tag).fileSize;
                } catch (Exception e) {
                    fileSize = -1;
                }

                try {
                    Object tag = imageView.getTag();
                    videoDuration = tag == null ? -1 : (tag instanceof String) ? -1 : ((FileResultAdapter.ThumbnailRequest) tag).duration;
                } catch (Exception e) {
                    videoDuration = -1;
                }
                try {
                    Object tag = imageView.getTag();
                    sourceUrl = tag == null ? null : (tag instanceof String) ? null : ((FileResultAdapter.ThumbnailRequest) tag).sourceKey;
                } catch (Exception e) {
                    sourceUrl = null;
                }

                // ThumbnailUpdater receives this array rather than the bitmap itself, so the slot
                // filled by the fallbacks below is the one it reads.
                Bitmap[] bitmapHolder = new Bitmap[]{null};

                if (!matched && tagUrl != null) {
                    // the view was recycled for another item: only show its type icon
                    if (thumbnailPath != null) {
                        bitmapHolder[0] = outer.loadCachedBitmap(ImageLoader.resolvePath(thumbnailPath));
                    }
                } else {
                    // A size of 0 is passed on as unknown (-1), the same as a missing tag.
                    if (fileSize == 0) fileSize = -1;
                    // retry is true only when the tag matches and there is no secondary view. Only
                    // then does the remote branch of loadBitmap fall back to a type icon or the
                    // corrupt marker on a failed fetch.
                    bitmapHolder[0] = outer.loadBitmap(request.key, targetImageView == null && matched,
                            request.view, referrer, thumbnailPath, fileSize, videoDuration, sourceUrl);
                }
                if (tagUrl == null || tagUrl.equals(key)) {
                    // The secondary view is hidden (4 is View.INVISIBLE). If the main lookup
                    // produced nothing, the String path stored in that view's tag is loaded with
                    // retry on.
                    if (targetImageView != null) {
                        setVisibilitySafe(targetImageView, 4);
                        String recordPath = (String) targetImageView.getTag();
                        if (recordPath != null && bitmapHolder[0] == null) {
                            bitmapHolder[0] = outer.loadBitmap(recordPath, true, targetImageView, null, thumbnailPath, fileSize, videoDuration, sourceUrl);
                        }
                    } else if (targetImageView != null) {
                        setVisibilitySafe(targetImageView, 0);
                    }
                }

                // With debugLogging and a thumbKey, the fallback is the type icon for that key
                // prefixed with a dot; otherwise it is defaultBitmap, so ThumbnailUpdater never
                // receives a null slot.
                if (bitmapHolder[0] == null) {
                    if (outer.options.debugLogging && thumbnailPath != null) {
                        bitmapHolder[0] = outer.loadCachedBitmap("." + thumbnailPath);
                    } else
                        bitmapHolder[0] = outer.defaultBitmap;
                }
                // The view is only updated on the main thread; this method itself may run on the
                // executor's thread.
                MainThread.post2(new ThumbnailUpdater(thread, bitmapHolder, request));
            }
        }

        public final void processQueue() throws InterruptedException {
            while (!stopRequested) {
                // An empty stack parks the thread on the stack's monitor. load and stop call
                // notifyAll on the same object to wake it.
                if (ImageLoader.this.queue.requests.size() == 0) {
                    synchronized (ImageLoader.this.queue.requests) {
                        ImageLoader.this.queue.requests.wait();
                    }
                }

                // Checked right after waking, so a stop() that only notifies ends the loop without
                // popping.
                if (stopRequested) {
                    break;
                }

                if (ImageLoader.this.queue.requests.size() != 0) {
                    ImageRequest request;
                    synchronized (ImageLoader.this.queue.requests) {
                        try {
                            // pop throws EmptyStackException if the stack was emptied after the
                            // size check, for example by clearAll from another thread; the loop
                            // then starts over.
                            request = ImageLoader.this.queue.requests.pop();
                        } catch (Exception e) {
                            continue;
                        }
                    }

                    if (request != null)
                        try {
                            // one request at a time; the task releases the permit when done
                            permits.acquire(1);
                            // The permit is taken before execute, so this thread blocks here while
                            // a task is still in flight.
                            executor.execute(new ReleaseTask(this, request));
                        } catch (InterruptedException ex) {
                            // ignore
                        }
                }

                // Thread.interrupted also clears the flag; an interrupt seen here ends the loop
                // the same way as stopRequested.
                if (Thread.interrupted()) {
                    break;
                }
            }
        }

        @Override
        public final void run() {
            try {
                // Any exception from the loop ends the thread. The finally block then empties
                // bitmapCache, the queue and responses, so a dead thread leaves no stale entries;
                // startLoaderIfNeeded replaces it on the next load.
                processQueue();
            } catch (Exception e) {    //ignore
            } finally {
                clearAll();
            }
        }

        public final ImageLoader loader = ImageLoader.this;

        /**
         * Gives the static deliver method access to the enclosing loader through the thread
         * object.
         */
        private ImageLoader getOuter() {
            return ImageLoader.this;
        }
    }


    /**
     * Holder for the shared Stack. Its compound steps (check-then-pop, scan-and-remove,
     * push-then-notify) are all guarded by locking on the stack itself.
     */
    public static final class RequestQueue {
        public final Stack<ImageRequest> requests = new Stack<>();
    }

    /**
     * Only strings starting with http: or https: go through MediaResource.sanitizeUrl; anything
     * else is reduced by ManagedFile.nameOf. isImage and isVideo then test the reduced name.
     */
    public static String resolvePath(String thumb) {
        if (!thumb.startsWith("http:") && !thumb.startsWith("https:")) {
            return ManagedFile.nameOf(thumb);
        }
        return MediaResource.sanitizeUrl(thumb);
    }

    /**
     * Creates the folder if missing (through the storage framework when isSaf, otherwise with
     * File.mkdir, which needs the parent to exist), then creates the file and writes the bitmap as
     * PNG. A FileNotFoundException from opening the stream is swallowed; other IOExceptions reach
     * the caller.
     */
    public static void saveBitmap(Bitmap bmp, String folder, String filename) throws IOException {
        StorageFile imagefile = new StorageFile(folder, "r");

        if (!imagefile.exists()) {
            if (imagefile.isSaf())
                try {
                    imagefile.mkdir();
                } catch (Exception e) {
                    // ignore
                }
            else
                imagefile.file.mkdir();
        }

        StorageFile imgfile;
        if (imagefile.isSaf()) {
            // Storage-framework files need a MIME type at creation, taken here from the file
            // name's extension.
            String type = MimeTypes.getInstance().getMimeType(ManagedFile.extensionOf(filename));
            imgfile = new StorageFile(imagefile.documentFile.createFile(type, filename));
        } else {
            imgfile = new StorageFile(imagefile.path, filename, "rw");
            if (imgfile.documentFile != null)
                imgfile.createFile();
            else {
                File file = imgfile.file;
                if (file != null)
                    file.createNewFile();
            }
        }
        // The file is created in the default mode and switched to "rw" only now, before its output
        // stream is opened.
        imgfile.mode = "rw";
        // Locking on FileActions.class serialises this PNG write with any other code that locks
        // the same class.
        synchronized (FileActions.class) {
            try {
                FileActions.saveBitmapAsPng(bmp, imgfile.openOutputStream());
            } catch (FileNotFoundException e) {
                // ignore
            }
        }
    }


    public static StorageFile openFile(String folder, String filename) {
        // Read mode only; loadFromDisk uses it for exists and timestamp checks and for reading.
        return new StorageFile(folder + File.separator + filename, "r");
    }


    public ImageLoader(int defres) {
        thumbnailsEnabled = true;
        responses = new Hashtable<>();
        loaderThread = null;

        app = OkyApplication.instance;
        options = new LoaderOptions();

        cachefolder = Eula.getCachePath(app) + "/thumbnails";
        imagefolder = cachefolder + "/tn/";
        videofolder = cachefolder + "/videos/";

        LoaderOptions opts = options;
        opts.priority = defres;
        // A resource id of 0 falls back to the platform help icon, so defaultBitmap always has a
        // resource to decode.
        if (defres == 0) {
            opts.priority = android.R.drawable.ic_menu_help;
        }
        defaultBitmap = BitmapFactory.decodeResource(app.getResources(), options.priority);

        // Must come after defaultBitmap is set, because loadCachedBitmap falls back to
        // defaultBitmap when no icon is found.
        corruptBitmap = loadCachedBitmap("_corrupt");

        // Only creates the thread; load starts it on first use.
        startLoaderIfNeeded();
    }


    /**
     * Maps a path to a type icon. The cache key is the extension when there is one, so all files
     * with the same extension share one entry. With debugLogging, a cached icon is returned,
     * otherwise MediaThumbs.loadMimeIcon is tried with defaultBitmap as fallback. Without
     * debugLogging the cache is written but not read, and the default resource is decoded on each
     * call.
     */
    public final Bitmap loadCachedBitmap(String fileUrl) {
        String ext = FileUtils
                .getFileExtension(ManagedFile.nameOf(fileUrl));

        if (ext != null && !ext.equals(""))
            fileUrl = ext;

        Bitmap res;
        if (options.debugLogging) {
            synchronized (iconCache) {
                if (iconCache.containsKey(fileUrl)) {
                    return iconCache.get(fileUrl);
                }
            }
            MimeTypes.getInstance().getMimeType(fileUrl);
            res = MediaThumbs.loadMimeIcon(app, fileUrl);
            if (res == null) {
                res = defaultBitmap;
            }
        } else {
            res = BitmapFactory.decodeResource(app.getResources(), options.priority);
        }
        synchronized (iconCache) {
            iconCache.put(fileUrl, res);
        }
        return res;
    }


    /**
     * Any failure in opening or decoding yields null; the input stream and the StorageFile are
     * closed in finally either way. maxretries is passed through as the second argument of
     * MediaThumbs.decodeSampled.
     */
    public final Bitmap decodeFile(int maxretries, String fileUrl) {

        Bitmap result;

        StorageFile fis = null;
        InputStream is = null;
        try {

            fis = new StorageFile(fileUrl);

            is = fis.openInputStream();

            CachedBitmap cbr = MediaThumbs.decodeSampled(is,
                    maxretries);

            if (cbr == null)
                result = null;
            else
                result = cbr.bitmap;
        } catch (Exception e) {
            result = null;
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (Exception e) {
                }

            if (fis != null)
                fis.close();

        }

        return result;
    }


    /**
     * Returns the secondary view carried by a ThumbnailRequest tag, or null for a missing or
     * String tag. Any other tag type fails the cast here, since nothing is caught.
     */
    public static ImageView getTargetImageView(ImageView imageView) {
        Object tag = imageView.getTag();
        if (tag == null) {
            return null;
        }
        if (tag instanceof String) {
            return null;
        }
        return ((FileResultAdapter.ThumbnailRequest) tag).imageView;
    }

    /**
     * A String tag is the URL itself, and a ThumbnailRequest supplies its url field. Any other tag
     * type fails the cast, which is caught, so the result is null.
     */
    public static String getTagUrl(ImageView imageView) {
        String url = null;
        try {
            Object tag = imageView.getTag();
            if (tag == null) {
                return null;
            }
            url = (tag instanceof String) ? (String) tag : ((FileResultAdapter.ThumbnailRequest) tag).url;
        } catch (Exception e) {
            //ignore
        }
        return url;
    }


    /**
     * Each clear has its own try so one failure does not skip the others. Disk files and iconCache
     * are left untouched.
     */
    public final void clearAll() {
        try {
            synchronized (bitmapCache) {
                bitmapCache.clear();
            }
            cacheSize = 0L;
        } catch (Exception e) {
            // ignore
        }

        try {
            this.queue.requests.clear();
        } catch (Exception e) {
            // ignore
        }

        try {
            this.responses.clear();
        } catch (Exception e) {
            // ignore
        }

    }

    /**
     * Resets the memory state, then deletes every entry directly in cachefolder. Subfolders such
     * as tn and videos are removed only if already empty, because File.delete does not remove a
     * non-empty directory.
     */
    public final void deleteCacheFiles() {

        File cache = new File(cachefolder);

        synchronized (bitmapCache) {
            bitmapCache.clear();
        }

        responses.clear();

        cacheSize = 0L;

        // listFiles returns null when the folder is missing or unreadable; the loop is skipped in
        // that case.
        File[] files = cache.listFiles();

        if (files != null) {
            for (File f : files) {

                f.delete();
            }
        }
    }

    public final Bitmap createVideoThumbnail(int maxretries, String fileUrl) {
        InputStream iIn = new StorageFile(fileUrl).openInputStream();
        // The temporary copy is named by the URL's hash code, so repeated calls for one URL reuse
        // and overwrite the same .mp4 path.
        String tn = String.valueOf(fileUrl.hashCode());

        File cacheFile = null;
        Bitmap bitmap = null;
        // Without the e0_2.z flag no thumbnail is attempted and null is returned.
        if (e0_2.z) {
            try {
                File folder = new File(imagefolder);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                String cachePath = imagefolder + File.separator + tn + ".mp4";
                cacheFile = new File(cachePath);
                // A leftover copy from an earlier call is deleted first so copyToFile starts from
                // an empty path.
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }

                // the thumbnail is made from a temporary local copy
                FileUtils.copyToFile((FileInputStream) iIn, cachePath);

                String filename = cacheFile.getPath();
                try {
                    // The second argument of ThumbnailUtils.createVideoThumbnail is the thumbnail
                    // kind, so maxretries is used as that kind here. Catching Error also turns
                    // failures such as running out of memory into a null result.
                    bitmap = ThumbnailUtils.createVideoThumbnail(filename, maxretries);
                } catch (Exception | Error ex) {
                    // no thumbnail
                }
            } catch (Exception e) {
                // ignore
            } finally {

                // The temporary copy is deleted whether or not a thumbnail was produced.
                if (cacheFile != null)
                    cacheFile.delete();
                try {
                    iIn.close();
                } catch (IOException ex) {

                }
            }

        }
        return bitmap;
    }


    /**
     * Returns a thumbnail from the disk cache or generates and stores one. The cache file is named
     * by the URL's hash code, for example a hashCode of -12345 gives -12345.png. A missing or
     * zero-length source returns null. Any exception, including a failed save after a successful
     * decode, also returns null.
     */
    public final Bitmap loadFromDisk(String fileUrl, boolean preferEmbedded) {

        StorageFile fIn = null, fOut = null;

        try {
            String file2 = fileUrl.hashCode() + ".png";

            fIn = new StorageFile(fileUrl);
            if (!fIn.exists() || fIn.length() == 0L) {
                return null;
            }

            fOut = openFile(cachefolder, file2);

            Date fInDate = new Date(fIn.getLastModified());

            // The cached PNG is used only when its timestamp is strictly later than the source's;
            // an equal or older one is regenerated below.
            if (fOut.exists() && new Date(fOut.getLastModified()).compareTo(fInDate) > 0) {
                // cached file is newer
                InputStream cached = fOut.openInputStream();
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap rs = BitmapFactory.decodeStream(cached, null, op);
                cached.close();
                return rs;
            }

            Bitmap rs;
            // Without preferEmbedded nothing is generated, so only an up-to-date cached PNG can be
            // returned. loadBitmap passes options.cacheEnabled as this flag.
            if (preferEmbedded && FileUtils.isImage(resolvePath(fileUrl))) {
                rs = decodeFile(options.maxRetries, fileUrl);
            } else if (preferEmbedded && FileUtils.isVideo(resolvePath(fileUrl))) {
                rs = createVideoThumbnail(options.maxRetries, fileUrl);
            } else {
                rs = null;
            }

            if (rs == null) {
                return null;
            }

            // The new thumbnail is written before returning; the next call finds it newer than the
            // source and reads it back.
            saveBitmap(rs, cachefolder, file2);
            return rs;

        } catch (Exception e) {
            return null;
        } finally {
            if (fIn != null)
                try {
                    fIn.close();
                } catch (Exception ex) {

                }
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Resolves one bitmap and records it in bitmapCache under fileUrl. Branches are tried in
     * order: memory hit, local image or video with caching on, type icon under debugLogging,
     * remote http fetch, and finally disk cache with icon fallback. The stored value may be null
     * when a remote fetch fails without retry.
     */
    public final Bitmap loadBitmap(String fileUrl, boolean retry, ImageView imageView,
                                   String referrer, String savename,
                                   long filesize, double videoduration, String url) {
        Bitmap bitmap;

        // A hit also covers stored nulls. The re-put at the end then removes and re-adds the same
        // entry, so cacheSize changes by zero.
        if (cacheHas(fileUrl)) {
            bitmap = cacheGet(fileUrl);

        } else if (options.cacheEnabled
                && (FileUtils.isVideo(resolvePath(fileUrl))
                || FileUtils.isImage(resolvePath(fileUrl)))
                && !options.preferEmbedded
                && !fileUrl.startsWith("http")) {

            bitmap = loadFromDisk(fileUrl, options.cacheEnabled);

            // A file that cannot be decoded falls back to its extension's type icon.
            if (bitmap == null) {
                bitmap = loadCachedBitmap(fileUrl);
            }

        } else if (options.debugLogging && !fileUrl.startsWith("http")) {
            bitmap = loadCachedBitmap(fileUrl);

        } else if (fileUrl.startsWith("http")) {
            bitmap = null;

            try {
                if (!this.thumbnailsEnabled) {
                    bitmap = defaultBitmap;
                } else {
                    String resolvedfileurl = null;

                    // The resolver result is computed only when both the e0_2.y flag and
                    // urlResolver are set; otherwise null is passed as the resolved URL.
                    if (e0_2.y && urlResolver != null) {
                        resolvedfileurl = urlResolver.transform(fileUrl);
                    }

                    bitmap = DownloadManager.fetchThumbnail(fileUrl, referrer, responses, options.preferEmbedded, options.roundCorners, options.showPlaceholder, options.keepAspect, filesize,
                            videoduration, options.animateLoad,
                            url, resolvedfileurl, videofolder, options.maxRetries);
                }

            } catch (Exception Ex) {

                // A fetch that throws shows the corrupt marker. The finally block below then skips
                // its fallback because bitmap is no longer null.
                bitmap = corruptBitmap;

            } finally {
                String resolvedfileurl = MediaResource
                        .sanitizeUrl(fileUrl);

                // Runs only when the fetch returned nothing and the caller asked for retry; the
                // outcome is either the corrupt marker or a type icon.
                if (bitmap == null && retry) {
                    boolean v_mismatch = false;
                    String fileExt;
                    MediaInfo dlvalue;
                    if (responses.containsKey(fileUrl)) dlvalue = responses.get(fileUrl);
                    else dlvalue = null;
                    String resolvedmime = dlvalue == null ? null : dlvalue.mimeType;
                    if (resolvedmime != null) {

                        MimeTypes.MimeInfo mst = MimeTypes.getInstance()
                                .getByType(resolvedmime);
                        // The extension comes from the served MIME type when MimeTypes knows it;
                        // otherwise the URL itself stands in.
                        if (mst == null
                                || mst.extension == null)
                            fileExt = fileUrl;
                        else
                            fileExt = mst.extension;

                        // A generic binary type says nothing about the content, so the save name,
                        // or the URL if there is none, decides the icon.
                        if (resolvedmime
                                .equals("application/octet-stream")) {
                            fileExt = savename != null ? savename : fileUrl;
                        } else {
                            // the served type does not match the file name
                            v_mismatch = FileUtils
                                    .isVideo(resolvedfileurl)
                                    && !FileUtils
                                    .isVideo("." + fileExt);
                            v_mismatch = v_mismatch
                                    || (FileUtils
                                    .isImage(resolvedfileurl) && !FileUtils
                                    .isImage("." + fileExt));
                            v_mismatch = v_mismatch
                                    || (FileUtils
                                    .isMp3(resolvedfileurl) && !FileUtils
                                    .isMp3("." + fileExt));
                        }

                        // On a mismatch the secondary view is hidden (4 is View.INVISIBLE) and the
                        // corrupt marker replaces the icon.
                        if (v_mismatch) {
                            setVisibilitySafe(
                                    ImageLoader.getTargetImageView(imageView),
                                    4);
                            bitmap = corruptBitmap;
                        }
                    } else {
                        if (savename != null)
                            fileExt = savename;
                        else
                            fileExt = fileUrl;
                    }
                    if (bitmap == null) {
                        bitmap = loadCachedBitmap(resolvePath(fileExt));
                    }
                }
            }
        } else {
            // Reached for local paths when none of the branches above applied, such as when the
            // cache is off or preferEmbedded is set. With cacheEnabled false, loadFromDisk can
            // only return an already cached PNG.
            bitmap = loadFromDisk(fileUrl, options.cacheEnabled);

            if (bitmap == null) {
                bitmap = loadCachedBitmap(fileUrl);
            }

        }

        // A null result counts as 0 bytes.
        long bmpsize = bitmap != null ? bitmap.getByteCount() : 0L;

        Bitmap prevbmp;
        synchronized (bitmapCache) {
            // The old entry is removed and its size subtracted, so replacing a 4,000,000-byte
            // bitmap with a 1,000,000-byte one changes cacheSize by -3,000,000. A shared bitmap
            // such as defaultBitmap is counted once per key it is stored under.
            prevbmp = bitmapCache.remove(fileUrl);
            bitmapCache.put(fileUrl, bitmap);
        }
        if (prevbmp != null) {
            updateCacheSize(-(long) prevbmp.getByteCount());
        }

        // May trigger deleteCacheFiles, which also drops the entry just stored; the caller still
        // receives the bitmap.
        updateCacheSize(bmpsize);

        return bitmap;
    }


    /**
     * Runs on the thread that owns the views, because it sets bitmaps directly. It shows what is
     * already cached for fileUrl and defres, blanks the view otherwise, and queues requests only
     * for the names not yet in bitmapCache.
     */
    public final void load(String fileUrl, ImageView imageView, boolean retry, String defres) {

        String key = fileUrl;
        String fileExt = "";
        boolean animated;

        // A true thumbnailOnly flag keeps the full path as the key instead of the extension.
        try {
            Object tag = imageView.getTag();
            animated = tag != null && !(tag instanceof String) && ((FileResultAdapter.ThumbnailRequest) tag).thumbnailOnly;
        } catch (Exception ex) {
            animated = false;
        }

        if (fileUrl != null && !fileUrl.equals("")) {
            String resolvedfileurl;
            if (!fileUrl.startsWith("http:") && !fileUrl.startsWith("https://")) {
                resolvedfileurl = ManagedFile.nameOf(fileUrl);
                fileExt = FileUtils.getFileExtension(resolvedfileurl);
            } else {
                try {
                    resolvedfileurl = MediaResource.sanitizeUrl(fileUrl);
                    try {
                        fileExt = FileUtils.getFileExtension(resolvedfileurl);
                    } catch (Exception ex) {
                        // keep the empty extension
                    }
                } catch (Exception ex) {
                    resolvedfileurl = null;
                }
            }

            // type icons are cached under the extension instead of the full path
            if (!(options.cacheEnabled && retry && resolvedfileurl != null
                    && (FileUtils.isImage(resolvedfileurl) || FileUtils.isVideo(resolvedfileurl))
                    || options.cacheEnabled && retry
                    && (FileActions.hasMimeType(resolvedfileurl, app.getString(R.string.pictures_filter))
                    || FileActions.hasMimeType(resolvedfileurl, app.getString(R.string.video_filter)))
                    || !options.debugLogging || fileExt == null || fileExt.equals("") || animated)) {
                // This switch happens only with debugLogging on, a non-empty extension, no
                // thumbnailOnly flag, and a file that is not an image or video candidate for the
                // disk cache. For example, two .txt files then share one key and one queued
                // request.
                key = fileExt;
            }
        }

        // Disabled thumbnails or an empty key end here with defaultBitmap shown and nothing
        // queued.
        if (imageView != null
                && (!this.thumbnailsEnabled || key == null || key
                .equals(""))) {
            imageView.setImageBitmap(defaultBitmap);
            setVisibilitySafe(imageView, 0);
            imageView.requestLayout();
            return;
        }

        Bitmap bmp = cacheGet(key);
        Bitmap bmp1 = cacheGet(defres);

        ImageView imageView2 = getTargetImageView(imageView);
        String url = getTagUrl(imageView);
        // Metadata absent from responses gives -1 for size and dimensions and a ratio of 1.0,
        // which keeps both labels hidden.
        long filesize = responses.containsKey(key) ? responses.get(key).size : -1L;
        int width = responses.containsKey(key) ? responses.get(key).width : -1;
        int height = responses.containsKey(key) ? responses.get(key).height : -1;
        double scalefactor = responses.containsKey(key) ? responses.get(key).ratio : 1.0;

        TextView sizeview, dimsview;
        try {
            Object tag = imageView.getTag();
            sizeview = tag == null ? null : (tag instanceof String) ? null : ((FileResultAdapter.ThumbnailRequest) tag).sizeText;
        } catch (Exception e) {
            sizeview = null;
        }

        try {
            Object tag = imageView.getTag();
            dimsview = tag == null ? null : (tag instanceof String) ? null : ((FileResultAdapter.ThumbnailRequest) tag).dimsText;
        } catch (Exception e) {
            dimsview = null;
        }

        if (sizeview != null && filesize >= 0 && filesize < Long.MAX_VALUE) {
            String sizestring = DownloadManager.formatSize(2, filesize);

            // A ratio other than 1, such as 0.5, marks the size as approximate, for example "~"
            // followed by the formatted size.
            sizeview.setText(scalefactor > 0.0 && scalefactor != 1.0 ? "~" + sizestring : sizestring);
            sizeview.setVisibility(View.VISIBLE);
            sizeview.invalidate();
        }

        if (dimsview != null && width > 0 && height > 0) {
            // Dimensions are shown as width x height, e.g. 640x480, only when both are positive.
            dimsview.setText(width + "x" + height);
            dimsview.setVisibility(View.VISIBLE);
            dimsview.invalidate();
        }

        // The placeholder is the type icon for defres under debugLogging; otherwise the view is
        // blanked and hidden until a bitmap arrives.
        if (options.debugLogging && defres != null) {
            imageView.setImageBitmap(loadCachedBitmap("." + defres));
        } else {
            imageView.setImageBitmap(null);
            setVisibilitySafe(imageView, View.INVISIBLE);
        }

        imageView.requestLayout();

        // The secondary view starts blank and hidden; the branches below may show it again.
        if (imageView2 != null) {
            imageView2.setImageBitmap(null);
            setVisibilitySafe(imageView2, View.INVISIBLE);
            imageView2.requestLayout();
        }

        // Cached results are applied only if the view's tag URL still matches the key, or the view
        // has no tag URL.
        if (key != null && cacheHas(key)) {
            if (url == null || url.equals(key)) {
                if (bmp == null || bmp == corruptBitmap) {
                    // A corrupt marker with a cached defres bitmap shows both: the marker on the
                    // main view and the defres bitmap on the secondary view.
                    if (imageView2 != null && bmp == corruptBitmap && bmp1 != null) {
                        imageView.setImageBitmap(bmp);
                        imageView2.setImageBitmap(bmp1);

                        setVisibilitySafe(imageView, View.VISIBLE);
                        setVisibilitySafe(imageView2, View.VISIBLE);

                        imageView.requestLayout();
                        imageView2.requestLayout();
                    }

                    if (bmp == null && bmp1 != null) {
                        imageView.setImageBitmap(bmp1);
                        imageView.requestLayout();
                        bmp = bmp1;
                    }

                } else if (imageView2 != null) {
                    // The recursive call targets the secondary view with retry off and no defres;
                    // it shows the type icon for the file's extension there.
                    load(fileExt, imageView2, false, null);
                    setVisibilitySafe(imageView2, View.VISIBLE);
                }
            }

            if (bmp == null && options.debugLogging && imageView2 == null) {
                bmp = loadCachedBitmap(fileExt);
            }

            if (bmp != null && (url == null || url.equals(key))) {
                imageView.setImageBitmap(bmp);
                setVisibilitySafe(imageView, View.VISIBLE);
                imageView.requestLayout();
                // Clearing key stops the same name from being queued again below.
                key = null;
            }

        } else if (defres != null && cacheHas(defres) && bmp1 != null) {
            imageView.setImageBitmap(bmp1);
            setVisibilitySafe(imageView, View.VISIBLE);
            imageView.requestLayout();
            // The defres bitmap was shown directly, so it is not queued.
            defres = null;
        }

        // Any name already in bitmapCache, including one stored as null, is not queued again. A
        // failed entry is retried only after the cache is cleared.
        if (defres != null && cacheHas(defres))
            defres = null;
        if (key != null && cacheHas(key))
            key = null;

        // Queue the job
        synchronized (queue.requests) {
            Stack<ImageRequest> requests = queue.requests;
            if (requests != null) {
                // drop the pending requests of this view
                int i = 0;
                // The index advances only when nothing was removed, because removal shifts the
                // next request into position i.
                while (i < requests.size()) {
                    ImageRequest request;
                    try {
                        request = requests.get(i);
                    } catch (Exception e) {
                        request = null;
                    }
                    if (request != null && request.view == imageView) {
                        try {
                            requests.remove(i);
                            continue;
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    i++;
                }
            }

            // key is pushed before defres, so defres sits on top of the stack and the loader
            // thread pops it first.
            for (String fName : new String[]{key, defres})
                if (fName != null) {
                    ImageRequest request = new ImageRequest(imageView, fName);
                    queue.requests.push(request);
                }
            // Notify the loader thread and unsuspend it
            queue.requests.notifyAll();
        }
        // The thread may have terminated after stop or an exception; a replacement is created, and
        // started below because it is NEW.
        startLoaderIfNeeded();

        if (loaderThread.getState() == Thread.State.NEW) {
            loaderThread.start();
        }
    }


    /**
     * Synchronized so two callers cannot both replace the thread. The new thread gets minimum
     * priority but is not started here.
     */
    public final synchronized void startLoaderIfNeeded() {
        Thread current = this.loaderThread;
        if (current == null || current.getState() == Thread.State.TERMINATED) {
            loaderThread = new LoaderThread();
            loaderThread.setPriority(Thread.MIN_PRIORITY);
            loaderThread.setPriority(Thread.MIN_PRIORITY);
        }
    }


    public final void stop() {
        // Stop the thread
        loaderThread.stopRequested = true;
        synchronized (queue.requests) {
            queue.requests.notifyAll();
        }
        // Also empties the caches and queue at once, without waiting for the thread's own clearAll
        // on exit.
        clearAll();
    }

    /**
     * Posting to the main thread lets the loader thread call this; the change is applied later,
     * not before this returns. A null view is ignored, and the callers pass 0 (VISIBLE) or 4
     * (INVISIBLE).
     */
    public static void setVisibilitySafe(final ImageView imageView, final int visibility) {
        if (imageView != null) {
            MainThread.post2(new Runnable() {
                @Override
                public final void run() {
                    imageView.setVisibility(visibility);
                }
            });
        }
    }

    private Bitmap cacheGet(String k) {
        synchronized (bitmapCache) {
            return bitmapCache.get(k);
        }
    }

    private boolean cacheHas(String k) {
        synchronized (bitmapCache) {
            return bitmapCache.containsKey(k);
        }
    }

    /**
     * Unlike the replacement in loadBitmap, removing through here leaves cacheSize unchanged.
     */
    public final Bitmap cacheRemove(String k) {
        synchronized (bitmapCache) {
            return bitmapCache.remove(k);
        }
    }

    /**
     * The limit is 30 × 1024 × 1024 = 31,457,280 bytes and is enforced only while the e0_2.D flag
     * is set. Crossing it wipes the memory cache, resets cacheSize to 0 and deletes the disk
     * thumbnails.
     */
    public final void updateCacheSize(long delta) {
        cacheSize += delta;
        if (e0_2.D) {
            // clear the cache above 30 MB
            if (cacheSize > 30L * 1024 * 1024) {
                deleteCacheFiles();
            }
        }
    }

}
