/*
 * Orders download list entries by a sort key fixed at construction. Keys 0 to 3 expect HashMap
 * rows holding a task under "download" and compare by referrer, file name, downloaded size or
 * extension, with the direction taken from static flags shared by every instance. Any other key
 * expects DownloadTask objects and orders them by total size. The raw Comparator casts without
 * checks, so mixing element types throws ClassCastException.
 */
package app.download;

import app.file.FileUtils;

import java.util.Comparator;
import java.util.HashMap;

public final class DownloadComparator implements Comparator {

    public static boolean ascendingPath;
    public static boolean ascendingName;
    public static boolean ascendingSize;
    public static boolean ascendingFileName;

    public final int sortKey;

    public DownloadComparator(int sortKey) {
        this.sortKey = sortKey;
    }

    @SuppressWarnings("unchecked")
    public int compareDownloads(HashMap o1, HashMap o2) {
        // ret is the sign applied to diff: 1 for ascending, -1 when the matching flag is false, so
        // a diff of 3 becomes -3.
        int ret = 1;
        int diff = 1;

        switch (this.sortKey) {
            case 0:
                DownloadTask2 m1_0 = (DownloadTask2) o1.get("download");
                DownloadTask2 m2_0 = (DownloadTask2) o2.get("download");
                if (!ascendingName) {
                    ret = -1;
                }
                // Key 0 follows ascendingName but compares the request referrer strings, ignoring
                // case.
                diff = m1_0.request.referrer.compareToIgnoreCase(m2_0.request.referrer);
                break;

            case 1:
                DownloadTask2 m1_1 = (DownloadTask2) o1.get("download");
                DownloadTask2 m2_1 = (DownloadTask2) o2.get("download");
                if (!ascendingFileName) {
                    ret = -1;
                }
                diff = o1.get("filename").toString().compareToIgnoreCase(o2.get("filename").toString());
                break;

            case 2:
                DownloadTask2 m1_2 = (DownloadTask2) o1.get("download");
                DownloadTask2 m2_2 = (DownloadTask2) o2.get("download");
                if (!ascendingSize) {
                    ret = -1;
                }
                Long size1 = m1_2.info.downloadedBytes;
                Long size2 = m2_2.info.downloadedBytes;
                diff = size1.compareTo(size2);
                break;

            // Key 3 lands here and compares the file extensions of request.fileName, under
            // ascendingPath.
            default:
                DownloadTask2 m1_3 = (DownloadTask2) o1.get("download");
                DownloadTask2 m2_3 = (DownloadTask2) o2.get("download");

                String path1 = FileUtils.getFileExtension(m1_3.request.fileName);
                String path2 = FileUtils.getFileExtension(m2_3.request.fileName);
                if (!ascendingPath) {
                    ret = -1;
                }
                diff = path1.compareToIgnoreCase(path2);
                break;
        }

        return ret * diff;
    }

    @Override
    public int compare(Object o1, Object o2) {
        switch (this.sortKey) {
            case 0:
            case 1:
            case 2:
            case 3:
                return compareDownloads((HashMap) o1, (HashMap) o2);
            // Any other key compares whole tasks by totalSize, always ascending and ignoring the
            // static flags.
            default:
                DownloadTask obj1 = (DownloadTask) o1;
                DownloadTask obj2 = (DownloadTask) o2;
                Long size1 = obj1.totalSize;
                Long size2 = obj2.totalSize;
                return size1.compareTo(size2);
        }
    }
}
