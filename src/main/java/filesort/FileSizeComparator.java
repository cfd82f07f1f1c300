package filesort;

import java.util.Comparator;
import java.util.HashMap;

import app.thumbnail.ImageLoader;

/**
 * Comparator used for size: the row's "filesize", or else the size the image loader learned for
 * the row's "filepath"; unknown sizes count as -1.
 */
public final class FileSizeComparator implements Comparator {

    public final ImageLoader imageLoader;
    public final boolean ascending;

    public FileSizeComparator(ImageLoader loader, boolean asc) {
        imageLoader = loader;
        ascending = asc;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        // Rows must be HashMaps, or the cast throws. Unknown sizes (-1) come before every known
        // size when ascending and after them when descending.
        int result = Long.compare(sizeOf((HashMap) o1), sizeOf((HashMap) o2));
        // Long.compare returns -1, 0 or 1, so negating it cannot overflow.
        return ascending ? result : -result;
    }

    private long sizeOf(HashMap row) {
        Object size = row.get("filesize");
        // A stored size of 0 or less counts as missing, and the loader's size is tried instead.
        if (size instanceof Long && (Long) size > 0)
            return (Long) size;
        String path = (String) row.get("filepath");
        if (imageLoader != null && path != null && imageLoader.responses.containsKey(path))
            return imageLoader.responses.get(path).size;
        return -1L;
    }
}
