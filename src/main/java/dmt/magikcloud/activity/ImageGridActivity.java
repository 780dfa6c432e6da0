/*
 * Hosts a photo grid. It reads the photo list and folder name from the launching intent, builds an
 * action bar with a Back title and a "My Photo" label, and places an ImageGridFragment built from
 * those values into the fragment container. Home simply closes the activity.
 */
package dmt.magikcloud.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import dmt.magikcloud.R;
import dmt.magikcloud.fragment.ImageGridFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ImageGridActivity extends Activity {
    private LayoutInflater layoutInflater;
    /**
     * Parcelable list from the "photoArrayList" extra, passed to the fragment as is. It is null
     * when the extra is absent.
     */
    private ArrayList photoArrayList;
    private String folderName;
    private ImageGridActivity own;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView and the action bar setup, so the changed menu-key flag is
        // already in place when they are built.
        getOverflowMenu();
        setContentView(R.layout.main);

        Intent intent = getIntent();
        photoArrayList = intent.getParcelableArrayListExtra("photoArrayList");
        folderName = getIntent().getStringExtra("folderName");
        // A missing folder name becomes an empty string, so the fragment always receives a
        // non-null value.
        if(folderName == null){
            folderName = new String();
        }

        layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View divider = layoutInflater.inflate(R.layout.divider, null);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(this);
        label.setText("My Photo");
        label.setTextColor(0xFFC4C3C4);
        ll.addView(divider);
        ll.addView(label);

        ActionBar action = getActionBar();
        action.setDisplayShowCustomEnabled(true);
        // DISPLAY_HOME_AS_UP shows the back arrow, whose press arrives as android.R.id.home in
        // onOptionsItemSelected. DISPLAY_SHOW_CUSTOM shows the divider and label row.
        action.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        action.setDisplayShowTitleEnabled(true);
        action.setTitle("Back");
        action.setCustomView(ll);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes any fragment already in the container, so the container holds a single
        // grid.
        ft.replace(R.id.fragment_container, new ImageGridFragment(photoArrayList, folderName));
        ft.commit();
    }

    // Forces the action bar overflow menu even on devices with a hardware menu key
    private  void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Setting this private field to false on the shared ViewConfiguration makes the
            // platform report no hardware menu key. If the field cannot be found or written, the
            // exception is printed and the default behaviour stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Other items return false, so the default menu handling applies to them.
                finish();
                break;

            default:
                result = false;
        }
        return result;
    }
}
