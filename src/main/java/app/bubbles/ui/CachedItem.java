/*
 * Holds a title, URL and timestamp for one cached entry, plus a dirty flag starting false.
 */
package app.bubbles.ui;

public class CachedItem {
    public boolean dirty = false;
    public long timestamp;
    public String url;
    public String title;
    public CachedItem(String t, String u, long time)
    {
        timestamp = time;
        url = u;
        title=t;
    }
}
