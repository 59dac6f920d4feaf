/*
 * Holds a FileDialogs and a PageSizeAdapter as a page-size listener; it declares no methods of its
 * own.
 */
package app.filemenu;

import app.adapter.PageSizeAdapter;

public class PageSizeBinding implements PageSizeAdapter.PageSizeListener {
    public final FileDialogs owner;
    public final PageSizeAdapter adapter;

    public PageSizeBinding(FileDialogs dialogs, PageSizeAdapter adapter) {
        this.owner = dialogs;
        this.adapter = adapter;
    }
}
