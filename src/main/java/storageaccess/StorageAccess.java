/*
 * Handles the result of a document-tree picker intent. It rejects a missing tree or one whose URI
 * is not from the external storage provider. For an accepted tree it trims old persisted grants,
 * grants and persists read/write access, and can store the tree as the last directory.
 */
package storageaccess;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.soltevo.android.tdmpro.R;

import app.config.AppConfig;
import app.settings.Settings2;
import app.ui2.FileActions;
import permissions.UriPersistedTimeComparator;
import toast.ToastHelper;

import java.util.Collections;
import java.util.List;

public final class StorageAccess {

    public static boolean enabled;

    @SuppressLint("WrongConstant")
    public static boolean grantTreeAccess(AppCompatActivity activity, Intent intent, boolean rememberDir) {
        Uri tree = intent.getData();
        // A null data URI shows a toast and fails at once, before any permission work.
        if (tree == null) {
            ToastHelper.showCenterLong(activity, activity.getString(R.string.cannotListDirectory));
            return false;
        }
        DocumentFile documentFile = DocumentFile.fromTreeUri(activity, tree);
        String w = tree.toString();

        /* w=com.android.externalstorage.documents/tree/primary:other_downloads/document/primary:other_downloads */
        if (w.contains("com.android.providers.downloads")) {
            // Download-provider trees are turned away, and the folder chooser reopens with a
            // message.
            FileActions.chooseDownloadFolder(activity, activity.getString(R.string.DirectoryAlreadyUsedForDownloads));
            return false;
        }
        if (!w.contains("com.android.externalstorage")) {
            FileActions.chooseDownloadFolder(activity, activity.getString(R.string.DirectoryNotSupported));
            return false;
        }

        // Keeps only the read and write bits the picker returned; flags 0x43 (read 1, write 2,
        // plus 0x40) give 3.
        final int takeFlags = (intent.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

        // Release the oldest persisted permissions while more than 100 are held
        try {
            // The list is fetched again on each pass, so each release lowers the count by one
            // until at most 100 remain; any exception ends the trimming and the method goes on.
            while (activity.getContentResolver().getPersistedUriPermissions().size() > 100) {
                List<UriPermission> perList = activity.getContentResolver().getPersistedUriPermissions();
                Collections.sort(perList, new UriPersistedTimeComparator());
                Uri r = perList.get(0).getUri();
                activity.getContentResolver().releasePersistableUriPermission(r, takeFlags);
            }
        } catch (Exception e) {
            if (AppConfig.debug) {
            }
        }

        // Each flag is granted to this app's own package in a separate call, and failures here are
        // ignored.
        try {

            activity.grantUriPermission(activity.getPackageName(), tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.grantUriPermission(activity.getPackageName(), tree,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.grantUriPermission(activity.getPackageName(), tree,
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } catch (Exception e) {
            if (AppConfig.debug) {
            }
        }

        // Persists the grant with the masked flags so access lasts past this session; a failure is
        // ignored.
        try {
            activity.getContentResolver().takePersistableUriPermission(tree,
                    takeFlags);
        } catch (Exception e) {
            String error = e.toString();
            if (AppConfig.debug) {
            }
        }


        // The tree URI string is saved as the last directory only when the caller asks.
        if (rememberDir) {
            Settings2.setLastDir(tree.toString());
        }

        // Returns true once the tree passed the provider checks, whatever the permission calls
        // did.
        return true;
    }
}
