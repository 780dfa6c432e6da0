/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric, the
 * host here, does not have. It keeps the MediaStore columns that the app reads in SQLite, for
 * images, audio and video on the external and internal volumes, and answers queries on
 * content://media/<volume>/<images|audio|video>/media[/<id>] as MediaStore does. Like the
 * device's media scanner it fills itself from the files under
 * Environment.getExternalStorageDirectory() (names, folders as buckets and albums, EXIF
 * orientation); insert() adds or completes a row with what a file alone can't tell here, such
 * as a duration. Register it with Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, media_type TEXT,"
                + " _data TEXT UNIQUE, _display_name TEXT, bucket_id TEXT, bucket_display_name TEXT,"
                + " album_id TEXT, album TEXT, orientation INTEGER, duration INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan(Environment.getExternalStorageDirectory());
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, args);
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        return db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    /** Adds a row for the file in values' _data, or completes the row it has already. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        scan(Environment.getExternalStorageDirectory());
        String path = values.getAsString("_data");
        if (db.update("files", values, "_data=?", new String[]{path}) == 0) {
            ContentValues row = describe(new File(path), uri.getPathSegments().get(0), uri.getPathSegments().get(1));
            row.putAll(values);
            db.insert("files", null, row);
        }
        try (Cursor cursor = db.query("files", new String[]{"_id"}, "_data=?", new String[]{path}, null, null, null)) {
            cursor.moveToFirst();
            return ContentUris.withAppendedId(uri, cursor.getLong(0));
        }
    }

    /** The app neither changes nor removes media. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The rows a MediaStore URI names, then the caller's own selection; values go to args. */
    private static String where(Uri uri, String selection, List<String> args) {
        List<String> segments = uri.getPathSegments();
        String where = "volume=? AND media_type=?";
        args.add(segments.get(0));
        args.add(segments.get(1));
        if (segments.size() > 3) {
            where += " AND _id=?";
            args.add(segments.get(3));
        }
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    /** Adds the media files under folder that are not known yet, as the media scanner does. */
    private void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isHidden())
                continue;
            if (file.isDirectory()) {
                scan(file);
                continue;
            }
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            String type = mime == null ? null : mime.startsWith("image/") ? "images"
                    : mime.startsWith("audio/") ? "audio" : mime.startsWith("video/") ? "video" : null;
            if (type != null)
                db.insertWithOnConflict("files", null, describe(file, "external", type), SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /** What the file itself tells: its name, its folder as bucket and album, a photo's rotation. */
    private static ContentValues describe(File file, String volume, String type) {
        ContentValues row = new ContentValues();
        String folder = file.getParent() == null ? "" : file.getParent();
        String bucketId = String.valueOf(folder.toLowerCase().hashCode());
        row.put("volume", volume);
        row.put("media_type", type);
        row.put("_data", file.getPath());
        row.put("_display_name", file.getName());
        row.put("bucket_id", bucketId);
        row.put("bucket_display_name", new File(folder).getName());
        row.put("album_id", bucketId);
        row.put("album", new File(folder).getName());
        if (type.equals("images")) {
            try {
                int orientation = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                row.put("orientation", orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
            } catch (Exception e) {
                row.put("orientation", 0);
            }
        }
        return row;
    }
}
