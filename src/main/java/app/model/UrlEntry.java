package app.model;

/** A row of the bookmarks, block lists (FavoritesDb) or web history (HistoryDb). */
public class UrlEntry {

    public int seq;
    public int id;
    public int category;
    public String url;
    public String title;
    public String iconPath;
    public String lastUpdated;
    /** The key of the next history page: this row's update time. */
    public String nextKey;

    public UrlEntry(int seq, int category, String url, String title, String iconPath) {
        this.seq = seq;
        // id starts equal to seq.
        this.id = seq;
        this.category = category;
        this.url = url;
        this.title = title;
        this.iconPath = iconPath;
    }

    /**
     * Leaves seq, id and category at 0 and iconPath, lastUpdated and nextKey null.
     */
    public UrlEntry(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
