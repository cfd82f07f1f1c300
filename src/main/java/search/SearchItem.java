package search;

/** One history suggestion: title, URL and its id (the row's index as text). */
public class SearchItem {

    public final String title;
    public final String url;
    /**
     * Text, not a number; parse it before using it as an index.
     */
    public final String id;

    public SearchItem(String title, String url, String id) {
        this.title = title;
        this.url = url;
        this.id = id;
    }
}
