/*
 * Lets the user browse the readable, non-hidden entries of external storage, tap a file to pass it
 * on for upload, or long-press a file to open it in another app. getDir rebuilds two parallel
 * lists together. fileVec holds a display name and a kind code for each row, and path holds the
 * matching absolute path, so one list position indexes both. A tap on a directory calls getDir
 * again, and a tap on a file hands that file to Handler.showServerList in upload mode. Home or
 * Back return to root, or close the screen when already there. FileListAdapter draws each row and
 * loads image thumbnails off the UI thread.
 */
package dmt.magikcloud.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUriExposedException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import dmt.magikcloud.R;
import dmt.magikcloud.engine.Handler;
import dmt.magikcloud.util.ImageUtil;
import dmt.magikcloud.util.MIMETypeAssociations;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Implements both item listeners itself, and onCreate registers them on the list view.
 */
public class FileExplorerActivity extends Activity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    /**
     * Absolute paths in the same order as the rows in fileVec. Every getDir call rebuilds it, and
     * both click handlers read it by list position.
     */
    private List<String> path = null;
    private TextView myPath;
    private String root;
    /**
     * Each element is an Object[] of {display name, kind code as a String}. Directory names end in
     * "/".
     */
    private Vector fileVec;
    private LayoutInflater layoutInflater;
    /**
     * Directory currently shown. Home and Back compare it against root, and thumbnail threads read
     * it to build image paths.
     */
    private String dirPath;
    private ListView listView;
    /**
     * Kind codes are stored as strings in fileVec rows and parsed back in getView to choose an
     * icon.
     */
    private static final int ROOT = 0;
    private static final int UP = 1;
    private static final int DIRECTORY = 2;
    private static final int FILE = 3;
    /**
     * Reused list holding the single file chosen by a tap. It is cleared before each upload
     * request.
     */
    private ArrayList selectedFiles;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_explorer_list_layout);
        listView = (ListView) findViewById(R.id.file_list);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        // fileVec and myPath must be set before getDir(root) below, which fills the one and writes
        // to the other.
        fileVec = new Vector();
        myPath = (TextView) findViewById(R.id.path);
        selectedFiles = new ArrayList();
        // Root is the external storage directory. It is the start point, the target of Home and
        // Back, and the first row in every subdirectory.
        root = Environment.getExternalStorageDirectory().getPath();
        getDir(root);

        layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View divider = layoutInflater.inflate(R.layout.divider, null);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(this);
        label.setTextColor(Color.WHITE);
        label.setText("My File");
        label.setTextColor(0xFFC4C3C4);
        ll.addView(divider);
        ll.addView(label);

        ActionBar action = getActionBar();
        action.setDisplayShowCustomEnabled(true);
        action.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        action.setDisplayShowTitleEnabled(true);
        action.setTitle("Back");
        action.setCustomView(ll);
    }

    /**
     * Home jumps straight to root from any depth rather than one level up, and closes the activity
     * when already at root.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (dirPath.equals(root))
                    finish();
                else
                    getDir(root);
                break;

            default:
                result = false;
        }
        return result;
    }

    /**
     * Back follows the same rule as Home: it jumps to root, or finishes when already there.
     */
    public void onBackPressed() {
        if (dirPath.equals(root))
            finish();
        else
            getDir(root);
    }

    /**
     * Points the screen at dirPath and rebuilds both row lists. Outside root, two navigation rows
     * come first: position 0 returns to root and position 1 goes to the parent. For example, in
     * root/DCIM/Camera they lead to root and to root/DCIM. Entries follow in listFiles order. A
     * null listing adds no entries, leaving only the navigation rows.
     */
    private void getDir(String dirPath) {
        this.dirPath = dirPath;
        myPath.setText(" Location : " + dirPath);
        path = new ArrayList();

        File f = new File(dirPath);
        File[] files = f.listFiles();
        fileVec.removeAllElements();

        if (!dirPath.equals(root)) {
            fileVec.add(new Object[]{root, String.valueOf(ROOT)});
            fileVec.add(new Object[]{"../", String.valueOf(UP)});
            path.add(root);
            // getParent gives the parent path as a string, which onItemClick opens as a directory.
            path.add(f.getParent());
        }

        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];

            // The same filter guards both lists, so their positions stay aligned.
            if (!file.isHidden() && file.canRead()) {
                path.add(file.getPath());
                if (file.isDirectory()) {
                    fileVec.add(new Object[]{file.getName() + "/", String.valueOf(DIRECTORY)});
                } else {
                    fileVec.add(new Object[]{file.getName(), String.valueOf(FILE)});
                }
            }
        }

        // A new adapter is set on each call, so the list redraws from the freshly filled fileVec.
        listView.setAdapter(new FileListAdapter(this));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        File file = new File(path.get(position));

        if (file.isFile()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The MIME type is guessed from the file extension, and an unknown extension gives a
            // null type.
            intent.setDataAndType(Uri.fromFile(file), URLConnection.guessContentTypeFromName(file.getName()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException | FileUriExposedException e) {
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_launcher).setTitle(
                                "[" + file.getName() + "] can't be opened!")
                        .setPositiveButton("OK", null).show();
            }
        }
        return true;
    }

    /**
     * Directories, including the root and parent rows, are opened with getDir. Anything else is
     * treated as a single file to upload.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = new File(path.get(position));

        if (file.isDirectory()) {
            // The root and parent rows were never filtered for readability, so this check covers
            // them.
            if (file.canRead())
                getDir(path.get(position));
            else {
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_launcher).setTitle(
                                "[" + file.getName() + "] folder can't be read!")
                        .setPositiveButton("OK", null).show();
            }
        } else {
            selectedFiles.clear();
            // Each entry is {an empty string, file name, full path}, passed with Handler.UPLOAD.
            selectedFiles.add(new Object[]{"", file.getName(), path.get(position)});
            Handler.showServerList(this, "", selectedFiles, "", Handler.UPLOAD);
        }

    }

    /**
     * Reads the outer fileVec directly without copying it, so it always reflects what getDir last
     * wrote.
     */
    public class FileListAdapter extends BaseAdapter {

        private Activity activity;
        private LayoutInflater inflater;

        public FileListAdapter(Activity activity) {
            super();
            this.activity = activity;
            inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return fileVec.size();
        }

        public Object getItem(int position) {
            return fileVec.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, so each row owns its ImageView and a late
            // thumbnail lands only on the row that requested it.
            View vi = inflater.inflate(R.layout.file_explorer_list_row, null);

            //Even&Odd
            if (position % 2 == 0) {
                vi.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_row_selector1));
            } else {
                vi.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_row_selector2));
            }

            Object[] prop = (Object[]) fileVec.get(position);

            String fileName = (String) prop[0];
            // Directory names carry a trailing "/" in fileVec, which is removed for display. For
            // example, "Music/" shows as "Music" and "../" shows as "..".
            if (fileName.endsWith("/")) {
                fileName = fileName.substring(0, fileName.length() - 1);
            }

            TextView name = (TextView) vi.findViewById(R.id.name);
            name.setText(fileName);

            final ImageView img = (ImageView) vi.findViewById(R.id.list_image);
            switch (Integer.parseInt((String) prop[1])) {
                case ROOT:
                    img.setImageResource(R.drawable.home);
                    break;

                case UP:
                    img.setImageResource(R.drawable.up);
                    break;

                case DIRECTORY:
                    img.setImageResource(R.drawable.folder);
                    break;

                case FILE:
                    // The file icon is chosen by MIMETypeAssociations.getMediaType on the name.
                    // Unmatched types fall through to the generic file icon.
                    switch (MIMETypeAssociations.getMediaType(fileName)) {
                        case MIMETypeAssociations.MEDIA_TYPE_AUDIO:
                            img.setImageResource(R.drawable.music_file);
                            break;

                        case MIMETypeAssociations.MEDIA_TYPE_VIDEO:
                            img.setImageResource(R.drawable.video_file);
                            break;

                        case MIMETypeAssociations.MEDIA_TYPE_IMAGE: // show a placeholder, then load a thumbnail in the background
                            img.setImageResource(R.drawable.photo_file);
                            // Each image row starts its own thread, which waits 200 ms before
                            // decoding. The image path is rebuilt from dirPath and the displayed
                            // name, which for files equals the real name.
                            new Thread(
                                    new Runnable() {
                                        public void run() {
                                            try {
                                                Thread.sleep(200);
                                                Bitmap rotateBitmap = null;
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                options.inJustDecodeBounds = true;
                                                // A bounds-only decode returns no bitmap. It only
                                                // fills the width and height in options, which
                                                // CalculateInSampleSize uses to pick a down-sampling
                                                // factor for a 125x125 target.
                                                Bitmap bitmap = BitmapFactory.decodeFile(dirPath + "/" + name.getText(), options);
                                                options.inSampleSize = ImageUtil.CalculateInSampleSize(options, 125, 125);
                                                options.inJustDecodeBounds = false;
                                                bitmap = BitmapFactory.decodeFile(dirPath + "/" + name.getText(), options);
                                                ExifInterface ei = new ExifInterface(dirPath + "/" + name.getText());
                                                // A missing orientation tag defaults to
                                                // ORIENTATION_NORMAL.
                                                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                                // Map the EXIF orientation to a rotation angle
                                                int angle = 0;
                                                // Only the three pure rotations change the angle.
                                                // For example, ORIENTATION_ROTATE_90 gives 90,
                                                // turning the bitmap clockwise. Mirrored or unknown
                                                // values keep 0.
                                                switch (orientation) {
                                                    case ExifInterface.ORIENTATION_NORMAL:
                                                        angle = 0;
                                                        break;

                                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                                        angle = 90;
                                                        break;

                                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                                        angle = 180;
                                                        break;

                                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                                        angle = 270;
                                                        break;
                                                }
                                                Matrix matrix = new Matrix();
                                                matrix.postRotate(angle);
                                                // Filtering smooths the rotated pixels. If the
                                                // decode fails, bitmap is null, the resulting
                                                // exception is caught below, and the placeholder
                                                // icon stays.
                                                rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                                                if (rotateBitmap != null) {
                                                    final Bitmap bmp = rotateBitmap;
                                                    // ImageView may only be changed on the UI thread, so
                                                    // the finished bitmap is posted back.
                                                    activity.runOnUiThread(
                                                            new Runnable() {
                                                                public void run() {
                                                                    img.setImageBitmap(bmp);
                                                                }
                                                            });
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            ).start();
                            break;
                        default:
                            img.setImageResource(R.drawable.file);
                    }

                    // The right-side image is hidden for file rows only; other rows keep the
                    // layout's default.
                    ImageView imgRight = (ImageView) vi.findViewById(R.id.list_right_image);
                    imgRight.setVisibility(View.GONE);
                    break;
            }

            return vi;
        }

    }
}
