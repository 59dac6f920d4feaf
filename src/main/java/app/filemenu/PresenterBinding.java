package app.filemenu;

import app.adapter.PageSizeAdapter;

public class PresenterBinding implements PageSizeAdapter.PageSizeListener {
    public final FileDialogs owner;
    public final PageSizeAdapter adapter;

    public PresenterBinding(FileDialogs dialogs, PageSizeAdapter adapter) {
        this.owner = dialogs;
        this.adapter = adapter;
    }
}
