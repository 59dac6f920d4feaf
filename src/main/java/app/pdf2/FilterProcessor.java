package app.pdf2;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.BlurSize;

import app.util.ImageUtils;
import scan.process.BitmapTransformer;
import scan.process.FilterApplyTask;
import scan.process.FilterContext;
import scan.process.FilterEnvironment;
import scan.process.ScanProcessor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Filter side of the scan engine: the filtered image of the filter screens (processPreview,
 * processFilter), the filter thumbnails (generatePreviews) and the pages FilterImagesService
 * files into a document (processDocumentFilters). Results go to the FilterListener kept in
 * filterContext.
 */
public class FilterProcessor {
    /** Enhance strength of a page nobody has tuned yet: the upper half of the strength slider, as
     * ImageOptions.mode starts. */
    public static final int DEFAULT_MODE = 2;

    /**
     * Holds the context, the listener and the shared processor that processFilter restarts.
     */
    public final FilterEnvironment filterContext;
    /** Runs the thumbnails of every screen one after another, so a burst of requests does not fill
     * the memory. */
    public static final ExecutorService previewExecutor = Executors.newSingleThreadExecutor();

    public FilterProcessor(Context context, FilterListener listener) {
        filterContext = new FilterEnvironment(context, listener);
        filterContext.processor = new ScanProcessor(context);
    }

    /**
     * Filters bitmap with filter type (mode for the enhance filters 3 and 5) at a size fitting
     * width x height; the result goes to onBitmapReady on the UI thread.
     */
    public void processPreview(Bitmap bitmap, int width, int height, BlurSize blurSize, int type, int mode) {
        // A new processor per call, so a preview never cancels another preview or the shared
        // request of processFilter.
        ScanProcessor processor = new ScanProcessor(filterContext.context);
        processor.setSource(bitmap, width, height, blurSize, type, mode, filterContext.callback);
        processor.runTask("getfilterimage");
    }

    /**
     * Same as processPreview for a filter the user picks; a newer request cancels the one still
     * running, so only the last choice is shown.
     */
    public void processFilter(Bitmap bitmap, int width, int height, BlurSize blurSize, int type, int mode) {
        // The shared processor: restartTask replaces whatever request it is still running.
        ScanProcessor processor = filterContext.processor;
        processor.setSource(bitmap, width, height, blurSize, type, mode, filterContext.callback);
        processor.restartTask("getfilterimage");
    }

    /**
     * Makes one thumbnail of bitmap per filter id in types, each reported to onProgress(thumbnail,
     * id) from a worker thread.
     */
    public void generatePreviews(Bitmap bitmap, int width, int height, BlurSize blurSize, int[] types) {
        // One processor serves every thumbnail of this call; FilterApplyTask k uses filter id
        // types[k]. An empty types array queues nothing.
        ScanProcessor processor = new ScanProcessor(filterContext.context);
        processor.sourceBitmap = bitmap;
        processor.targetWidth = width;
        processor.targetHeight = height;
        processor.filterParams = blurSize;
        processor.filterListener = filterContext.callback;
        for (int k = 0; k < types.length; k++) {
            // Every task goes to the one static executor, so thumbnails from all screens run one
            // at a time, in the order they were queued.
            previewExecutor.execute(new FilterApplyTask(processor, types, k));
        }
    }

    /**
     * Whether a document called name exists in folder (among the top-level documents when folder
     * is empty).
     */
    public boolean nameExists(String folder, String name) {
        // getExternalFilesDir("") is the app's own external files directory; documents sit under
        // CamScan/Documents, and a folder's documents under CamScan/Folders/<folder>.
        String rootPath = filterContext.context.getExternalFilesDir("").toString();
        File document;
        // Null and empty folder both mean the top level.
        if (folder != null && !folder.equals("")) {
            document = new File(rootPath + "/CamScan/Folders/" + folder + "/" + name);
        } else {
            document = new File(rootPath + "/CamScan/Documents/" + name);
        }
        return document.exists();
    }

    /**
     * Files one imported image as page pageNumber of the document in docDir, on the calling thread:
     * decodes source (a path or a content URI; degrees is its rotation when it is not a file), with
     * autoCrop finds the page's edges and cuts it out, applies filter, and saves it as
     * "time(17) code(3) pdfSize(1) page(3).jpg" with the uncut original as its preview sidecar. Ends
     * in onFilterSaved(saved path, rowId, index, file name, preview width, corners in that preview,
     * cropped) or onFilterFailed(source, rowId, index). flags and weights are not used.
     */
    public void processDocumentFilters(String docDir, String source, String rowId, int flags, int index,
                                       int pageNumber, int showWidth, int showHeight, BlurSize blurSize,
                                       int filter, int pdfSize, int degrees, boolean autoCrop, float[] weights) {
        Context context = filterContext.context;
        FilterListener listener = filterContext.callback;
        ScanProcessor processor = new ScanProcessor(context);
        String savedPath = null;
        int[] levels = null;
        int previewWidth = 0;
        // A source that cannot be decoded skips all the work below and ends in onFilterFailed.
        Bitmap original = processor.decodeBitmapSafe(source, degrees);
        if (original != null) {
            Bitmap page = original;
            if (autoCrop) {
                // The same edge search as the crop screen: corners in a preview fitting the
                // show size, previewWidth pixels wide.
                PageEdges edges = new PageEdges();
                // A separate FilterContext reporting to PageEdges and sharing this call's
                // processor, so no screen callback hears of this search.
                FilterContext detector = new FilterContext(context, edges);
                detector.processor = processor;
                try {
                    detector.cropImage(source, context.getCacheDir().getPath(), showWidth, showHeight, degrees, index);
                } catch (IOException e) {
                    // A failed search files the page uncut, just like onReset or a search that
                    // finds no corners.
                    edges.preview = null;
                }
                if (edges.preview != null && edges.corners != null) {
                    // levels keeps the corners in preview pixels; those, with previewWidth, are
                    // what onFilterSaved reports.
                    levels = edges.corners;
                    previewWidth = edges.preview.getWidth();
                    // The width ratio scales both x and y. E.g. a 3000-pixel-wide original with a
                    // 750-pixel preview gives scale 4, so a corner at 100 moves to 400.
                    float scale = original.getWidth() / (float) previewWidth;
                    int[] corners = new int[8];
                    for (int i = 0; i < 8; i++) {
                        corners[i] = (int) (levels[i] * scale);
                    }
                    page = BitmapTransformer.perspectiveCrop(context, original, corners);
                }
            }
            // yyyyMMddHHmmssSSS gives 17 digits of local time. pdfSize is added as decimal text,
            // so it fills the one character of the name only for 0 to 9.
            String prefix = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                    + ImageUtils.getPrefixCode(pageNumber) + pdfSize;
            String path = docDir + "/" + prefix + ImageUtils.getSuffixCode(pageNumber) + ".jpg";
            // The uncut original goes along as the preview sidecar. An imported page has no
            // strength set yet, so DEFAULT_MODE is used.
            savedPath = processor.saveProcessedImage(original, page, filter, blurSize, DEFAULT_MODE, path, false, true);
        }
        // With no listener the page is still filed; it just goes unreported.
        if (listener != null) {
            if (savedPath != null) {
                // crop is true exactly when corners were found; otherwise previewWidth stays 0 and
                // levels stays null.
                listener.onFilterSaved(savedPath, rowId, index, new File(savedPath).getName(), previewWidth, levels, levels != null);
            } else {
                listener.onFilterFailed(source, rowId, index);
            }
        }
    }

    /**
     * Results of the filter work; each may arrive on a worker thread.
     */
    public interface FilterListener {
        /** A page was filed: its path, the caller's row id and index, its file name, and with a crop
         * the preview width and corners (in that preview) it was cut by. */
        void onFilterSaved(String path, String rowId, int index, String newRowId, int quality, int[] levels, boolean crop);

        /** The page could not be decoded or saved. */
        void onFilterFailed(String path, String rowId, int index);

        /** The filtered image of processPreview / processFilter. */
        void onBitmapReady(Bitmap bitmap);

        /** One thumbnail, with its filter id (1 is the cut-out original). */
        void onProgress(Bitmap bitmap, int type);
    }

    /**
     * Keeps the edges FilterContext.cropImage finds for one page of processDocumentFilters; cropImage
     * reports only through onCropFinished.
     */
    public static class PageEdges implements CropProcessor.CropCallback {
        /**
         * Both stay null until onCropFinished; processDocumentFilters reads them once cropImage
         * returns.
         */
        public Bitmap preview;
        public int[] corners;

        @Override
        public void onCropFinished(Bitmap source, Bitmap scaled, int[] corners, float scale, int position) {
            this.preview = scaled;
            this.corners = corners;
        }

        @Override
        public void onImageReady(Bitmap source) {
        }

        @Override
        public void onCropped(Bitmap cropped) {
        }

        @Override
        public void onReset() {
            // A reset clears anything an earlier report left, so the page is filed uncut.
            this.preview = null;
            this.corners = null;
        }
    }
}
