package app.pdf2;

import android.content.Context;
import android.graphics.Bitmap;

import scan.process.FilterContext;
import scan.process.ScanProcessor;

/**
 * Crop side of the scan engine for the crop screens: cropper finds a page's edges
 * (FilterContext.cropImage) and scanProcessor runs the crop tasks; both report to the same
 * CropCallback.
 */
public class CropProcessor {
    public final FilterContext cropper;
    public final ScanProcessor scanProcessor;

    public CropProcessor(Context context, CropCallback callback) {
        scanProcessor = new ScanProcessor(context);
        // The task runner and the edge finder report to the same callback, so one screen gets
        // every crop result.
        scanProcessor.cropListener = callback;
        cropper = new FilterContext(context, callback);
        // The edge finder runs its work on this processor instead of one of its own, so both
        // halves share a single engine.
        cropper.processor = scanProcessor;
    }

    /**
     * Results of the crop work. Each may arrive on a worker thread.
     */
    public interface CropCallback {
        /** Edges found: the source (or null), the bitmap scaled to the requested box, the corners in
         * that bitmap's pixels, the scale used, and the value the caller passed through (page index or
         * rotation). */
        void onCropFinished(Bitmap source, Bitmap scaled, int[] corners, float scale, int position);

        /** The source image has been decoded, before its edges are looked for. */
        void onImageReady(Bitmap source);

        /** The perspective crop of the "getcropimage" task. */
        void onCropped(Bitmap cropped);

        /** Edge detection could not decode the image; the page keeps no corners. */
        void onReset();
    }
}
