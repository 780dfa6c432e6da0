/*
 * Shows the audio files of one folder. onCreate first forces the action bar overflow menu through
 * reflection on ViewConfiguration. It then reads the file list ("audioFileArrayList") and folder
 * name ("folderName") from the launching intent and sets the static appContext. It builds the same
 * divider-plus-"My Music" action bar header with Up enabled. Both intent values go to an
 * AudioFileListFragment placed in fragment_container. Up finishes the activity.
 */
package dmt.magikcloud.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import dmt.magikcloud.R;
import dmt.magikcloud.fragment.AudioFileListFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class AudioFileListActivity extends Activity {
    public static Context appContext;

    private ListView list;

    private ArrayList audioFileArrayList;
    
    private String folderName;

    private AudioFileListActivity own;

    private LayoutInflater layoutInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // This runs before any menu is created, so the action bar already treats the device as
        // having no menu key.
        getOverflowMenu();
        
        LinearLayout fragmentLL = (LinearLayout) findViewById(R.id.fragment_container);
        fragmentLL.setBackgroundColor(Color.WHITE);

        appContext = this.getApplicationContext();

        audioFileArrayList = getIntent().getParcelableArrayListExtra("audioFileArrayList");
        
        folderName = getIntent().getStringExtra("folderName");
        // Substituting an empty string means the fragment never receives a null folder name when
        // the extra is missing.
        if(folderName == null){
            folderName = new String();
        }

        layoutInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View divider = layoutInflater.inflate(R.layout.divider, null);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);

        TextView label = new TextView(this);
        label.setText("My Music");
        label.setTextColor(0xffc4c3c4);

        ll.addView(divider);
        ll.addView(label);

        ActionBar action = getActionBar();
        action.setDisplayShowCustomEnabled(true);
        action.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_HOME_AS_UP);
        action.setDisplayShowTitleEnabled(true);
        action.setTitle("Back");
        action.setCustomView(ll);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The folder name is passed along with the list; replace drops any fragment already in the
        // container.
        ft.replace(R.id.fragment_container, new AudioFileListFragment(audioFileArrayList, folderName));
        ft.commit();
        own = this;
    }

    // Forces the overflow menu to show even on devices with a hardware menu key
    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // getDeclaredField throws NoSuchFieldException rather than returning null. The catch
            // below, not the null check, covers platforms without the field, and there the menu
            // keeps its default behaviour.
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                // The field is private, so setAccessible must come first. Setting it to false on
                // the ViewConfiguration for this context makes it report no permanent menu key.
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is handled, by closing the activity; returning false lets other items take
        // default handling.
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            finish();
            return true;
        }
        return false;
    }
}
