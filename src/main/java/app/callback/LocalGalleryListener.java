package app.callback;

/**
 * The page viewer (ImagesGalleryActivity) as the image pages see it. Also named
 * app.core.common.listener.LocalGalleryListener.
 */
public interface LocalGalleryListener {
}
