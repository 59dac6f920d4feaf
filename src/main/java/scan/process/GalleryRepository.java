/*
 * Builds an in-memory index of the device's images from MediaStore, newest-modified first:
 * allImages holds every accepted row, buckets maps each bucket name to its images, and bucketNames
 * lists the keys largest first. reload clears all three and rebuilds them under the object's lock;
 * ReloadTask and AlbumListTask call it when buckets is empty (ReloadTask also on demand) and then
 * read these fields, and listener supplies the title of the combined bucket.
 */
package scan.process;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.MediaStoreData;
import app.pdf2.SelectionHolder;

public class GalleryRepository {
    public final List<MediaStoreData> allImages = new ArrayList();
    public List<MediaStoreData> pendingImages = new ArrayList();
    public final Map<String, List<MediaStoreData>> buckets = new HashMap();
    public ArrayList<String> bucketNames = new ArrayList();
    public SelectionHolder.SelectionListener listener;

    public GalleryRepository(Context context) {
        this.context = context;
    }

    /**
     * Clearing first matters because queryImages only appends; without it a second load would
     * duplicate every image.
     */
    public  synchronized void reload() {
        bucketNames.clear();
        buckets.clear();
        allImages.clear();
        queryImages(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection);
    }

    /**
     * queryImages reads columns by index 0 to 4, so this order must match.
     */
    public static final String[] projection = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATA};
    public static GalleryRepository instance;
    public final Context context;

    public final void queryImages(Uri path, String[] projection) {
        ContentResolver cr=null;
        Cursor cursor=null;

        cr = context.getContentResolver();
        // Rows come sorted by date_modified descending, and a null cursor leaves the cleared
        // collections empty.
        cursor = cr.query(path, projection, null, null, "date_modified DESC");
        if (cursor == null) {
            return;
        }

        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                // Each item's uri is the queried collection uri with the row id appended as its
                // last path segment.
                Uri uri = Uri.withAppendedPath(path, Long.toString(id));

                // skip entries whose uri is empty or blank
                String uristring=uri.toString();
                // empty stays true only when every character is a space, tab, carriage return or
                // newline.
                boolean empty=false;
                if(uristring==null|| "".equals(uristring)){
                    empty=true;
                }else{
                    empty=true;
                    for (int i = 0; i < uristring.length(); i++) {
                        char ch = uristring.charAt(i);
                        if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
                            empty=false;
                            break;
                        }
                    }
                }

                if(empty) continue;

                // A null bucket name becomes a null key, which HashMap accepts.
                String bucket = cursor.getString(1);
                int orientation = cursor.getInt(2);

                MediaStoreData image = new MediaStoreData();
                image.dateModified= cursor.getLong(4);
                image.rowId= id;
                image.uri= uri;
                image.dateTaken=cursor.getLong(3);
                image.orientation = orientation;

                allImages.add(image);

                if (buckets.containsKey(bucket)) {
                    buckets.get(bucket).add(image);
                } else {
                    List bucketImages = new ArrayList();
                    bucketImages.add(image);
                    buckets.put(bucket, bucketImages);
                }
            }
            // The combined bucket is added only when there are at least two real buckets; it holds
            // the allImages list itself, not a copy.
            if (allImages.size() != 0 && buckets.size() != 1) {
                String bucketAllName = listener.getPageTitle();
                buckets.put(bucketAllName, allImages);
            }

            for (Map.Entry<String, List<MediaStoreData>> entry : buckets.entrySet()) {
                String bucketName = entry.getKey();
                bucketNames.add(bucketName);
            }


            // largest buckets first
            Collections.sort(bucketNames, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    // Sorting is by list size descending: buckets of 10, 5 and 2 plus the combined
                    // 17 give names in the order combined, 10, 5, 2.
                    Integer val1 = buckets.get(a).size();
                    Integer val2 = buckets.get(b).size();
                    return val2.compareTo(val1);
                }
            });

        } finally {

            // The finally closes the cursor also when a column read or the listener call throws.
            cursor.close();
        }
    }

}
