/*
 * Checks the media library's category tiles. It seeds three files of type video, audio and text
 * through HistoryActivityTest's helpers, opens the library and taps the Videos and Music tiles,
 * expecting each to list only its matching file. Back returns to the All view with its five tiles.
 */
package com.soltevo.android.tdmpro.main;

import static com.soltevo.android.td.main.HistoryActivityTest.await;
import static com.soltevo.android.td.main.HistoryActivityTest.names;
import static com.soltevo.android.td.main.HistoryActivityTest.seed;
import static org.junit.Assert.assertEquals;

import com.soltevo.android.td.main.HistoryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryActivityTest {

    @After
    public void reset() {
        // A new HistoryActivityTest instance performs that class's reset, so rows seeded here do
        // not leak into later tests.
        new com.soltevo.android.td.main.HistoryActivityTest().reset();
    }

    @Test
    public void listsMediaFilesByCategory() throws Exception {
        seed("movie.mp4", "video");
        seed("song.mp3", "audio");
        seed("notes.txt", "text");
        TDMMediaLibraryActivity library = Robolectric.buildActivity(TDMMediaLibraryActivity.class).setup().get();
        // The count of 5 is the category tiles, not the three seeded files.
        await(() -> library.gridView != null && library.gridView.getCount() == 5);
        library.gridView.performItemClick(null, 0, 0);          // the Videos tile
        // Besides the category change, the wait requires that no listed name reads "null" before
        // the names are compared.
        await(() -> library.category == HistoryActivity.FileCategory.Videos && !names(library).contains("null"));
        assertEquals("movie.mp4", names(library));
        library.onBackPressed();                                 // back to the tiles
        // After back, the category is All and the items are the five tiles again.
        await(() -> library.category == HistoryActivity.FileCategory.All && library.items.size() == 5);
        library.gridView.performItemClick(null, 1, 1);          // the Music tile
        await(() -> library.category == HistoryActivity.FileCategory.Music && !names(library).contains("null"));
        assertEquals("song.mp3", names(library));
    }
}
