/*
 * Lists the image files under the device's pictures folder as media store rows, rebuilding an
 * in-memory SQLite table at each query and mapping each file's path to a stable _id so an item Uri
 * leads back to its file.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the device's media store: the host's MediaProvider (authority "media",
 * MediaStore.AUTHORITY), which Robolectric does not serve. It lists the image files of the
 * device's pictures folder (Environment.getExternalStoragePublicDirectory(DIRECTORY_PICTURES)),
 * each folder holding images being a bucket (album) named after the folder, as
 * content://media/VOLUME/images/media[/ID]. The rows are read afresh from the folder at each
 * query into an in-memory SQLite table, so the projection, the selection with its arguments and
 * the sort order that the caller passes are applied as the host applies them; a file keeps its
 * _id while it exists. The content of an image's Uri is the file itself. insert makes a new file
 * in the pictures folder (DISPLAY_NAME, RELATIVE_PATH) whose content the caller then writes.
 * Other media (video, audio, thumbnails) are not listed: their queries answer null.
 *
 * Register it as the host has it:
 * Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).
 */
public class MediaProvider extends ContentProvider {
    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final String TABLE = "images";

    private static final Map<String, String> EXTENSIONS = new HashMap<>();

    static {
        EXTENSIONS.put("image/jpeg", "jpg");
        EXTENSIONS.put("image/png", "png");
        EXTENSIONS.put("image/webp", "webp");
        EXTENSIONS.put("image/gif", "gif");
        EXTENSIONS.put("image/bmp", "bmp");
        EXTENSIONS.put("image/heic", "heic");
    }

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final Map<String, Long> ids = new HashMap<>();
    private long nextId = 1;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        matcher.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE_ID);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, _size INTEGER, width INTEGER, height INTEGER,"
                + " orientation INTEGER, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " bucket_id INTEGER, bucket_display_name TEXT, relative_path TEXT, media_type INTEGER,"
                + " volume_name TEXT, is_pending INTEGER)");
        return true;
    }

    /** The device's pictures folder, the root of every bucket. */
    public static File picturesDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        int match = matcher.match(uri);
        // Only image Uris match; any other Uri gives null here, while the platform's media store
        // also serves video, audio and other tables.
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }
        rescan();
        if (match == IMAGE_ID) {
            selection = "_id = " + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
        }
        Cursor cursor = db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // fills the cursor's window now, before a later scan changes the table
        cursor.getCount();
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        if (matcher.match(uri) == IMAGES) {
            return "vnd.android.cursor.dir/image";
        }
        File file = fileOf(uri);
        return file == null ? null : mimeType(file);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (matcher.match(uri) != IMAGES || values == null) {
            return null;
        }
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null) {
            name = System.currentTimeMillis() + ".jpg";
        } else if (mimeType(new File(name)) == null) {
            String type = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
            String ext = type == null ? null : EXTENSIONS.get(type);
            name = name + "." + (ext == null ? "jpg" : ext);
        }
        File dir = picturesDir();
        String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (relative != null && relative.startsWith(Environment.DIRECTORY_PICTURES)) {
            dir = new File(dir.getParentFile(), relative);
        }
        dir.mkdirs();
        File file = new File(dir, name);
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String ext = name.substring(base.length());
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + " (" + i + ")" + ext);
        }
        try {
            if (!file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(uri, idOf(file));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // The selection and its arguments are ignored and only an item Uri deletes anything,
        // whereas the platform's provider deletes every row that a selection on the collection Uri
        // matches.
        File file = fileOf(uri);
        if (file != null && file.delete()) {
            ids.remove(file.getPath());
            return 1;
        }
        return 0;
    }

    /**
     * Nothing is ever updated and 0 is returned, whereas the platform's provider writes the given
     * values, such as IS_PENDING, into matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri);
        if (file == null) {
            throw new FileNotFoundException("No item at " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private synchronized File fileOf(Uri uri) {
        if (matcher.match(uri) != IMAGE_ID) {
            return null;
        }
        long id = ContentUris.parseId(uri);
        if (!ids.containsValue(id)) {
            rescan();
        }
        for (Map.Entry<String, Long> entry : ids.entrySet()) {
            if (entry.getValue() == id && new File(entry.getKey()).exists()) {
                return new File(entry.getKey());
            }
        }
        return null;
    }

    private long idOf(File file) {
        Long id = ids.get(file.getPath());
        if (id == null) {
            id = nextId++;
            ids.put(file.getPath(), id);
        }
        return id;
    }

    /** Reads the pictures folder and its subfolders into the table. */
    private void rescan() {
        db.beginTransaction();
        try {
            db.delete(TABLE, null, null);
            File root = picturesDir();
            if (root != null) {
                scan(root, root.getParentFile());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void scan(File dir, File storage) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file, storage);
                continue;
            }
            String type = mimeType(file);
            if (type == null || !type.startsWith("image/") || file.length() == 0) {
                continue;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeStream(in, null, bounds);
            } catch (IOException e) {
                continue;
            }
            int orientation = 0;
            long taken = file.lastModified();
            try {
                ExifInterface exif = new ExifInterface(file.getPath());
                orientation = exif.getRotationDegrees();
                String original = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                if (original != null) {
                    taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(original).getTime();
                }
            } catch (IOException | ParseException e) {
                // no EXIF data: no rotation, taken when last modified
            }
            String name = file.getName();
            File parent = file.getParentFile();
            ContentValues row = new ContentValues();
            row.put("_id", idOf(file));
            row.put("_data", file.getPath());
            row.put("_display_name", name);
            row.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            row.put("mime_type", type);
            row.put("_size", file.length());
            row.put("width", bounds.outWidth);
            row.put("height", bounds.outHeight);
            row.put("orientation", orientation);
            row.put("datetaken", taken);
            row.put("date_added", file.lastModified() / 1000);
            row.put("date_modified", file.lastModified() / 1000);
            // as the host makes them: the folder's lower-cased path hashed, and its name
            row.put("bucket_id", parent.getPath().toLowerCase(Locale.ROOT).hashCode());
            row.put("bucket_display_name", parent.getName());
            row.put("relative_path", parent.getPath().substring(storage.getPath().length() + 1) + "/");
            row.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            row.put("volume_name", MediaStore.VOLUME_EXTERNAL_PRIMARY);
            row.put("is_pending", 0);
            db.insert(TABLE, null, row);
        }
    }

    /** The image types the host lists, by file extension. */
    private static String mimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> entry : EXTENSIONS.entrySet()) {
            if (entry.getValue().equals(ext) || (ext.equals("jpeg") && entry.getValue().equals("jpg"))) {
                return entry.getKey();
            }
        }
        return null;
    }
}
