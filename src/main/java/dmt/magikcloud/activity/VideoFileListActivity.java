/*
 * Shows the videos of one folder by placing a `VideoFileListFragment` in the `main` layout's
 * fragment container. It passes along the "videoFileArrayList" and "folderName" intent extras.
 * Before the action bar is set up, it uses reflection to make the platform report no hardware menu
 * key, so menu items go to the action bar overflow. The up arrow closes the activity.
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
import dmt.magikcloud.fragment.VideoFileListFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class VideoFileListActivity extends Activity {
	
	private VideoFileListActivity own;
	private ListView list;
	private ArrayList videoFileArrayList;
	private LayoutInflater layoutInflater;
	private String folderName;
	
	/**
	 * Overwritten with the application context on every `onCreate`.
	 */
	public static Context appContext;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Runs before any options menu is created, so the changed menu-key flag is in place when
		// the action bar builds its items.
		getOverflowMenu();
		LinearLayout fragmentLL = (LinearLayout)findViewById(R.id.fragment_container);
		fragmentLL.setBackgroundColor(Color.WHITE);
		
		appContext = getApplicationContext();
		videoFileArrayList = getIntent().getParcelableArrayListExtra("videoFileArrayList");
		folderName = getIntent().getStringExtra("folderName");
		// A missing extra becomes an empty string, so the fragment never receives a null folder
		// name.
		if (folderName == null) folderName = new String();
		
		layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	View divider = layoutInflater.inflate(R.layout.divider, null);
    	LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		TextView label = new TextView(this);
		label.setText("My Video");
		label.setTextColor(0xFFC4C3C4);
		ll.addView(divider);
		ll.addView(label);
		ActionBar action = getActionBar();
		action.setDisplayShowCustomEnabled(true);
		action.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
		action.setDisplayShowTitleEnabled(true);
		action.setTitle("Back");
		action.setCustomView(ll);
		
		FragmentManager fm = getFragmentManager(); 
	    FragmentTransaction ft = fm.beginTransaction(); 
	    // Replaces any fragment already in the container, including one restored after recreation.
	    ft.replace(R.id.fragment_container, new VideoFileListFragment(videoFileArrayList, folderName)); 
	    ft.commit();
		
		own = this;
	}
	
	/**
	 * Forces the private `sHasPermanentMenuKey` flag of the `ViewConfiguration` instance to false.
	 * `getDeclaredField` throws if the field does not exist, and that failure, like any access
	 * error, is only logged, leaving menu behaviour unchanged.
	 */
	private void getOverflowMenu() {

	     try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Handles only the home/up item by finishing the activity; anything else returns false.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		}
		
		return result;
	}
}
