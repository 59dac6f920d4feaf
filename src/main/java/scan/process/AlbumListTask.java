/*
 * Looks up one bucket's images, loading the gallery first if no bucket exists yet, and hands them
 * to the gallery's listener.
 */
package scan.process;

import java.util.ArrayList;
import java.util.List;

import app.model.MediaStoreData;
import app.pdf2.SelectionHolder;

public class AlbumListTask implements Runnable {
    public final GalleryRepository gallery;
    public final String bucketName;

    public AlbumListTask(GalleryRepository galleryRepository, String bucketName) {
        this.gallery=galleryRepository;
        this.bucketName=bucketName;
    }

    @Override
    public void run() {


        List<MediaStoreData> list;

        if(gallery.buckets.size()<=0) {
            gallery.reload();
        }

        list=gallery.buckets.get(bucketName);
        // An unknown bucket name yields an empty list, so the listener never receives null.
        if(list==null){
            list= new ArrayList<>();
        }


        SelectionHolder.SelectionListener listener = gallery.listener;
        if (listener != null) {
            listener.setItems(list);
        }

    }
}
