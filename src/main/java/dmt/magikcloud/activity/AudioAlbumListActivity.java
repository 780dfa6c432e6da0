/*
 * Shows the music album list. onCreate reads a parcelable list from the intent's
 * "audioAlbumArrayList" extra and sets the static appContext. It builds an action bar whose custom
 * view is an inflated divider plus a grey "My Music" label, with Up enabled. It then replaces
 * fragment_container's content with an AudioAlbumListFragment given that list. Pressing Up
 * finishes the activity.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import dmt.magikcloud.R;
import dmt.magikcloud.fragment.AudioAlbumListFragment;

import java.util.ArrayList;

public class AudioAlbumListActivity extends Activity {
    public static Context appContext;

    private ListView list;

    private ArrayList audioAlbumArrayList;

    private AudioAlbumListActivity own;
    
    private LayoutInflater layoutInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    
        LinearLayout fragmentLL = (LinearLayout) findViewById(R.id.fragment_container);
        fragmentLL.setBackgroundColor(Color.WHITE);

        
        appContext = this.getApplicationContext();
        
        // This is null if the extra is absent, and it reaches the fragment unchecked.
        audioAlbumArrayList = getIntent().getParcelableArrayListExtra("audioAlbumArrayList");
        
        layoutInflater = (LayoutInflater) this.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        
        View divider = layoutInflater.inflate(R.layout.divider, null);
            
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
            
        TextView label = new TextView(this);
        label.setTextColor(Color.WHITE);
        label.setText("My Music");
        // This replaces the white set earlier; the grey value is what shows.
        label.setTextColor(0xffc4c3c4);
            
        ll.addView(divider);
        ll.addView(label);
            
        ActionBar action = getActionBar();
        action.setDisplayShowCustomEnabled(true);
        // This call resets every display flag, so the following setDisplayShowTitleEnabled is what
        // restores the title.
        action.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_HOME_AS_UP);
        action.setDisplayShowTitleEnabled(true);
        action.setTitle("Back");
        action.setCustomView(ll);
    
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace clears any fragment left in the container, for example after recreation, before
        // adding the new one.
        ft.replace(R.id.fragment_container, new AudioAlbumListFragment(audioAlbumArrayList));
            ft.commit();
        own = this;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the activity instead of navigating to a parent; other items return false for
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
