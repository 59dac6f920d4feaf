/*
 * Runs a batch of image filter jobs in the background: each start reads the image list from the
 * application object, takes the filter, crop and size settings from preferences or intent extras,
 * and creates or reuses a document folder. Each image becomes a job on a fixed thread pool that
 * broadcasts a start event and passes the image to the filter worker. The save and failure
 * callbacks read the batch list and filter from thread-local slots that the job sets just before
 * calling the worker. Each callback updates the image entry and broadcasts a result, marked as all
 * handled once every entry in the list is visible.
 */
package com.jaldetor.camscan.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jaldetor.camscan.ui.activity.MyApplication;

import app.util.AppUtils;
import app.util.ImageUtils;
import app.filemenu.AppPrefs;
import app.filemenu.FileUtil;
import app.pdf2.FilterProcessor;
import app.model.ImageOptions;

import jp.co.cyberagent.android.gpuimage.filter.BlurSize;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FilterImagesService extends Service implements FilterProcessor.FilterListener {

    /**
     * Passed as the flags argument of every filter call.
     */
    public static final int NO_FLAGS = 0;


    public ExecutorService executor;

    public MyApplication app;
    public List<ImageOptions> files;

    public FilterProcessor filterWorker;
    public AppPrefs settings;

    public int defaultFilter, pageLimit;
    public int showWidth;
    public int showHeight;

    public boolean autoCrop;

    public String folderName;

    /** The list and filter of the batch whose job runs on this thread; the worker calls back on it. */
    public final ThreadLocal<List<ImageOptions>> jobFiles = new ThreadLocal<>();
    public final ThreadLocal<Integer> jobFilter = new ThreadLocal<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = AppPrefs.getInstance(this);
        // The pool size comes from the max-thread preference, so jobs beyond that count wait in
        // the queue.
        executor = Executors.newFixedThreadPool(settings.getMaxThread());

        filterWorker = new FilterProcessor(this, this);
        app = MyApplication.getApplication(FilterImagesService.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Clears the all-done flag for the new batch so broadcastFilterResult can set it again
        // once every entry is visible.
        app.setDealall(false);
        files = app.getFiles();
        Log.v("mtest", "asaax service ");
        autoCrop = false;
        // With a null or empty list no job is queued and only the superclass result is returned.
        if (files != null && files.size() > 0) {
            settings = AppPrefs.getInstance(this);
            pageLimit = settings.getDefaultPdfSize();
            // A stored default of 0 means no default was chosen, so the last used value is taken
            // instead.
            if (settings.getDefaultProgress() == 0) {
                defaultFilter = settings.getLastProgress();
            } else {
                defaultFilter = settings.getDefaultProgress();
            }

            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    autoCrop = bundle.getBoolean("autocrop", false);
                    // Intent extras override the preferences; a missing filter extra keeps the
                    // preference value, while missing width and height become 0.
                    defaultFilter = bundle.getInt("defaultfilter", defaultFilter);
                    showWidth = bundle.getInt("showwidth", 0);
                    showHeight = bundle.getInt("showheight", 0);
                }
            }
            File docdir = null;
            app.setDocumentname(null);
            folderName = app.getFoldername();
            final int pageOffset;
            String documentPath = app.getDocumentpath();
            // With no current document, a new folder named "Doc " plus the formatted current time
            // is created and stored on the application, and a "createdocument" broadcast carries
            // its name; page numbering then starts from offset 0.
            if (documentPath == null || documentPath.equals("")) {
                pageOffset = 0;
                docdir = FileUtil.createDocumentDir(FilterImagesService.this,
                        AppUtils.newBuilder("Doc ").append(ImageUtils.formatDate(System.currentTimeMillis()))
                                .toString(), folderName);
                app.setDocumentname(docdir.getName());
                app.setDocumentpath(docdir.getPath());
                //send broadcast
                String docname = docdir.getName();
                Intent broadcast = new Intent();
                broadcast.setAction("createdocument");
                broadcast.putExtra("documentname", docname);
                LocalBroadcastManager.getInstance(FilterImagesService.this).sendBroadcast(broadcast);
            } else {
                // For an existing document, numbering continues after the highest index; with a
                // maximum index of 3, entry 0 becomes page 4.
                pageOffset = FileUtil.getMaxIndex(documentPath);
                docdir = new File(documentPath);
            }
            final File baseDir = docdir;
            // A later start replaces the fields, so each job keeps its own batch's list and settings.
            final List<ImageOptions> batch = files;
            final int filter = defaultFilter, width = showWidth, height = showHeight, limit = pageLimit;
            final boolean crop = autoCrop;

            for (int i = 0; i < files.size(); i++) {
                final String sourcePath;
                // A non-null filePath field is used as the source path, else the tag field.
                if (files.get(i).filePath != null) {
                    sourcePath = files.get(i).filePath;
                } else {
                    sourcePath = files.get(i).tag;
                }

                final String rowId = files.get(i).displayName;
                final int decodeSize = files.get(i).maxHeight;

                // With a new document the offset is 0, so entry 0 becomes page 1.
                final int pageNumber = i + pageOffset + 1;
                final float[] weights;
                if (files.get(i).weights != null) {
                    weights = files.get(i).weights;
                } else {
                    weights = null;
                }
                // The callbacks use this position to find the entry again in the batch list.
                final int index = i;

                Runnable job = new Runnable() {
                    @Override
                    public void run() {
                        Log.v("mtest", "service   cropedge  ");
                        Intent intent = new Intent();
                        intent.setAction("startexecute");
                        intent.putExtra("rowId", rowId);
                        // Marks the entry as in progress; both callbacks set enabled back to
                        // false.
                        batch.get(index).enabled = true;
                        LocalBroadcastManager.getInstance(FilterImagesService.this).sendBroadcast(intent);
                        // These are set on the pool thread right before the worker call, so the
                        // callbacks get this job's batch and filter even after a later start has
                        // replaced the fields.
                        jobFiles.set(batch);
                        jobFilter.set(filter);
                        filterWorker.processDocumentFilters(baseDir.getPath(), sourcePath, rowId, NO_FLAGS, index, pageNumber,
                                width, height, BlurSize.BLURSIZE_BASE, filter, limit, decodeSize, crop , weights);
                    }
                };

                executor.execute(job);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onFilterSaved(String path, String rowId, final int index, String newRowId,
            int quality, int[] levels, boolean crop) {
        List<ImageOptions> files = jobFiles.get();
        int defaultFilter = jobFilter.get();
        // A crop result marks the entry not ready, stores the same levels array in levels, offsets
        // and sizes, and stores quality as previewWidth; without a crop the entry is marked ready.
        if (crop) {
            files.get(index).ready = false;
            files.get(index).levels = levels;
            files.get(index).offsets = levels;
            files.get(index).sizes = levels;
            files.get(index).previewWidth = quality;
        } else {
            files.get(index).ready = true;
        }
        files.get(index).filePath = path;
        files.get(index).fileName = newRowId;
        files.get(index).filterType = defaultFilter;
        files.get(index).orientation = 0;
        // enabled false and visible true mark the entry as finished; visible is the flag that
        // broadcastFilterResult checks.
        files.get(index).enabled = false;
        files.get(index).visible = true;

        Intent intent = new Intent();
        intent.setAction("filterimageok");
        intent.putExtra("savepath", path);
        intent.putExtra("newrowId", newRowId);
        intent.putExtra("rowId", rowId);
        //send broadcast
        broadcastFilterResult(intent);
    }

    @Override
    public void onFilterFailed(String path, String rowId, final int index) {
        List<ImageOptions> files = jobFiles.get();
        // A failed image is flagged as a placeholder but still made visible, so the batch can
        // still count as fully handled.
        files.get(index).isPlaceholder = true;
        files.get(index).enabled = false;
        files.get(index).visible = true;

        Intent intent = new Intent();
        intent.setAction("filterimageok");
        intent.putExtra("rowId", rowId);
        //send broadcast
        broadcastFilterResult(intent);
    }

    @Override
    public void onBitmapReady(Bitmap bm) {

    }

    @Override
    public void onProgress(Bitmap bm, int type) {
    }

    /**
     * Synchronized so callbacks from several pool threads do not interleave the check and the
     * send; it scans the files field and stops at the first entry that is not visible. For visible
     * flags true, false, true, the result is false and no dealall extra is added.
     */
    public final synchronized void broadcastFilterResult(Intent intent) {
        boolean allHandled = true;
        for (int i = 0; i < files.size(); i++) {
            if (!files.get(i).visible) {
                allHandled = false;
                break;
            } else {
                continue;
            }
        }
        if (allHandled) {
            intent.putExtra("dealall", true);
            app.setDealall(true);
        }
        LocalBroadcastManager.getInstance(FilterImagesService.this).sendBroadcast(intent);
    }
}
