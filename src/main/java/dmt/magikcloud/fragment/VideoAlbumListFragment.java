/*
 * Lists the video albums passed in through the constructor and opens the files of the album that
 * is tapped. onCreateView binds AlbumAdapter, which reads the same list field for its count and
 * its rows. onItemClick takes the tapped entry and runs MediaManager.getVideoFiles on a new thread
 * behind a cancelable spinner. It then either toasts "No file found" or starts
 * VideoFileListActivity for a result, passing the file list and the album name. Rows are drawn
 * from entry indices 1 and 2, and the query uses indices 3 and 0.
 */
package dmt.magikcloud.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dmt.magikcloud.R;
import dmt.magikcloud.activity.VideoFileListActivity;
import dmt.magikcloud.util.MediaManager;

import java.util.ArrayList;

/**
 * The constructor that takes a list trips the ValidFragment lint check. A fragment recreated by
 * the framework goes through the empty constructor, which gives it an empty list until the
 * screen replaces it. Callers must use the list constructor.
 */
@SuppressLint("ValidFragment")
public class VideoAlbumListFragment extends Fragment implements AdapterView.OnItemClickListener{

	private ListView list;
	private AlbumAdapter adapter;
	/**
	 * The adapter reads this list live, without a copy, so a list position maps straight to the
	 * same index here.
	 */
	private ArrayList videoAlbumArrayList;
	private Activity activity;
	private VideoAlbumListFragment fragment;
	
	public VideoAlbumListFragment(){
		// the system's re-creation (after a rotation) shows nothing until the screen replaces it
		this(new ArrayList());
	}
	
	public VideoAlbumListFragment(ArrayList videoAlbumArrayList){
		this.videoAlbumArrayList = videoAlbumArrayList;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

		this.fragment = this;
		// Captured here for use by the worker thread and the adapter.
		this.activity = getActivity();
		
        View album = inflater.inflate(R.layout.file_album_list_layout, null);

		list = (ListView) album.findViewById(R.id.file_album_list);
		list.setOnItemClickListener(this);
		adapter = new AlbumAdapter(activity);
		list.setAdapter(adapter);
		
        return album;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onResume(){
	  super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
	  super.onAttach(activity);
	}
	
	/**
	 * Each album entry is an Object[]. Index 0 is passed to MediaManager.getVideoFiles, 1 is the
	 * shown name and the folderName extra, 2 is the file-count text, and 3 is the source.
	 */
	public class AlbumAdapter extends BaseAdapter{

		 private LayoutInflater inflater=null;
		 private Activity activity;

		 public AlbumAdapter(Activity activity) {
			 this.activity = activity;
		     inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 }

		 public int getCount() {
		     // With the empty list from the no-argument constructor this returns 0, so the list
		     // shows no rows.
		     return videoAlbumArrayList.size();
		 }

		 public Object getItem(int position) {
		     return videoAlbumArrayList.get(position);
		 }

		 public long getItemId(int position) {
		     return position;
		 }

		 public View getView(int position, View convertView, ViewGroup parent) {
		     // A new row is inflated on every call, and convertView is not reused.
		     View vi = inflater.inflate(R.layout.file_album_list_row, null);
		     
		     // Rows alternate backgrounds by parity: position 0 gets selector1, position 1 gets
		     // selector2, and position 2 gets selector1 again.
		     if(position%2 == 0){
		    	 vi.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_row_selector1));
		     }else{
		    	 vi.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_row_selector2));
		     }
		    
		     Object[] prop = (Object[]) videoAlbumArrayList.get(position);
		     
		     TextView albumName = (TextView)vi.findViewById(R.id.album_name);
		     albumName.setText((String)prop[1]);
	         
	         TextView totalFiles = (TextView)vi.findViewById(R.id.total_files);
	         totalFiles.setText((String)prop[2]);
	         
		     return vi;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		// The entry is read on the UI thread before the thread starts, and it is final so that the
		// worker's Runnable can capture it.
		final Object[] prop = (Object[]) videoAlbumArrayList.get(position);

		Thread th = new Thread(new Runnable(){
			public void run() {
				// Unlike the menu spinners, this one can be cancelled by the user.
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("Please wait ...");
				
				activity.runOnUiThread(new Runnable(){
					public void run(){
						progressDialog.show();
					}
				});

				// prop[3] is passed first and prop[0] second, which is the reverse of the index
				// order.
				ArrayList videoFileArrayList =MediaManager.getVideoFiles(activity,(String) prop[3],(String) prop[0]);
				if(videoFileArrayList.size() == 0){
					activity.runOnUiThread(new Runnable(){
						public void run(){
							progressDialog.cancel();
						}
					});
					
					activity.runOnUiThread(new Runnable(){
						public void run(){	
							Toast toast = Toast.makeText(activity, "No file found", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					});
				}else{
					Intent i = new Intent(activity, VideoFileListActivity.class);
					i.putExtra("folderName", (String)prop[1]);
					i.putExtra("videoFileArrayList", videoFileArrayList);
					// Started for a result, with request code 10, on the hosting activity, so the
					// result goes to that activity's onActivityResult and not to this fragment.
					activity.startActivityForResult(i,10);
					
					activity.runOnUiThread(new Runnable(){
						public void run(){	
							progressDialog.cancel();
						}
					});
				}
			}			
		});
		
		th.start();
	}
}
