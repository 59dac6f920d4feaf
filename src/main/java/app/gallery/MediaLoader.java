/*
 * Loads the device's external images from the media store on a background thread into a list of
 * MediaStoreData, newest date taken first. Starting the loader forces a load and registers one
 * content observer on the image and video collections; a change there triggers a new load, and
 * abandoning or resetting unregisters it. The observing flag keeps registration and unregistration
 * paired, so repeated starts do not register twice. Results reach listeners only while the loader
 * is started and not reset.
 */
package app.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import app.model.MediaStoreData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaLoader extends AsyncTaskLoader {
    /**
     * Columns requested by the query; loadInBackground looks each one up again by name.
     */
    public final static String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.ORIENTATION
    };

    public final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    public boolean observing = false;

    public MediaLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Object data) {
        // A result that finishes after a reset, or while the loader is stopped, is dropped rather
        // than delivered.
        if (!isReset()) {
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    @Override
    public void onAbandon() {
        // Stop monitoring the underlying data source
        if (observing) {
            observing = false;
            getContext().getContentResolver().unregisterContentObserver(observer);
        }
    }

    @Override
    public void onReset() {
        // Ensure the loader is stopped
        onStopLoading();
        if (observing) {
            observing = false;
            getContext().getContentResolver().unregisterContentObserver(observer);
        }
    }

    @Override
    public void onStartLoading() {
        // Clears any pending change flag, since the forced load below already picks up the change.
        takeContentChanged();
        forceLoad();

        // Begin monitoring the underlying data source
        final ContentResolver contentResolver = getContext().getContentResolver();
        if (!observing) {
            // A change in either collection triggers a reload, although only images are queried.
            contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, observer);
            contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, observer);
            observing = true;
        }
    }

    @Override
    public void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public Object loadInBackground() {
        final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Log.v("mtest", "tt1");
        final List<MediaStoreData> mediaList = new ArrayList<>();

        final ContentResolver contentResolver = getContext().getContentResolver();

        final Cursor cursor = contentResolver.query(contentUri, PROJECTION, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        Log.v("mtest", "tt2");
        if (cursor != null) {
            try {
                // A missing required column throws IllegalArgumentException; the MIME type lookup
                // returns -1 instead.
                final int rowIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                final int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
                final int dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
                final int mimeTypeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                final int orientationColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);

                while (cursor.moveToNext()) {
                    final long rowId = cursor.getLong(rowIdColumn);
                    final long dateTaken = cursor.getLong(dateColumn);
                    final String mimeType = cursor.getString(mimeTypeColumn);
                    final long dateModified = cursor.getLong(dateModifiedColumn);
                    final int orientation = cursor.getInt(orientationColumn);

                    final MediaStoreData mediaItem = new MediaStoreData();
                    mediaItem.dateModified = dateModified;
                    mediaItem.rowId = rowId;

                    // Content URI of one row: the collection URI with the row id appended, so
                    // rowId 42 ends in /42.
                    mediaItem.uri = Uri.withAppendedPath(contentUri, Long.toString(rowId));
                    mediaItem.dateTaken = dateTaken;
                    mediaItem.orientation = orientation;
                    mediaList.add(mediaItem);
                }
            } finally {
                // Closed in finally so a throwing column lookup does not leak the cursor.
                cursor.close();
            }
            Log.v("mtest", "tt3");
        }
        // A null cursor leaves the list empty, so an empty list is returned; otherwise the sort
        // keeps the newest-first order the query asked for.
        Collections.sort(mediaList, new DateTakenComparator(this));
        return mediaList;
    }
}
