/*
 * Shows the photo album list screen. onCreate reads a parcelable list from the launching intent's
 * "albumArrayList" extra and sets the static appContext. It then builds an action bar whose custom
 * view is an inflated divider followed by a grey "My Photo" label, with Up enabled. Finally it
 * replaces whatever is in fragment_container with an AlbumListFragment built from that list. Up
 * finishes the activity, and onSaveInstanceState stores the action bar's selected navigation index
 * under "tab".
 */
package dmt.magikcloud.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dmt.magikcloud.R;
import dmt.magikcloud.fragment.AlbumListFragment;

import java.util.ArrayList;

public class AlbumListActivity extends Activity {
    /**
     * Reassigned on every onCreate, so it holds the application context from the most recently
     * created instance of this activity.
     */
    public static Context appContext;

    private ListView list;

    private ArrayList albumArrayList;

    private AlbumListActivity own;

    private LayoutInflater layoutInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    
        LinearLayout fragmentLL = (LinearLayout) findViewById(R.id.fragment_container);
        fragmentLL.setBackgroundColor(Color.WHITE);

        
        appContext = this.getApplicationContext();
        
        // This is null when the intent has no such extra, and the value is passed to the fragment
        // unchanged.
        albumArrayList = getIntent().getParcelableArrayListExtra("albumArrayList");

        layoutInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the layout_ attributes on the divider layout's root are not
        // applied; the LinearLayout gives it default params when it is added.
        View divider = layoutInflater.inflate(R.layout.divider, null);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);

        TextView label = new TextView(this);
        label.setTextColor(Color.WHITE);
        label.setText("My Photo");
        // This call overrides the white set two lines up, so the label shows in the grey value.
        label.setTextColor(0xffc4c3c4);

        ll.addView(divider);
        ll.addView(label);

        ActionBar action = getActionBar();
        action.setDisplayShowCustomEnabled(true);
        // setDisplayOptions replaces the whole set of display flags, so the title must be
        // re-enabled after it, as the next line does; otherwise only the custom view and Up arrow
        // would show.
        action.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_HOME_AS_UP);
        action.setDisplayShowTitleEnabled(true);
        action.setTitle("Back");
        action.setCustomView(ll);
    
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes any fragment already in the container, so a recreated activity shows one
        // new fragment rather than stacking a second one.
        ft.replace(R.id.fragment_container, new AlbumListFragment(albumArrayList));
            ft.commit();
        own = this;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is handled, by closing this activity; every other item returns false so default
        // handling continues.
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            finish();
            return true;
        }
        return false;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
    }
    
    /**
     * Holds one fragment. Selecting a tab swaps it into fragment_container and unselecting removes
     * it, both inside the transaction the action bar supplies.
     */
    private class MyTabsListener implements  ActionBar.TabListener {
        public Fragment fragment;

        public MyTabsListener(Fragment fragment) {
          this.fragment = fragment;
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
          // The toast uses MainActivity's static context rather than this class's.
          Toast.makeText(MainActivity.appContext, "Reselected!", Toast.LENGTH_LONG).show();
        }

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
          ft.replace(R.id.fragment_container, fragment);
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
          ft.remove(fragment);
        }

        }

    
}
