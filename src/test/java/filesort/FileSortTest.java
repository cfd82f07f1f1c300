/*
 * Checks the name and date comparators on rows shaped like the file lists' maps, which have
 * "filename" and "filedate" keys.
 */
package filesort;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSortTest {
    private static HashMap<String, String> row(String path, String date) {
        HashMap<String, String> m = new HashMap<>();
        m.put("filename", path);
        m.put("filedate", date);
        return m;
    }

    private static List<String> names(List<HashMap<String, String>> rows) {
        List<String> out = new ArrayList<>();
        for (HashMap<String, String> r : rows) out.add(r.get("filename"));
        return out;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sortsByNameIgnoringFolderAndCase() {
        List<HashMap<String, String>> rows = new ArrayList<>(Arrays.asList(
                row("/z/b.mp3", "2024-01-02"), row("/a/C.zip", "2024-01-01"), row("/q/a.txt", "2024-01-03")));
        // Ascending by name uses only the last path segment and ignores case, giving a, b, C even
        // though the folders run q, z, a. Passing false reverses the order.
        rows.sort(new FileNameComparator(true));
        assertEquals(Arrays.asList("/q/a.txt", "/z/b.mp3", "/a/C.zip"), names(rows));
        rows.sort(new FileNameComparator(false));
        assertEquals(Arrays.asList("/a/C.zip", "/z/b.mp3", "/q/a.txt"), names(rows));
        // With false, dates sort newest first: 01-03, 01-02, 01-01.
        rows.sort(new FileDateComparator(false));
        assertEquals(Arrays.asList("/q/a.txt", "/z/b.mp3", "/a/C.zip"), names(rows));
    }
}
