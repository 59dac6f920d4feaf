package app.gallery2;

/**
 * The tab bar's listener, told of the tab selected; TabClickListener casts it to the gallery
 * activity's listener before calling it.
 */
public interface GalleryCallback {
    void onTabSelect(int position);
}
