/*
 * Loads the gallery index, reloading every time when force is set and otherwise only when no
 * bucket exists yet, then gives allImages and the sorted bucket names to the listener.
 */
package scan.process;

import app.pdf2.SelectionHolder;

public class ReloadTask implements Runnable {

    public final GalleryRepository gallery;
    public final boolean force;

    public ReloadTask(GalleryRepository galleryRepository, boolean force) {
        this.gallery=galleryRepository;
        this.force=force;
    }

    @Override
    public void run() {

        if(force){
            gallery.reload();
        }
        else {
            if (gallery.buckets.size() < 1)
                gallery.reload();
        }

        SelectionHolder.SelectionListener listener = gallery.listener;
        if (listener != null) {
            listener.onMediaLoaded(gallery.allImages, gallery.bucketNames);
        }

    }
}
