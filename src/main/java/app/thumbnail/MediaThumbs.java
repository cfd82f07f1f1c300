/*
 * Produces thumbnail bitmaps from three kinds of source. Image streams get a size-capped,
 * downsampled decode. Videos have their first bytes copied to a temporary file in a cache
 * directory and a frame taken from it. Icons come from the Mimetypes asset folder, chosen by
 * extension and falling back to the extension's category. Video handling also fills a MediaInfo
 * with the frame width and height. Most failures are swallowed and give null, or a result without
 * a bitmap, instead of an exception.
 */
package app.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.LinkedList;

import app.file.FileUtils;
import kotlinx.coroutines.e0_2;
import mimetype.MimeTypes;

public final class MediaThumbs {

    public static CachedBitmap decodeSampled(InputStream is, int compressionIndex) {
        // compressionIndex 3 targets 64 px on the longer side, 2 targets 160 px, and any other
        // value targets 96 px.
        int maxDimension;
        if (compressionIndex == 3) maxDimension = 64;
        else if (compressionIndex == 2) maxDimension = 160;
        else maxDimension = 96;

        InputStream safeStream = null;
        long sizeBytes = 0;

        try {
            // The data is copied into memory, at most 3 MiB, because it is decoded twice and the
            // in-memory copy can be rewound with reset().
            final int MAX_THUMB_BYTES = 3 * 1024 * 1024;
            var data = FileUtils.readBytes(is, MAX_THUMB_BYTES);
            sizeBytes = data.length;
            safeStream = new ByteArrayInputStream(data);
        } catch (Exception e) {
            return null;
        } finally {
            // The caller's stream is closed here on every path, so callers must not reuse it.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        var probeOpts = new BitmapFactory.Options();
        try {
            // This bounds-only pass fills outWidth and outHeight without allocating pixels.
            probeOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(safeStream, null, probeOpts);
        } catch (Exception e) {
            return null;
        }

        Bitmap bitmap = null;
        try {
            int outWidth = probeOpts.outWidth;
            int outHeight = probeOpts.outHeight;

            // The longer side is divided by the target. For example, 1200x800 with a target of 96
            // gives 1200/96 = 12. BitmapFactory rounds that down to the power of two 8, so the
            // bitmap comes out as 150x100. Square images take the width branch.
            int inSampleSize = 1;
            if (outHeight > outWidth) {
                if (outHeight > maxDimension) {
                    inSampleSize = outHeight / maxDimension;
                }
            } else {
                if (outWidth > maxDimension) {
                    inSampleSize = outWidth / maxDimension;
                }
            }

            var decodeOpts = new BitmapFactory.Options();
            decodeOpts.inSampleSize = inSampleSize;
            // Rewinds the in-memory copy to its start for the full decode.
            safeStream.reset();
            bitmap = BitmapFactory.decodeStream(safeStream, null, decodeOpts);
        } catch (Exception e) {
            // the result is still returned, only without a bitmap
        } finally {
            try {
                safeStream.close();
            } catch (IOException e) {
            }
        }

        var thumb = new CachedBitmap(bitmap, sizeBytes);
        // Width and height are the source image's full size from the probe, not the size of the
        // sampled bitmap.
        thumb.width = probeOpts.outWidth;
        thumb.height = probeOpts.outHeight;
        return thumb;
    }

    public static Bitmap loadAssetBitmap(Context context, String fileName, String path) {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            MimeTypes.getInstance();
            // fileName is checked against a copy of MimeTypes.mimeFiles; a name that is not listed
            // returns null without opening any asset.
            boolean exists = new LinkedList<>(MimeTypes.mimeFiles).contains(fileName);
            if (exists) {
                var assetManager = context.getAssets();
                is = assetManager.open(path);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Decodes at a quarter of the width and height, which is 1/16 of the pixels.
                opts.inSampleSize = 4;
                bitmap = BitmapFactory.decodeStream(is, null, opts);
            }
        } catch (IOException e) {
            // suppress
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    public static Bitmap extractVideoFrame(InputStream inputStream, String key, int imageSize, MediaInfo info, String cacheDir, long compressionRatio) {
        boolean enabled = e0_2.z;
        Bitmap bmp = null;
        RandomAccessFile raf = null;
        File videoFile = null;
        // When e0_2.z is false, the stream is not read and null is returned.
        if (!enabled) {
            return null;
        }
        try {
            // The temporary name comes from the key's hash code, so the same key always maps to
            // the same path.
            String videoPath = key.hashCode() + ".mp4";
            var cacheDirF = new File(cacheDir);
            if (!cacheDirF.exists()) {
                cacheDirF.mkdirs();
            }
            videoPath = cacheDir + File.separator + videoPath;
            raf = new RandomAccessFile(videoPath, "rw");
            byte[] buf = new byte[32768];
            videoFile = new File(videoPath);
            long total = 0L;
            // copy the start of the video (up to about 1 MiB) into a temporary file
            while (total <= compressionRatio && total <= 1048576) {
                int read = inputStream.read(buf);
                if (read <= 0) {
                    break;
                }
                raf.write(buf, 0, read);
                total += read;
            }
            try {
                // Any Exception or Error from the platform thumbnailer leaves bmp null, but the
                // metadata is still read below.
                bmp = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), imageSize);
            } catch (Exception | Error e) {
            }
            // Metadata is read from the temporary file before it is closed and deleted.
            readVideoMetadata(videoFile.getAbsolutePath(), info);
            try {
                raf.close();
            } catch (Exception e) {
            }
            try {
                videoFile.delete();
            } catch (Exception e) {
            }
            return bmp;
        } catch (Exception e) {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e2) {
                }
            }
            if (videoFile != null) {
                try {
                    videoFile.delete();
                } catch (Exception e2) {
                }
            }
            return bmp;
        } catch (Throwable t) {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                }
            }
            if (videoFile != null) {
                try {
                    videoFile.delete();
                } catch (Exception e) {
                }
            }
            throw t;
        }
    }

    public static void readVideoMetadata(String videoPath, MediaInfo info) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            // A missing key makes parseInt throw, which ends the update. Height is stored before
            // width is read, so height can change on its own.
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            info.height = height;
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.width = width;
        } catch (Exception e) {
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
        }
    }

    public static Bitmap loadMimeIcon(android.content.Context context, String mimeType) {
        try {
            String assetName;
            // "com" is remapped to "_page", which then loads _page.png directly, as do "html" and
            // "htmls".
            if (mimeType.equals("com")) mimeType = "_page";
            if (mimeType.equals("html") || mimeType.equals("htmls")) assetName = "_page.png";
            else assetName = mimeType + ".png";

            // The asset path is Mimetypes/ followed by the name, so "pdf" gives Mimetypes/pdf.png.
            String assetPath = "Mimetypes" + File.separator + assetName;
            Bitmap bmp = loadAssetBitmap(context, assetName, assetPath);
            // If the extension's own icon is not loaded, the icon named after the extension's
            // category is tried instead.
            if (bmp == null) {
                var mimeInfo = MimeTypes.getInstance().getByExtension(mimeType);
                if (mimeInfo != null && mimeInfo.category != null) {
                    assetName = mimeInfo.category + ".png";
                    assetPath = "Mimetypes" + File.separator + assetName;
                    bmp = loadAssetBitmap(context, assetName, assetPath);
                }
            }
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }
}
