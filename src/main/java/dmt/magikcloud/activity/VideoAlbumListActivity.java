/*
 * Shows a video album list by placing a `VideoAlbumListFragment` in the `main` layout's fragment
 * container. The album list comes from the "videoAlbumArrayList" intent extra. The action bar
 * shows a "Back" title with an up arrow and a custom "My Video" label after a divider, and the up
 * arrow closes the activity.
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
import dmt.magikcloud.fragment.VideoAlbumListFragment;

import java.util.ArrayList;

public class VideoAlbumListActivity extends Activity {
	
	private VideoAlbumListActivity own;
	private ListView list;
	private ArrayList videoAlbumArrayList;
	private LayoutInflater layoutInflater;
	
	/**
	 * Overwritten with the application context on every `onCreate` and readable from anywhere
	 * through the class.
	 */
	public static Context appContext;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		LinearLayout fragmentLL = (LinearLayout)findViewById(R.id.fragment_container);
		fragmentLL.setBackgroundColor(Color.WHITE);
		
		appContext = getApplicationContext();
		// Passed to the fragment as is; it is null when the extra was not supplied.
		videoAlbumArrayList = getIntent().getParcelableArrayListExtra("videoAlbumArrayList");
		
		layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	View divider = layoutInflater.inflate(R.layout.divider, null);
    	LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		TextView label = new TextView(this);
		label.setTextColor(Color.WHITE);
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
	    // Replaces whatever fragment the container holds, so a recreated activity shows one
	    // fragment built from the current intent.
	    ft.replace(R.id.fragment_container, new VideoAlbumListFragment(videoAlbumArrayList)); 
	    ft.commit();
		
		own = this;
	}
	
	/**
	 * Only the home/up item is handled, and it just finishes the activity; other items return
	 * false and fall through to default handling.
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
