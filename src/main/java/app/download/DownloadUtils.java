/*
 * Static helpers around a download's output file: deciding whether a state counts as finished,
 * preallocating the file, writing base64 data URLs straight to disk, formatting speed labels and
 * choosing a free file name. The file methods are static synchronized, so they share the class
 * lock and never run at once. startDownload calls downloadRange, which may call renameFile, which
 * may call uniqueFileName; all of them reach files through DownloadManager's file system.
 */
package app.download;

import app.config.AppConfig;

import app.file.ManagedFile;

import app.util2.DownloadManager;

import app.network2.NetworkUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadUtils {

    /**
     * Finds a name ending in three digits in parentheses; group 1 is the text before, so "movie
     * (001)" gives "movie ", which is trimmed later.
     */
    public static final Pattern DUPLICATE_NAME_PATTERN = Pattern.compile("(.*?)\\((\\d{3})\\)");

    /**
     * States 2, 4, 5, 6 and 7 count as finished; writeDataUrl ends in 5 on success and 6 on error.
     */
    public static boolean isFinishedState(DownloadTask2 download) {
        return (download.status.state == 2
            || download.status.state == 4
            || download.status.state == 5 
            || download.status.state == 7
            || download.status.state == 6);
    }

    /**
     * Nothing is allocated when the download is already marked allocated or has no positive byte
     * count; both cases return true. allocating stays true for the whole call so downloadRange's
     * loop can be stopped by clearing it.
     */
    public static synchronized boolean startDownload(DownloadTask2 download, boolean resetTo0) {
        
        if (download.status.allocated) {
            return true;
        } else if (download.info.downloadedBytes <= 0L) { 
            return true;
        }

        download.status.allocating = true;
        download.status.allocatedBytes = 0;

        boolean start = downloadRange(download, resetTo0);
        download.status.allocating = false;
        return start;
    }

    /** True when the download's file is on disk. */
    public static boolean hasFile(DownloadTask2 download) {
        return DownloadManager.getFileSystem().newReadWriteFile(download.request.getFilePath()).exists();
    }

    public static synchronized void writeDataUrl(DownloadTask2 download) {
        byte[] fileBytes;
        ManagedFile out = null;
        OutputStream output = null;
        try {
            FileInfo request = download.request; 
            // The name is resolved first; if a file already sits at that path, only the recorded
            // name changes, so the old file is kept.
            request.setFileName(NetworkUtils.resolveFileName(request.url, request.fileName), true); 
            if (DownloadManager.getFileSystem().newReadWriteFile(download.request.getFilePath()).exists()) {
                renameFile(download, download.request.fileName, false);
            }
            // the encoded payload follows the base64 marker
            String base64 = download.request.url;
            int sepLen = NetworkUtils.base64Marker.length();
            int sepIdx = base64.indexOf(NetworkUtils.base64Marker);
            // Everything after the first marker is decoded; with no marker, indexOf gives -1 and
            // decoding starts at index sepLen - 1.
            base64 = base64.substring(sepIdx + sepLen);

            fileBytes = Base64.getDecoder().decode(base64);
            download.setTotalSize(fileBytes.length);

            out = DownloadManager.getFileSystem().newReadWriteFile(download.request.getFilePath());
            out.create();

            output = out.openOutputStream();
            output.write(fileBytes);

            SpeedTracker progress = download.progress;
            long size = download.info.downloadedBytes;
            // bytesDone is brought in line with downloadedBytes under the progress task's lock.
            synchronized (progress.task) {
                if (progress.bytesDone != size) {
                    progress.bytesDone = size;
                }
            }
            download.status.setState(5, true);
        } catch (Exception ex) {
            download.status.setErrorMessage(ex.getMessage());
            download.status.setState(6, true);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    // ignored
                }
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Appends a colon and pads on the right to 20 characters: "Size" becomes "Size:" plus 15
     * spaces; longer text is not cut.
     */
    public static String padLabel(String str) {
        str = str.concat(":");
        return "" + String.format("%-20s", str);
    }

    public static String formatSpeed(boolean nlines, long speed) {

        final boolean debug = AppConfig.debug;
        // Exactly this speed is shown as MAX with a newline, whatever nlines says.
        if (speed == 5242880L) {
            return "MAX\n";
        }
        String formatted = DownloadManager.formatSize(1, speed);
        String format_new = "";

        if (nlines) {
            // Every space in the formatted size becomes a line break.
            format_new = formatted.replace(" ", "\n");
        } else {
            format_new = formatted;
        }
        return format_new + "/s";
    }

    /**
     * Builds a new name from the base (minus any "(NNN)" suffix), a space, an 11-digit timestamp
     * and the extension, trying up to 99 times; if every candidate exists, the original name comes
     * back unchanged. For "report (002).pdf" the base is "report" and the extension ".pdf".
     */
    public static synchronized String uniqueFileName(String dirPath, String fileName) {

        int idx = fileName.lastIndexOf(".");
        // With no dot the extension is empty; a leading dot, as in ".cfg", leaves an empty base.
        if (idx < 0) {
            idx = fileName.length();
        }

        if (dirPath.endsWith("/")) {
            dirPath = dirPath.substring(0, dirPath.length() - 1);
        }

        String chk = fileName.substring(0, idx);
        String comb = "";

        Matcher m = DUPLICATE_NAME_PATTERN.matcher(chk);
        if (m.find()) {
            String numericVal = m.group(1);
            chk = numericVal.trim();
        }
        String extension = fileName.substring(idx);

        for (int i = 1; i < 100; i++) {

            // The clock is read on each pass, so a retry within the same millisecond repeats the
            // same name.
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("MMddmmssSSS", Locale.US);
            comb = chk + " " + sdf.format(cal.getTime()) + extension;
            String path = DownloadManager.getFileSystem().joinPath(dirPath, comb);

            ManagedFile mf = DownloadManager.getFileSystem().newReadWriteFile(path);
            if (!mf.exists()) {
                fileName = comb;
                mf.close();
                break;
            }
            mf.close();
        }
        return fileName;
    }

    /**
     * Picks a unique name when newName is taken in the directory, then either renames the file on
     * disk and records it, returning null if the rename fails, or just records the new name. A
     * null or blank name is returned as is, with nothing changed.
     */
    public static synchronized String renameFile(DownloadTask2 download, String newName, boolean onDisk) {

        if (newName == null || newName.trim().length() <= 0) {
            return newName; 
        }

        String filePath = DownloadManager.getFileSystem().joinPath(download.request.directory, newName);
        if (DownloadManager.getFileSystem().newReadWriteFile(filePath).exists()) {
            newName = uniqueFileName(download.request.directory, newName);
        }

        if (onDisk) { 
            ManagedFile src = DownloadManager.getFileSystem().newReadWriteFile(download.request.getFilePath());
            boolean success = false;
            if ((success = src.rename(newName))) {
                download.request.setFileName(newName, false);
                DownloadManager.getDatabase().updateDownload(download);
            }
            if (success == false) {
                return null; 
            }
        } else {
            download.request.setFileName(newName, false);
            DownloadManager.getDatabase().updateDownload(download);
        }
        return newName;
    }

    /**
     * Creates the output file, then, only when resetTo0 is set, grows it to downloadedBytes in
     * steps of at most 10 MiB, or shrinks it if it is longer. For 25 MiB from empty the steps are
     * 10, 10 and 5 MiB. Returns false only when allocating is cleared mid-loop.
     */
    public static synchronized boolean downloadRange(DownloadTask2 download, boolean resetTo0) {

        boolean success = false;
        ManagedFile out = null;
        try {
            final boolean debug = AppConfig.debug;

            out = DownloadManager.getFileSystem().newReadWriteFile(download.request.getFilePath());
            if (out.exists()) {
                // An existing file leads renameFile to change only the recorded name; the file is
                // then reopened at the resulting path.
                renameFile(download, download.request.fileName, false);
            }
            out = DownloadManager.getFileSystem().newReadWriteFile(download.request.getFilePath());
            out.create();

            // the file is grown in steps of at most 10 MiB
            final long truncateBytes = 10485760L; 

            if (resetTo0) { 
                download.status.allocatedBytes = out.length();
                if (download.status.allocatedBytes < download.info.downloadedBytes) {
                    while (true) {
                        if (download.status.allocatedBytes >= download.info.downloadedBytes) {
                            return success = true;
                        }
                        if (!download.status.allocating) {
                            out.close();
                            return success = false;
                        } else {
                            long setSize = download.status.allocatedBytes;
                            if (setSize + truncateBytes > download.info.downloadedBytes) {
                                setSize = download.info.downloadedBytes - download.status.allocatedBytes;
                            } else {
                                setSize = truncateBytes;
                            }
                            download.status.allocatedBytes += setSize;
                            out.setLength2(download.status.allocatedBytes);
                        }
                    }
                } else if (download.status.allocatedBytes > download.info.downloadedBytes) {
                    out.setLength2((long)download.info.downloadedBytes);
                }
                return success = true;
            }
            return success = true;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
