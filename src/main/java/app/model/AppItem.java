/*
 * Holds a title, subtitle, URL and icon drawable for one item.
 */
package app.model;

import android.graphics.drawable.Drawable;

public class AppItem {
    public String title;
    public String subtitle;
    public String url;
    public Drawable icon;
    public AppItem() {

    }
}
