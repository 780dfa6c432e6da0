package dmt.magikcloud.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads the photos, music and videos that Android's MediaStore holds on the memory card (the
 * external volume, source "MEDIA CARD") and in the phone (the internal volume, source "PHONE").
 * The lists travel as intent extras, so every row is an Object[] of Serializable values:
 * photo album {name, count text, photo id text, bucket id, source, rotation Integer};
 * audio album {album id, name, count text, source}; video album {bucket id, name, count text,
 * source}; photo {id text, name, path, source, rotation Integer}; audio and video file
 * {id text, name, path, source, duration in ms as text}.
 */
public class MediaManager {
	public static final String MEDIA_CARD = "MEDIA CARD";
	public static final String PHONE = "PHONE";

	private static final String[] SOURCES = {MEDIA_CARD, PHONE};
	private static final int THUMBNAIL_SIZE = 96;

	private static Uri getUri(String source, Uri external, Uri internal) {
		return MEDIA_CARD.equals(source) ? external : internal;
	}

	private static Uri getImagesUri(String source) {
		return getUri(source, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
	}

	private static Uri getAudioUri(String source) {
		return getUri(source, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
	}

	private static Uri getVideoUri(String source) {
		return getUri(source, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.INTERNAL_CONTENT_URI);
	}

	/**
	 * Groups the media of both volumes by the first projected column (MediaStore takes no GROUP
	 * BY), in the order the groups are first met. Each group is {key, name, count Integer,
	 * source, first id text, first rotation Integer}; the rotation is read only when the
	 * projection has a fourth column.
	 */
	private static ArrayList<Object[]> getAlbums(Context context, Uri external, Uri internal, String[] projection) {
		ArrayList<Object[]> albums = new ArrayList<Object[]>();
		for (String source : SOURCES) {
			Cursor cursor = context.getContentResolver().query(getUri(source, external, internal), projection, null, null,
					MediaStore.MediaColumns._ID);
			if (cursor == null)
				continue;

			LinkedHashMap<String, Object[]> groups = new LinkedHashMap<String, Object[]>();
			try {
				while (cursor.moveToNext()) {
					Object[] album = groups.get(cursor.getString(0));
					if (album == null) {
						album = new Object[]{cursor.getString(0), cursor.getString(1), 0, source, cursor.getString(2),
								projection.length > 3 ? cursor.getInt(3) : 0};
						groups.put(cursor.getString(0), album);
					}
					album[2] = (Integer) album[2] + 1;
				}
			} finally {
				cursor.close();
			}
			albums.addAll(groups.values());
		}
		return albums;
	}

	private static String getCountText(Object count) {
		return "Total files: " + count;
	}

	public static ArrayList getAllPhotoAlbum(Context context) {
		ArrayList photoAlbums = new ArrayList();
		for (Object[] album : getAlbums(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media.INTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns.BUCKET_ID,
				MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.ORIENTATION}))
			photoAlbums.add(new Object[]{album[1], getCountText(album[2]), album[4], album[0], album[3], album[5]});
		return photoAlbums;
	}

	/** Audio and video albums: {key, name, count text, source}. */
	private static ArrayList getFileAlbums(Context context, Uri external, Uri internal, String keyColumn, String nameColumn) {
		ArrayList fileAlbums = new ArrayList();
		for (Object[] album : getAlbums(context, external, internal, new String[]{keyColumn, nameColumn, MediaStore.MediaColumns._ID}))
			fileAlbums.add(new Object[]{album[0], album[1], getCountText(album[2]), album[3]});
		return fileAlbums;
	}

	public static ArrayList getAllAudioAlbum(Context context) {
		return getFileAlbums(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
				MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.Audio.AudioColumns.ALBUM);
	}

	public static ArrayList getAllVideoAlbum(Context context) {
		return getFileAlbums(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.INTERNAL_CONTENT_URI,
				MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME);
	}

	/**
	 * The media of one album: rows {id text, name, path, source, last}, where last is the
	 * rotation Integer for photos and the duration text for audio and video.
	 */
	private static ArrayList getFiles(Context context, Uri uri, String keyColumn, String key, String source, String lastColumn) {
		ArrayList files = new ArrayList();
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns._ID,
				MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, lastColumn},
				keyColumn + "=?", new String[]{key}, MediaStore.MediaColumns._ID);
		if (cursor == null)
			return files;

		try {
			while (cursor.moveToNext()) {
				Object last = lastColumn.equals(MediaStore.Images.ImageColumns.ORIENTATION)
						? (Object) cursor.getInt(3) : String.valueOf(cursor.getLong(3));
				files.add(new Object[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), source, last});
			}
		} finally {
			cursor.close();
		}
		return files;
	}

	public static ArrayList getPhoto(Context context, String source, String bucketId) {
		return getFiles(context, getImagesUri(source), MediaStore.Images.ImageColumns.BUCKET_ID, bucketId, source,
				MediaStore.Images.ImageColumns.ORIENTATION);
	}

	public static ArrayList getAudioFiles(Context context, String source, String albumId) {
		return getFiles(context, getAudioUri(source), MediaStore.Audio.AudioColumns.ALBUM_ID, albumId, source,
				MediaStore.Audio.AudioColumns.DURATION);
	}

	public static ArrayList getVideoFiles(Context context, String source, String bucketId) {
		return getFiles(context, getVideoUri(source), MediaStore.Video.VideoColumns.BUCKET_ID, bucketId, source,
				MediaStore.Video.VideoColumns.DURATION);
	}

	/**
	 * A small bitmap of the photo with this MediaStore id, looked up on the memory card and then
	 * in the phone; null when neither holds it.
	 */
	public static Bitmap getThumbnailPhotoByID(Context context, long id) {
		for (String source : SOURCES) {
			Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(getImagesUri(source), id),
					new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor == null)
				continue;

			String path = null;
			try {
				if (cursor.moveToFirst())
					path = cursor.getString(0);
			} finally {
				cursor.close();
			}

			if (path != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				options.inSampleSize = ImageUtil.CalculateInSampleSize(options, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
				options.inJustDecodeBounds = false;
				return BitmapFactory.decodeFile(path, options);
			}
		}
		return null;
	}
}
