package app.browser;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.config.AppConfig;
import app.menu.BaseActivity;
import app.menu2.MenuCommand;
import app.thread.MainThread;
import app.model.UrlEntry;

/**
 * Shows saved links as a list filtered by the search query, each row a map of id, title, address
 * and resolved icon path. Two item actions call downloadLinkIcon, which derives an icon file name
 * and posts an AddBookmarkDialogRunnable to the main thread through enqueueDownload.
 */
public class LinkListActivity extends BaseListActivity {

    /**
     * For type 1 the icon file is named after the hash of the host plus any positive port, such as
     * host:8080, so links on one host share a file; other types pass no file name.
     */
    public final void downloadLinkIcon(int type,
                                  String title, String url)
    {
        Uri uri = Uri.parse(url);

        String host = uri.getHost();

        if (uri.getPort() > 0)
        {
            host = host + ":" + uri.getPort();
        }

        String filep = null;

        if ( type == 1 && host != null )
        {
            filep = host.hashCode() + ".png";
        }
        else
        {
            filep = null;
        }

        LinkListActivity.enqueueDownload(
                hostActivity,
                title,
                url,
                filep,
                type,
                false
        );
    }

    @Override
    public final void setDefaultMode() {
        mode = 1;
    }

    @Override
    public void onCreate(Bundle b) {
        // Assigned before super.onCreate, so fast scrolling is already off while the base class
        // builds the list.
        fastScroll = false;
        super.onCreate(b);
    }

    @Override
    public ArrayList<HashMap<String, Object>> buildItems(ArrayList<UrlEntry> src) {
        ArrayList<HashMap<String, Object>> out = new ArrayList<>();
        Iterator<UrlEntry> iterator = src.iterator();
        UrlEntry entry;

        while (iterator.hasNext())
        {
            entry = iterator.next();
            int id = entry.id;
            String url = entry.url;
            String title = entry.title;

            // A row is kept only with a non-null address and, when a query is set, a title or
            // address that contains it ignoring case; for query "news", title "Daily News" passes.
            if (url == null ||
                (this.query != null && !title.toLowerCase().contains(this.query.toLowerCase()) && !url.toLowerCase().contains(this.query.toLowerCase())))
            {
                continue;
            }

            HashMap<String, Object> map = new HashMap<>();
            map.put("id", id);
            map.put("type", "17301618");
            map.put("urlname", title);
            map.put("url", url);

            String iconPath = entry.iconPath;
            String iconPathF = null;

            // Icon paths are stored relative and resolved against the favicon directory here; rows
            // without one get null.
            if ( iconPath != null )
            {
                iconPathF = AppConfig.getFaviconPath( this ) + "/" + iconPath;
            }

            map.put("iconpath", iconPathF);
            out.add(map);
        }

        return out;
    } // build

    @Override
    public int getEmptyIcon() {
        return android.R.drawable.star_big_on;
    }

    @Override
    public final boolean handleItemAction(MenuItem item, int index) {
        super.handleItemAction(item, index);
        if (entries != null && !entries.isEmpty() && index < entries.size())
        {
            HashMap<String, Object> entry = (HashMap<String, Object>) adapter.getItem(index);
            String title = (String) entry.get("urlname");
            String url = (String) entry.get("url");
            int id = (Integer) entry.get("id");
            // The item id indexes MenuCommand.values(), so the ordinal switched on equals that id.
            MenuCommand command = MenuCommand.values()[item.getItemId()];
            switch (command.ordinal()) {
                case 138:
                    downloadLinkIcon(1, title, url);
                    break;
                case 146:
                    downloadLinkIcon(2, url, url);
                    break;
                default:
                    return false;
            }

            return true;
        }

        // Invalid indexes or an empty list still return true, reporting the action handled after
        // the base class ran.
        return true;
    }


    public static void enqueueDownload(
                    BaseActivity activity, String title, String url,
                    String filePath, int type, boolean record )
    {
        MainThread.post2(
                new AddBookmarkDialogRunnable(
                        activity,
                        url,
                        type,record,title,filePath));
    }

} // class
