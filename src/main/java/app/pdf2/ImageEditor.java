package app.pdf2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import jp.co.cyberagent.android.gpuimage.filter.BlurSize;

import scan.process.FilterContext;
import scan.process.ScanProcessor;

/**
 * Page editing for MultiImagesActivity: re-crops, filters and rotates a saved page on the calling
 * thread with the scan engine (model.processor, made on first use) and reports the page's new file
 * through the ActivityCallback.
 */
public class ImageEditor {
    public final FilterContext model;

    /**
     * No processor is made here; the first getProcessor call makes it.
     */
    public ImageEditor(Context context, ActivityCallback callback) {
        model = new FilterContext(context, callback);
    }

    /**
     * Remakes a page from its source image tag: crops it by levels (corners in a preview previewWidth
     * pixels wide) unless ready is set, turns it by orientation, applies filter filterType and saves it
     * in place of filePath. maxHeight is the source's own rotation, used when it is not a file.
     */
    public void processPage(String tag, String filePath, int previewWidth, int[] levels, boolean ready, int filterType,
                            BlurSize blurSize, int mode, int maxHeight, int orientation, int index) {
        // The engine reports the page's new file through model.bitmapCallback.
        getProcessor().processImage(tag, filePath, previewWidth, levels, ready, filterType, blurSize, mode, maxHeight,
                orientation, index, false, false, model.bitmapCallback);
    }

    /**
     * Turns the saved page at path by degrees, saves it under a new time prefix (the preview sidecar
     * is renamed with it, the old file deleted) and reports the new path for page index.
     */
    public void rotate(String path, int degrees, int index) {
        ScanProcessor processor = getProcessor();
        // Rotation 0 because path is a saved page file. A page that cannot be decoded is left
        // alone and nothing is reported.
        Bitmap page = processor.decodeBitmapSafe(path, 0);
        if (page == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter true smooths the turned pixels. At 90 degrees width and height swap, so 1000x1400
        // becomes 1400x1000.
        Bitmap rotated = Bitmap.createBitmap(page, 0, 0, page.getWidth(), page.getHeight(), matrix, true);
        // Filter type 1 saves the pixels as they are.
        String savedPath = processor.saveProcessedImage(page, rotated, 1, null, processor.filterMode, path, false, false);
        // Only a successful save reaches the screen.
        if (savedPath != null && model.bitmapCallback != null) {
            model.bitmapCallback.updatePagePath(index, savedPath);
        }
    }

    /**
     * synchronized so that two threads calling at once cannot each make a processor; both get the
     * one stored in model.
     */
    public final synchronized ScanProcessor getProcessor() {
        if (model.processor == null) {
            model.processor = new ScanProcessor(model.context);
        }
        return model.processor;
    }

    /**
     * The screen whose pages are edited; the scan engine writes the results back through it.
     */
    public interface ActivityCallback {
        /** Corners found for page index, in a preview width pixels wide. */
        void setPageCorners(int index, int[] corners, int width);

        /** The page's image is now the file at path. */
        void updatePagePath(int index, String path);
    }
}
