package app.gallery2;

/**
 * A marker with no methods; TabClickListener casts it to the gallery activity's listener before
 * calling it.
 */
public interface GalleryCallback {
}
