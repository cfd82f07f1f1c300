/*
 * Sorts the results list by the column the user picked, or in its other mode loads a batch of
 * download thumbnails. The constructor always sets mode 0, which compares the chosen label with
 * localized strings to pick a comparator and then refreshes the adapter. The thumbnail path reuses
 * the same fields, with context as a FileListAdapter, list as a thumbnail path string and
 * ascending as a loader flag.
 */
package app.dialog;

import com.soltevo.android.tdmpro.R;

import app.download.DownloadTask2;
import app.downloads.FileListAdapter;
import filesort.FileDateComparator;
import filesort.FileMatchComparator;
import filesort.FileNameComparator;
import filesort.FilePathComparator;
import filesort.FileSizeComparator;
import app.thumbnail.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public final class SortTask implements Runnable
{
    public final int index,mode;
    public final boolean ascending;
    public final Object context;
    public final Serializable list;

    public SortTask(UrlGrabberActivity activity,int index, ArrayList<String> sortVals, boolean ascending)
    {
        this.mode=0;
        this.context=activity;
        this.index=index;
        this.list=sortVals;
        this.ascending=ascending;
    }

    @Override
    public final void run()
    {
        switch (mode)
        {
            case 0:
                UrlGrabberActivity _this=(UrlGrabberActivity) context;
                ImageLoader imageLoader;
                if (_this.results != null)
                {
                    // Matching uses the displayed label text in the current locale. If the label
                    // at index equals the filename string, the name comparator is used. A label
                    // that matches none leaves the order unchanged, but the adapter is still
                    // notified.
                    if (((String)((ArrayList)list).get(index)).equals(_this.getResources().getString(R.string.filename)))
                        Collections.sort(_this.results, new FileNameComparator(ascending));
                    else if (((String)((ArrayList)list).get(index)).equals(_this.getResources().getString(R.string.path)))
                        Collections.sort(_this.results, new FilePathComparator(ascending));
                    else if (((String)((ArrayList)list).get(index)).equals(_this.getResources().getString(R.string.type)))
                        Collections.sort(_this.results, new FileMatchComparator(ascending));
                    else if (((String)((ArrayList)list).get(index)).equals(_this.getResources().getString(R.string.date)))
                        Collections.sort(_this.results, new FileDateComparator(ascending));
                    else if (((String)((ArrayList)list).get(index)).equals(_this.getResources().getString(R.string.size)))
                    {
                        // Size sorting needs the adapter's image loader, which is passed into the
                        // comparator.
                        imageLoader = _this.resultAdapter.imageLoader;
                        Collections.sort(_this.results, new FileSizeComparator(imageLoader, ascending));
                    }
                    _this.resultAdapter.notifyDataSetChanged();
                }
            // Mode 0 returns here, so only other modes reach the thumbnail loop below.
            return;
            default:
        }
        FileListAdapter adapter = (FileListAdapter)context;
        String thumbPath = (String)list;
        // loads thumbnails for the next 20 items starting at index
        for (int i = index; i < adapter.items.size() && i < index+20; ++i)
        {
            // The loop also stops at the end of the list, e.g. index 15 with 25 items loads items
            // 15 to 24. The ascending field is passed as the loader's boolean argument here, not
            // as a sort order.
            adapter.loadThumbnail((DownloadTask2) adapter.items.get(i).get("download"), null, ascending, thumbPath);
        }

    }
}
