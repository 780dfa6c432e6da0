/*
 * Shows a list of video rows for one album, lets the user tick rows, and passes the ticked rows on
 * for upload. The rows arrive through the constructor as Object[] entries, and the inner adapter
 * draws each one with its name, a mm:ss duration and a check box that mirrors membership in
 * selectedFiles. Single taps toggle one row, while the two menu items tick or untick every row
 * from a background thread that posts each change to the UI thread. The button hands the selection
 * to Handler.showServerList, and a long press opens the row's file in an external video viewer.
 * The activity, list, adapter and button fields are set only in onCreateView, so the menu and
 * click handlers rely on it having run.
 */
package dmt.magikcloud.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUriExposedException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dmt.magikcloud.R;
import dmt.magikcloud.engine.Handler;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class VideoFileListFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener{

	private VideoFileListFragment fragment;
	private Activity activity;
	private ListView list;
	private AudioAdapter adapter;
	/**
	 * Each element is an Object[] whose index 1 is the display name, index 2 the file path and
	 * index 4 the duration in milliseconds as a decimal string.
	 */
	private ArrayList videoFileArrayList;
	private String folderName;
	/**
	 * Holds the same row objects as videoFileArrayList; contains and remove compare with equals,
	 * which for arrays means the same instance, so a row is matched only by identity.
	 */
	private ArrayList selectedFiles;
	private Button uploadBtn;
	
	public VideoFileListFragment(){
		// the system's re-creation (after a rotation) shows nothing until the screen replaces it
		this(new ArrayList(), "");
	}
	
	public VideoFileListFragment(ArrayList videoFileArrayList,
			String folderName) {
		super();
		this.videoFileArrayList = videoFileArrayList;
		this.folderName = folderName;
		this.selectedFiles = new ArrayList();
		
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called and the Select All and Deselect All items
		// appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item ids 0 and 1 are the cases that onOptionsItemSelected switches on.
		menu.add(0, 0, 0, "Select All").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 1, 0, "Deselect All").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
	  		case 0:
	  			new Thread(new Runnable() {
					
					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The count shown is the number of rows in the list, and it is set
								// before the posted additions below have run.
								uploadBtn.setText( "Selected file (" + videoFileArrayList.size() + "), Next");
								uploadBtn.setEnabled(true);
							}
						});
						
						for(int i = 0; i < videoFileArrayList.size(); i ++){
							// If the list has become shorter than i, this sleeps 250 ms and posts
							// a refresh, repeating until the list is long enough again; while the
							// list keeps its size the body is skipped, because the for condition
							// already keeps i below the size.
							while(i > videoFileArrayList.size() - 1){
								try {
									Thread.sleep(250);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										adapter.notifyDataSetChanged();
									}
								});
							}
							// The contains check keeps a row from entering the selection twice. The
							// selection is changed on the UI thread, which also draws and clicks it.
							final Object file = videoFileArrayList.get(i);
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if(!selectedFiles.contains(file)){
										selectedFiles.add(file);
									}
								}
							});
						}
						// Posted after every addition, so this final redraw runs once the whole
						// selection is in place.
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				}).start();
	  			break;
	  		case 1:
	  			// Disables the button first, then a background thread posts the removal of each
	  			// row from the selection.
	  			new Thread(new Runnable() {
					
					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								uploadBtn.setText("No file selected");
								uploadBtn.setEnabled(false);
							}
						});
						
						for(int i = 0; i < videoFileArrayList.size(); i ++){
							while(i > videoFileArrayList.size() - 1){
								try {
									Thread.sleep(250);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										adapter.notifyDataSetChanged();
									}
								});
							}
							final Object file = videoFileArrayList.get(i);
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if(selectedFiles.contains(file)){
										selectedFiles.remove(file);
									}
								}
							});
						}
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				}).start();
	  			break;
		}
		
		// Returns true for any item, including ids other than 0 and 1.
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	
	}

	@Override
	public void onResume() {
		super.onResume();
	
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	
		
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// activity is read here rather than in onAttach, and the menu threads and the adapter use
		// this field.
		fragment = this;
		activity = getActivity();
		View view = inflater.inflate(R.layout.audio_file_list_layout, null);
		
		TextView path = (TextView) view.findViewById(R.id.path);
		path.setText(" Album : " + folderName);
		
		list = (ListView) view.findViewById(R.id.file_list);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		adapter = new AudioAdapter(activity);
		list.setAdapter(adapter);
		
		uploadBtn = (Button) view.findViewById(R.id.uploadDownloadBtn);
		uploadBtn.setOnClickListener(this);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Updates the tapped row's box directly instead of redrawing the whole list.
		ImageView cbView = (ImageView) view.findViewById(R.id.list_cb);
		if(selectedFiles.contains(videoFileArrayList.get(position))){
			selectedFiles.remove(videoFileArrayList.get(position));
			cbView.setImageResource(R.drawable.cb_unchecked);
		}
		else{
			selectedFiles.add(videoFileArrayList.get(position));
			cbView.setImageResource(R.drawable.cb_checked);
		}
		
		// With three rows ticked the button reads "Selected file (3), Next"; unticking the last
		// one disables it.
		if(selectedFiles.size() > 0){
			uploadBtn.setText( "Selected file (" + selectedFiles.size() + "), Next");
			uploadBtn.setEnabled(true);
		}
		else{
			uploadBtn.setText("No file selected");
			uploadBtn.setEnabled(false);
		}
	}
	
	/**
	 * Passes the live selectedFiles list to Handler.showServerList in UPLOAD mode.
	 */
	@Override
	public void onClick(View v) {
		//upload files to cloud
		
		Handler.showServerList(activity, "", selectedFiles, "", Handler.UPLOAD);
		
	}
	
	/**
	 * Reads videoFileArrayList and selectedFiles of the enclosing fragment, so each redraw
	 * reflects their current contents.
	 */
	public class AudioAdapter extends BaseAdapter {

		private Activity activity;
		private LayoutInflater inflater;

		public AudioAdapter(Activity activity) {
			this.activity = activity;
			inflater = (LayoutInflater) this.activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return videoFileArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return videoFileArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call, and convertView is not reused.
			View vi = inflater.inflate(R.layout.video_file_list_row, null);
			// Even positions, starting at 0, get the first selector and odd ones the second, which
			// gives alternating row backgrounds.
			if (position % 2 == 0) {
				vi.setBackgroundDrawable(activity.getResources().getDrawable(
						R.drawable.list_row_selector1));
			} else {
				vi.setBackgroundDrawable(activity.getResources().getDrawable(
						R.drawable.list_row_selector2));
			}
			
			Object[] prop = (Object[]) videoFileArrayList.get(position);
			
			TextView videoName = (TextView) vi
					.findViewById(R.id.video_name);
			videoName.setText((String) prop[1]);
			
			// Long.parseLong throws NumberFormatException if prop[4] is not a decimal string. For
			// example, 125000 ms gives min 2 and second 5, shown as 02:05, and 754000 ms gives
			// 12:34.
			long durationMS = Long.parseLong((String) prop[4]);
			String min = String.valueOf((durationMS/60)/1000);
			String second = String.valueOf((durationMS/1000)%60);
			if(second.length() > 2){
				second = second.substring(0, 2);
			}
			int minutes = Integer.parseInt(min);
			
			TextView duration = (TextView) vi.findViewById(R.id.duration);
			// Each part below 10 gets a leading zero, and minutes of 100 or more are shown in
			// full.
			duration.setText(((minutes <= 9)? "0" + min : min) + ":" + ((Integer.parseInt(second) <= 9)? "0" + second : second));
			
			ImageView cbView = (ImageView) vi.findViewById(R.id.list_cb);
			if(selectedFiles.contains(videoFileArrayList.get(position))){
				cbView.setImageResource(R.drawable.cb_checked);
			}
			else{
				cbView.setImageResource(R.drawable.cb_unchecked);
			}
			
			return vi;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Object[] prop = (Object[]) videoFileArrayList.get(position);
		
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		File file = new File((String) prop[2]);
		intent.setDataAndType(Uri.fromFile(file),"video/*");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException | FileUriExposedException e) {
			new AlertDialog.Builder(activity).setIcon(R.drawable.ic_launcher)
					.setTitle("[" + file.getName() + "] can't be opened!").setPositiveButton("OK", null).show();
		}
		
		// Returning true consumes the long press, so onItemClick does not also toggle the row.
		return true;
	}

}
