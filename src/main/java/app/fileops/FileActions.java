/*
 * Static Android file helpers: testing paths by extension, building view and share intents,
 * offering file-manager apps, opening the folder picker, starting uninstall and writing bitmaps as
 * PNG. Several methods wrap the path in a StorageFile and check exists() first, showing a toast
 * and stopping when it is missing. openFile and openFileChooser choose how a path becomes a URI
 * through createViewIntent's type argument and retry with type 2 when the first launch fails. The
 * open and share launches catch launch failures and show a toast.
 */
package app.fileops;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import app.file.FileUtils;
import app.file.ManagedFile;
import app.menu.BaseActivity;
import eula.Eula;
import mimetype.MimeTypes;
import toast.ToastHelper;

import com.soltevo.android.tdmpro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FileActions extends FileUtils {

    public static void scanMediaFile(BaseActivity ctx, String filePath) {
        StorageFile file = new StorageFile(filePath, "r");
        if (!file.exists()) {
            ToastHelper.showTopLong(ctx, "Could not find file!");
            return;
        }
        if (file.isSaf()) {
            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            mediaScanIntent.setData(file.getUri());
            ctx.sendBroadcast(mediaScanIntent);
        } else {
            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            mediaScanIntent.setData(Uri.fromFile(file.file));
            ctx.sendBroadcast(mediaScanIntent);
        }
    }

    /**
     * Extensions are matched case-sensitively, so "song.MP3" returns false without touching
     * storage; a matching path returns true only if the file exists, with a toast when it does
     * not.
     */
    public static boolean isAudioFile(Context ctx, String filePath) {
        if (filePath == null) {
            return false;
        }
        boolean isAudioFile = filePath.endsWith(".mp3") || filePath.endsWith(".wav") || filePath.endsWith(".mid")
                || filePath.endsWith(".aac") || filePath.endsWith(".ac3") || filePath.endsWith(".flac")
                || filePath.endsWith(".ogg") || filePath.endsWith(".oga") ||  filePath.endsWith(".m4a");
        if (isAudioFile) {
            StorageFile file = new StorageFile(filePath);
            if (!file.exists()) {
                ToastHelper.showTopLong(ctx, "Could not find file!");
                return false;
            }
            return file.exists();
        }
        return false;
    }

    public static boolean isImageFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        // Only the .bmp test is case-sensitive; the others run on a lowercased copy, so "a.JPG"
        // matches but "a.BMP" does not. A match also needs the file to exist, and no toast is
        // shown.
        boolean isImageFile = filePath.endsWith(".bmp") || filePath.toLowerCase().endsWith(".jpeg")
                || filePath.toLowerCase().endsWith(".jpg") || filePath.toLowerCase().endsWith(".png") ||
                filePath.toLowerCase().endsWith(".gif") || filePath.toLowerCase().endsWith(".webp");
        if (isImageFile) {
            StorageFile file = new StorageFile(filePath);
            return file.exists();
        }
        return false;
    }

    /**
     * Compares extensions case-insensitively and returns true only when a matching file also
     * exists.
     */
    public static boolean isVideoFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        boolean isVideoFile = filePath.toLowerCase().endsWith(".mp4")
                || filePath.toLowerCase().endsWith(".mkv")
                || filePath.toLowerCase().endsWith(".3gp")
                || filePath.toLowerCase().endsWith(".webm")
                || filePath.toLowerCase().endsWith(".m4v");
        if (isVideoFile) {
            StorageFile file = new StorageFile(filePath);
            return file.exists();
        }
        return false;
    }

    /**
     * Pure string test on the trimmed, lowercased path, so " clip.TS " matches; it never checks
     * that the file exists and, unlike isVideoFile, also accepts .ts and .m4s.
     */
    public static boolean isStreamingVideo(String filePath) {
        if (filePath == null) {
            return false;
        }
        return filePath.trim().toLowerCase().endsWith(".mp4")
                || filePath.trim().toLowerCase().endsWith(".3gp")
                || filePath.trim().toLowerCase().endsWith(".webm")
                || filePath.trim().toLowerCase().endsWith(".ts")
                || filePath.trim().toLowerCase().endsWith(".m4s")
                || filePath.trim().toLowerCase().endsWith(".m4v")
                || filePath.trim().toLowerCase().endsWith(".mkv");
    }

    /**
     * Looks up the extension's MimeInfo and compares its group to type with equals, so case
     * matters; a null path or an extension with no MimeInfo gives false.
     */
    public static boolean hasMimeType(String filePath, String type) {
        boolean retVal = false;
        if (filePath == null) {
            return retVal;
        }
        String fileExtension = ManagedFile.extensionOf(filePath);
        MimeTypes.MimeInfo mimeInfo = MimeTypes.getInstance().getByExtension(fileExtension);
        if (mimeInfo != null&& mimeInfo.group.equals(type)) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Reads the resource with the inherited readText and always closes the stream, ignoring close
     * errors; errors from opening or reading are rethrown unchanged.
     */
    public static String readRawResource(Context context, int id) {
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().openRawResource(id);
            return readText(inputStream);
        } catch(Exception e) {
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    public static Intent createViewIntent(Activity ctx, String filePath, int type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        StorageFile file = new StorageFile(filePath);
        if (!file.exists()) {
            ToastHelper.showTopLong(ctx, "Could not find file!");
            return null;
        }
        Uri uri;
        String absPath = file.getAbsolutePath2();
        if (type == 1 && absPath != null && !absPath.startsWith("content") && new File(absPath).exists()) {
            uri = Uri.fromFile(new File(absPath));
        } else if (type == 3) {
            uri = FileProvider.getUriForFile(ctx, ctx.getString(R.string.file_provider_authority),
                    new File(absPath));
        } else {
            uri = file.getUri();
        }

        file.close();
        String fileExtension = FileUtils.getFileExtension(filePath);
        intent.setDataAndType(uri, MimeTypes.getInstance().getMimeType(fileExtension));
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * Plain prefix test against Eula.getCachePath; openFile uses it to pick a FileProvider URI
     * (type 3) for files under that path.
     */
    public static boolean isInAppStorage(Context ctx, String filePath) {
        return filePath.startsWith(Eula.getCachePath(ctx));
    }

    /**
     * The package name comes from the context's application id, so it matches the installed
     * app.
     */
    public static void uninstallApp(FragmentActivity ctx) {
        // ACTION_DELETE with a package: URI asks the system to start uninstalling that package.
        Uri packageUri = Uri.fromParts("package", ctx.getPackageName(), null);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        ctx.startActivity(uninstallIntent);
    }

    /**
     * Tries the intent built from the file's location first; if no activity accepts it, retries
     * with type 2, the StorageFile's own URI, and finally shows a toast pointing the user to the
     * open-with action.
     */
    public static void openFile(Activity ctx, String filePath) {
        StorageFile sf1 = new StorageFile(filePath);
        if (!sf1.exists()) {
            ToastHelper.showTopLong(ctx, "Could not find file!");
            return;
        }
        String fileOrDir = filePath;
        if (!sf1.exists()) {
            ToastHelper.showCenterShort(ctx, ctx.getString(R.string.fileOrDirDoesNotExistFile));
            sf1.close();
            return;
        } else {
            sf1.close();
        }
        Intent intent;
        if (isInAppStorage(ctx, filePath)) {
            intent = createViewIntent(ctx, fileOrDir, 3);
        } else {
            intent = createViewIntent(ctx, fileOrDir, 1);
        }
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {

            Intent intent2 = createViewIntent(ctx, fileOrDir, 2);
            try {
                ctx.startActivity(intent2);
            } catch(Exception e2) {
                ToastHelper.showCenterLong(ctx, ctx.getString(R.string.noApplicationFound)+". "+ctx.getString(R.string.singleSelect)+" => "+ctx.getString(R.string.openWith));
            }
        }
    }

    /**
     * Same URI fallback as openFile, but each intent is wrapped in a chooser, so the user picks
     * the app even when a default exists.
     */
    public static void openFileChooser(Activity ctx, String filePath) {
        StorageFile sf1 = new StorageFile(filePath);
        if (!sf1.exists()) {
            ToastHelper.showTopLong(ctx, "Could not find file!");
            return;
        }
        String fileOrDir = filePath;
        if (!sf1.exists()) {
            ToastHelper.showCenterShort(ctx, ctx.getString(R.string.fileOrDirDoesNotExistFile));
            sf1.close();
            return;
        } else {
            sf1.close();
        }

        Intent intent;
        if (isInAppStorage(ctx, filePath)) {
            intent = createViewIntent(ctx, fileOrDir, 3);
        } else {
            intent = createViewIntent(ctx, fileOrDir, 1);
        }
        try {
            ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.openWithPeriods)));
        } catch (Exception e) {
            Intent intent2 = createViewIntent(ctx, fileOrDir, 2);
            try {
                ctx.startActivity(Intent.createChooser(intent2, ctx.getString(R.string.openWithPeriods)));
            } catch(Exception e2) {
                ToastHelper.showCenterLong(ctx, ctx.getString(R.string.noApplicationFound));
            }
        }
    }

    public static void openInFileManager(BaseActivity ctx, String filePath) {
        List<Intent> targetedShareIntents = new ArrayList<>();

        Intent intent0 = new Intent(Intent.ACTION_VIEW);
        intent0.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        File file2 = new File(filePath);
        Uri myUri2 = Uri.fromFile(file2);
        intent0.setDataAndType(myUri2, "*/*");

        final PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent0, PackageManager.MATCH_DEFAULT_ONLY);
        Collections.sort(resInfo, new AppLabelComparator(pm));
        for(int ita =0; resInfo != null && (resInfo.size() > 0) && ita < resInfo.size(); ita++) {
            ResolveInfo ri = resInfo.get(ita);
            String loadLabel = ri.loadLabel(pm).toString();
            loadLabel = loadLabel.toLowerCase();
            if (loadLabel.contains("file manager") || loadLabel.contains("file explorer")
                || loadLabel.contains("file browser") || loadLabel.contains("commander")
                || loadLabel.contains("image browser") || loadLabel.contains("image gallery")
                || loadLabel.contains("video gallery")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file2), "*/*");
                ActivityInfo act1 = ri.activityInfo;
                intent.setClassName(act1.packageName, act1.name);
                targetedShareIntents.add(intent);
            }
        }

        // With no match the user gets a toast instead of an empty chooser.
        if (targetedShareIntents.size() < 1) {
            ToastHelper.makeToast(ctx, Gravity.TOP, Toast.LENGTH_LONG, ctx.getString(R.string.noFileManagersFound));
            return;
        }

        // The last kept intent becomes the chooser's main target and the rest go in as initial
        // intents; with three matches, one is the target and two are extras.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1),
                ctx.getString(R.string.openFolderWith)).putExtra(
                        Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        try {
            ctx.startActivity(chooserIntent);
        } catch (Exception e) {
            ToastHelper.showTopLong(ctx, ctx.getString(R.string.noApplicationFound));
        }
    }

    /**
     * Opens the system folder picker with request code 10004, which the activity's
     * onActivityResult must check; the flags ask for a persistable read and write grant on the
     * chosen tree.
     */
    public static void openDocumentTree(Activity ctx, boolean openStorageRoot) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // When requested, the INITIAL_URI extra starts the picker at the primary external storage
        // root; if building that URI fails, the picker opens at its default place.
        if (openStorageRoot) {
            try {
                Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:");
                intent.putExtra("android.provider.extra.INITIAL_URI", uri);
            } catch (Exception e) {
                // ignore
            }
        }
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        // EXTRA_LOCAL_ONLY limits the picker to data on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        ctx.startActivityForResult(intent, 10004);
    }

    /**
     * Scales to a fixed width of 64 pixels and keeps the aspect ratio, truncating the height; e.g.
     * 200x100 gives ratio 2.0 and height 32.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        int wt = 64;
        float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        int ht = (int) (wt / aspectRatio);
        return Bitmap.createScaledBitmap(bitmap, wt, ht, false);
    }

    /**
     * PNG is lossless, so the quality of 100 has no effect. The stream passed in is always flushed
     * and closed, so callers must not reuse it. Every error is swallowed, and synchronized on the
     * class serializes concurrent saves.
     */
    public static synchronized void saveBitmapAsPng(Bitmap bitmap, FileOutputStream fo) {
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
        } catch (Exception e) {
            // ignore
        } finally {
            if (fo != null) {
                try {
                    fo.flush();
                } catch (IOException e) {
                    // ignore
                }
                try {
                    fo.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Sends the StorageFile's URI as EXTRA_STREAM, typed by its extension, with accessAppName as
     * subject and empty text, through a chooser; the grant flags let the chosen app read that URI.
     */
    public static void shareFile(BaseActivity ctx, String filePath, String accessAppName) throws IOException {
        Uri uri;
        StorageFile sf = new StorageFile(filePath);
        uri = sf.getUri();
        String fileExtension = FileUtils.getFileExtension(filePath);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String type = MimeTypes.getInstance().getMimeType(fileExtension);
        shareIntent.setType(type);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, accessAppName);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.sendWith)));
        } catch (Exception e) {
            ToastHelper.showTopLong(ctx, ctx.getString(R.string.noApplicationFound));
        }
    }
}
