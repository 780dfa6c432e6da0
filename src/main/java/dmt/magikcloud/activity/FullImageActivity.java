/*
 * Shows one MediaStore image full screen. The intent supplies its id, whether it lives on the card
 * or the internal volume, and a rotation in degrees. The id is resolved to a file path through the
 * DATA column, and the file is decoded down-sampled toward screen size, rotated, and shown. Any
 * failure along the way leaves the image view empty.
 */
package dmt.magikcloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import dmt.magikcloud.R;
import dmt.magikcloud.util.DeviceManager;
import dmt.magikcloud.util.ImageUtil;
import dmt.magikcloud.util.MediaManager;

public class FullImageActivity extends Activity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_image);

        Intent intent = getIntent();
        String id = intent.getExtras().getString("id");
        String source = intent.getExtras().getString("source");
        int orientation = intent.getExtras().getInt("orientation", 0);

        Cursor cursor = null;
        Bitmap rotateBitmap = null;
        String data = new String();

        try {
            // Any source other than MediaManager.MEDIA_CARD queries the internal volume.
            if (source.equals(MediaManager.MEDIA_CARD)) {
                cursor = MediaStore.Images.Media.query(getContentResolver(), Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null);

                // Only the first matching row is read. An unmatched id leaves no usable path, so
                // decoding fails, the failure is caught, and the view stays blank.
                if (cursor.moveToFirst()) {
                    data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
            } else {
                cursor = MediaStore.Images.Media.query(getContentResolver(), Uri.withAppendedPath(MediaStore.Images.Media.INTERNAL_CONTENT_URI, id), null);

                if (cursor.moveToFirst()) {
                    data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(data, options);
            // The sample size targets the screen width and height from DeviceManager, so the
            // decoded bitmap is not much larger than the display.
            options.inSampleSize = ImageUtil.CalculateInSampleSize(options, DeviceManager.getScreenWidth(this), DeviceManager.getScreenHeight(this));
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(data, options);
            Matrix matrix = new Matrix();
            // Orientation is taken as degrees exactly as passed; 90 turns the image clockwise, and
            // the default 0 leaves it unchanged.
            matrix.postRotate(orientation);
            rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed whether or not decoding succeeded.
            if (cursor != null)
                cursor.close();
        }

        ImageView imageView = (ImageView) findViewById(R.id.full_image_view);
        if (rotateBitmap != null)
            imageView.setImageBitmap(rotateBitmap);
    }
}
