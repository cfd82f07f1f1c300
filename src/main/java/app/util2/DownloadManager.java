/*
 * Gives Java callers one static class for the download manager's services and helpers: nearly
 * every method forwards its arguments unchanged to a function of DownloadManagerKt and returns
 * that function's result. Nothing is cached here, so the service getters ask DownloadManagerKt on
 * every call, and the package name is the only state the class keeps. openWithChooser and
 * closeActivity call Android themselves instead of forwarding. The Uri and path variants of the
 * open methods turn their argument into a string first, so all three reach the same openUrlInApp.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import app.download.DownloadDatabase;
import com.soltevo.android.tdmpro.R;
import app.file.FileFactory;
import app.network2.AdapterSelector;
import app.thumbnail.MediaInfo;
import download.DownloadCommands;
import lifecycle.Lifecycle2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.List;

/**
 * Static entry points of the download manager: the registered services and the helpers of
 * DownloadManager.kt.
 */
public class DownloadManager {

    /**
     * Static, so one value is shared by the whole process; it stays null until setPackageName is
     * called.
     */
    public static String packageName;

    /**
     * Each getter asks DownloadManagerKt on every call instead of holding the service in a field
     * here.
     */
    public static DownloadCommands getInstance() {
        return DownloadManagerKt.downloadCommands();
    }

    public static DownloadDatabase getDatabase() {
        return DownloadManagerKt.downloadDatabase();
    }

    public static FileFactory getFileSystem() {
        return DownloadManagerKt.fileFactory();
    }

    public static AdapterSelector getNetwork() {
        return DownloadManagerKt.adapterSelector();
    }

    public static Lifecycle2 getRetryScheduler() {
        return DownloadManagerKt.lifecycle2();
    }

    /**
     * The decimal count comes first and the byte count second; with two int arguments a swapped
     * call still compiles, because an int widens to long.
     */
    public static String formatSize(int decimals, long bytes) {
        return DownloadManagerKt.formatBytes(decimals, bytes);
    }

    public static String formatBits(long bits) {
        return DownloadManagerKt.formatBits(bits);
    }

    public static String computeHash(FileInputStream stream, String algorithm) throws IOException, NoSuchAlgorithmException {
        return DownloadManagerKt.computeFileHash(stream, algorithm);
    }

    public static String getDomain(int depth, String url) throws MalformedURLException {
        return DownloadManagerKt.getDomain(depth, url);
    }

    public static boolean deleteRecursive(File file) {
        return DownloadManagerKt.deleteRecursive(file);
    }

    public static int clearDirectory(File dir) {
        return DownloadManagerKt.deleteDirectoryCount(dir);
    }

    public static String getMarketUrl(String pkg) {
        return DownloadManagerKt.getMarketUrl(pkg);
    }

    /**
     * Parses the same string that getMarketUrl returns, so the two methods always describe the
     * same address.
     */
    public static Uri buildAppUri(String pkg) {
        return Uri.parse(DownloadManagerKt.getMarketUrl(pkg));
    }

    public static void openUrl(Context context, String url, Class<?> cls, boolean fromExternal) {
        DownloadManagerKt.openUrlInApp(context, url, cls, fromExternal);
    }

    /**
     * Only the string form of the Uri is passed on, so openUrlInApp sees the same kind of argument
     * as from openUrl.
     */
    public static void openUri(Activity activity, Uri uri, Class<?> cls, boolean fromExternal) {
        DownloadManagerKt.openUrlInApp(activity, uri.toString(), cls, fromExternal);
    }

    /**
     * The plain path becomes a file: URI string before forwarding.
     */
    public static void openFile(Activity activity, String path, Class<?> cls, boolean fromExternal) {
        DownloadManagerKt.openUrlInApp(activity, Uri.fromFile(new File(path)).toString(), cls, fromExternal);
    }

    /**
     * Lets the user pick the app that views the file, or the link when the path is a web address;
     * a file goes out through the app's FileProvider with a read grant.
     */
    public static void openWithChooser(Activity activity, String path, String name) {
        // This is a prefix test, so https links also take the link branch. Any other path goes
        // through the app's FileProvider, whose authority comes from a string resource.
        // FileProvider throws IllegalArgumentException when the file lies outside its configured
        // paths.
        Uri uri = path.startsWith("http") ? Uri.parse(path)
                : FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), new File(path));
        // The read grant lets the chosen app open the content URI for a local file, which it has
        // no permission to read otherwise.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Wrapping the intent in a chooser shows the app picker even when the user has set a
        // default viewer, with name as its title.
        activity.startActivity(Intent.createChooser(intent, name));
    }

    public static void shareFile(FragmentActivity activity, String text, String subject) {
        DownloadManagerKt.shareText(activity, text, subject);
    }

    public static void openHelp(Activity activity) {
        DownloadManagerKt.openHomepage(activity);
    }

    public static void closeActivity(Activity activity) {
        activity.finish();
    }

    public static void sendMessage(int type, Handler handler) {
        DownloadManagerKt.sendMessageType(type, handler);
    }

    /**
     * Argument order is source, target length, then the fill character.
     */
    public static String pad(String source, int length, char padChar) {
        return DownloadManagerKt.padLeft(source, length, padChar);
    }

    public static int lastIndex(List<?> list) {
        return DownloadManagerKt.getLastIndex(list);
    }

    public static String getEntryForValue(Activity activity, int value, int keys, int values) {
        return DownloadManagerKt.getLocalizedString(activity, value, keys, values);
    }

    public static int countByState(int index, int sc, long st) {
        return DownloadManagerKt.getCurrentSlot(index, sc, st);
    }

    public static Bitmap fetchThumbnail(String url, String referer, Hashtable<String, MediaInfo> cache, boolean allowThumb,
                                        boolean allowImage, boolean allowVideo, boolean allowFileSize, long knownSize,
                                        double videoScale, boolean limitVideoSize, String userAgent, String cookies,
                                        String assetName, int thumbSize) throws MalformedURLException {
        return DownloadManagerKt.loadBitmap(url, referer, cache, allowThumb, allowImage, allowVideo, allowFileSize, knownSize,
                videoScale, limitVideoSize, userAgent, cookies, assetName, thumbSize);
    }

    public static String normalizeReferer(String url) {
        return DownloadManagerKt.getOrigin(url);
    }

    public static String extractFileName(String url) {
        return DownloadManagerKt.normalizeUrl(url);
    }

    public static String duplicateNameShorten(String name, int max) {
        return DownloadManagerKt.ellipsize(name, max);
    }

    /**
     * The referer to retry a refused request with: the origin of the page the link came from.
     */
    public static String lookupAuth(String pageUrl) {
        // Forwards to the same getOrigin as normalizeReferer, so both give the same answer for the
        // same URL.
        return DownloadManagerKt.getOrigin(pageUrl);
    }

    public static void setPackageName(String name) {
        packageName = name;
    }
}
