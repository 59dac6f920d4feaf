package app.callback;

/**
 * The page viewer (ImagesGalleryActivity) as the text pages see it; the "recognize" button of a
 * text page starts the OCR on it. Also named app.core.common.listener.GalleryListener.
 */
public interface GalleryListener {
}
