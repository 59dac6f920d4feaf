package app.pdf2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.model.MediaStoreData;
import scan.process.AlbumListTask;
import scan.process.GalleryRepository;
import scan.process.ReloadTask;

/**
 * Gallery loader of the image picker screens. selection is the one GalleryRepository of the
 * process (GalleryRepository.instance), so the picker and the full-screen gallery it opens see the
 * same buckets and the same selected list (pendingImages). Loading runs on a worker thread and
 * reports to this holder's listener.
 */
public class SelectionHolder {
    public final GalleryRepository selection;
    public final SelectionListener listener;
    /**
     * Set by setMultiSelect; false until it is first called.
     */
    public boolean multiSelect;

    public SelectionHolder(Context context, SelectionListener listener) {
        // Locked on the class so two holders made at once still create only one repository. The
        // application context means the process-wide object holds no screen.
        synchronized (GalleryRepository.class) {
            if (GalleryRepository.instance == null) {
                GalleryRepository.instance = new GalleryRepository(context.getApplicationContext());
            }
        }
        this.selection = GalleryRepository.instance;
        this.listener = listener;
    }

    /**
     * Multi-select is the picker, which reads the gallery afresh; single select is the gallery
     * opened from it, which keeps the picker's buckets so positions stay the same. Starts loading.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        post(new ReloadTask(selection, multiSelect));
    }

    /** Reports the images of bucket bucketName through setItems. */
    public void selectByName(String bucketName) {
        post(new AlbumListTask(selection, bucketName));
    }

    public final void post(final Runnable task) {
        // Started from the main thread's queue, so a screen that starts loading in its setup has
        // finished that setup (its selected bucket read) before the results come back.
        new Handler(Looper.getMainLooper()).post(() -> new Thread(new Runnable() {
            @Override
            public void run() {
                // The repository is shared: its listener is this holder's only while the task runs.
                synchronized (selection) {
                    selection.listener = listener;
                    task.run();
                }
            }
        }).start());
    }

    /**
     * The screen that shows the gallery. The calls come from a worker thread.
     */
    public interface SelectionListener {
        /** All images (newest first) and the bucket names, largest first. */
        void onMediaLoaded(List<MediaStoreData> medias, ArrayList<String> bucketNames);

        /** The images of the bucket asked for with selectByName. */
        void setItems(List<MediaStoreData> items);

        /** Name of the bucket that holds all images. */
        String getPageTitle();
    }
}
