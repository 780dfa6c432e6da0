/*
 * Presents a fixed six-row menu of the phone's media and tools, and sends each tap to a screen.
 * For the photo, music and video rows, onItemClick runs a MediaManager album query on a new thread
 * and shows a spinner through runOnUiThread while the query runs. It then either shows a "No album
 * found" toast or starts a list activity that carries the album list as an extra. The other rows
 * start their activities straight away, and a tap on the logo opens a web page through
 * ACTION_VIEW. Row positions in MyPhoneAdapter.getView and in the onItemClick switch must stay in
 * step, because both key on the same 0–5 index.
 */
package dmt.magikcloud.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dmt.magikcloud.R;
import dmt.magikcloud.activity.AlbumListActivity;
import dmt.magikcloud.activity.AppInformationActivity;
import dmt.magikcloud.activity.AudioAlbumListActivity;
import dmt.magikcloud.activity.FileExplorerActivity;
import dmt.magikcloud.activity.VideoAlbumListActivity;
import dmt.magikcloud.util.MediaManager;

import java.util.ArrayList;

public class MyPhoneFragment extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener {

	private ListView list;
	/**
	 * Read once in onCreateView. The worker threads use it for runOnUiThread, the toasts and
	 * startActivity, and do not call getActivity themselves.
	 */
	private Activity activity;
	/**
	 * Kept as a field so onClick can recognise a logo tap by comparing references.
	 */
	private ImageView logo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

		// Must be set before the click listener is wired, because the threads started in
		// onItemClick read this field.
		activity = getActivity();
        View myPhone = inflater.inflate(R.layout.my_phone, null);

		list = (ListView) myPhone.findViewById(R.id.my_phone_list_view);
		// The adapter has a fixed item count, so the menu is complete here and no data has to be
		// loaded.
		list.setAdapter(new MyPhoneAdapter(getActivity()));
		list.setOnItemClickListener(this);
		
		logo = (ImageView) myPhone.findViewById(R.id.logo);
		logo.setOnClickListener(this);

        return myPhone;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A new dialog is made for each tap, on the UI thread. Only cases 0–2 show and cancel it;
		// in cases 3–5 it is created but never shown.
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());

		switch(position){
			case 0:
				// The album query runs off the UI thread. Every view action (show, cancel, toast)
				// is posted back through runOnUiThread.
				Thread th = new Thread(new Runnable(){
					public void run() {
						progressDialog.setCancelable(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage("Please wait ...");

						activity.runOnUiThread(new Runnable(){
							public void run(){
								progressDialog.show();
							}
						});

						ArrayList albumArrayList = MediaManager.getAllPhotoAlbum(activity);
						
						// An empty result cancels the spinner and posts a centred long toast, and
						// no activity starts. If, for example, 3 albums come back, the else branch
						// runs instead.
						if(albumArrayList.size() == 0){
							activity.runOnUiThread(new Runnable(){
								public void run(){
									progressDialog.cancel();
								}
							});
							
							activity.runOnUiThread(new Runnable(){
								public void run(){	
									Toast toast = Toast.makeText(activity, "No album found", Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							});
						}else{
							// The album list goes to the next screen as an Intent extra, so the
							// key must match the one the receiving activity reads. The spinner is
							// cancelled only after startActivity has been called.
							Intent i = new Intent(activity, AlbumListActivity.class);
							i.putExtra("albumArrayList", albumArrayList);
							activity.startActivity(i);
							
							activity.runOnUiThread(new Runnable(){
								public void run(){
									progressDialog.cancel();
								}
							});
						}
					}			
				});
		
				th.start();
				break;
			case 1:
				// Same flow as case 0, but with the audio album query, AudioAlbumListActivity and
				// its own extra key. th is the variable declared in case 0; it is still in scope
				// here because all cases share one switch block.
				th = new Thread(new Runnable(){
					public void run() {
						progressDialog.setCancelable(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage("Please wait ...");

						activity.runOnUiThread(new Runnable(){
							public void run(){
								progressDialog.show();
							}
						});

						ArrayList audioAlbumArrayList = MediaManager.getAllAudioAlbum(activity);
						
						if(audioAlbumArrayList.size() == 0){
							activity.runOnUiThread(new Runnable(){
								public void run(){
									progressDialog.cancel();
								}
							});
							
							activity.runOnUiThread(new Runnable(){
								public void run(){	
									Toast toast = Toast.makeText(activity, "No album found", Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							});
						}else{
							Intent i = new Intent(activity, AudioAlbumListActivity.class);
							i.putExtra("audioAlbumArrayList", audioAlbumArrayList);
							activity.startActivity(i);
							
							activity.runOnUiThread(new Runnable(){
								public void run(){	
									progressDialog.cancel();
								}
							});
						}
					}			
				});
		
				th.start();
				break;
			case 2:
				// Same flow again for video albums. Each row uses its own extra key, and the
				// receiving activity must read that same key.
				th = new Thread(new Runnable(){
					public void run() {
						progressDialog.setCancelable(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage("Please wait ...");

						activity.runOnUiThread(new Runnable(){
							public void run(){
								progressDialog.show();
							}
						});

						ArrayList videoAlbumArrayList = MediaManager.getAllVideoAlbum(activity);
						
						if(videoAlbumArrayList.size() == 0){
							activity.runOnUiThread(new Runnable(){
								public void run(){
									progressDialog.cancel();
								}
							});
							
							activity.runOnUiThread(new Runnable(){
								public void run(){	
									Toast toast = Toast.makeText(activity, "No album found", Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							});
						}else{
							Intent i = new Intent(activity, VideoAlbumListActivity.class);
							i.putExtra("videoAlbumArrayList", videoAlbumArrayList);
							activity.startActivity(i);
							
							activity.runOnUiThread(new Runnable(){
								public void run(){
									progressDialog.cancel();
								}
							});
						}
					}			
				});
		
				th.start();
				break;
			case 3:
				// The file explorer needs no query, so it starts directly on the UI thread with no
				// spinner.
				Intent i = new Intent(getActivity(), FileExplorerActivity.class);
				activity.startActivity(i);
				break;
			case 4:
				// Burp.
				Intent burpAppIntent = new Intent(getActivity(), AppInformationActivity.class);
	            // The information screen is started with FLAG_ACTIVITY_NEW_TASK.
	            burpAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            // BURP here and CALL_BLOCKER in case 5 tell AppInformationActivity which of the two rows
	            // was tapped.
	            burpAppIntent.putExtra("type", AppInformationActivity.BURP);
	            startActivity(burpAppIntent);
	            // Called right after startActivity so that the fade replaces the default animation
	            // for this switch.
	            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			case 5:
				// Call blocker
				Intent cbAppIntent = new Intent(getActivity(), AppInformationActivity.class);
				cbAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Opens the same screen as row 4; only the type extra differs.
				cbAppIntent.putExtra("type", AppInformationActivity.CALL_BLOCKER);
				startActivity(cbAppIntent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;		
		}
	}

	 /**
	  * Adapter for the fixed menu. getItem and getItemId both return the position, so the click
	  * handler works from the index alone.
	  */
	 public class MyPhoneAdapter extends BaseAdapter{

		 private LayoutInflater inflater=null;
		 private Activity activity;

		 public MyPhoneAdapter(Activity activity) {
			 this.activity = activity;
		     inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 }

		 public int getCount() {
		     // Must match the number of cases in getView and in onItemClick; adding a row means
		     // extending both switches.
		     return 6;
		 }

		 public Object getItem(int position) {
		     return position;
		 }

		 public long getItemId(int position) {
		     return position;
		 }

		 public View getView(int position, View convertView, ViewGroup parent) {
		     View vi=convertView;
		     
		     // Every position from 0 to 5 inflates a new row, so convertView is not reused.
		     // Positions 0 and 5 use the top and bottom row layouts, and positions 1–4 share the
		     // centre layout.
		     switch(position){
		     	case 0:
		     	vi = inflater.inflate(R.layout.top_phone_list_row, null);
				
				TextView title = (TextView)vi.findViewById(R.id.title);
				TextView desc = (TextView)vi.findViewById(R.id.desc);
				ImageView image = (ImageView)vi.findViewById(R.id.list_image);
				
				title.setText("My Photo");
				desc.setText("All photo in my phone");
				image.setImageResource(R.drawable.photo);
		     	break;
		     		
		     	case 1:
		     	vi = inflater.inflate(R.layout.center_phone_list_row, null);
				
				title = (TextView)vi.findViewById(R.id.title);
				desc = (TextView)vi.findViewById(R.id.desc);
				image = (ImageView)vi.findViewById(R.id.list_image);
				
				title.setText("My Music");
				desc.setText("All music in my phone");
				image.setImageResource(R.drawable.music);
		     	break;
		     		
		     	case 2:
		     	vi = inflater.inflate(R.layout.center_phone_list_row, null);
				
				title = (TextView)vi.findViewById(R.id.title);
				desc = (TextView)vi.findViewById(R.id.desc);
				image = (ImageView)vi.findViewById(R.id.list_image);
				
				title.setText("My Video");
				desc.setText("All video in my phone");
				image.setImageResource(R.drawable.video);
		     	break;
		     		
		     	case 3:
			     	vi = inflater.inflate(R.layout.center_phone_list_row, null);
					
					title = (TextView)vi.findViewById(R.id.title);
					desc = (TextView)vi.findViewById(R.id.desc);
					image = (ImageView)vi.findViewById(R.id.list_image);
					
					title.setText("Explore My Phone");
					desc.setText("Explore file in my phone");
					image.setImageResource(R.drawable.explore);
		     	break;
		     	case 4:
		     	vi = inflater.inflate(R.layout.center_phone_list_row, null);
				
				title = (TextView)vi.findViewById(R.id.title);
				desc = (TextView)vi.findViewById(R.id.desc);
				image = (ImageView)vi.findViewById(R.id.list_image);
				
				title.setText("Burp Sync");
				desc.setText("Backup your contacts");
				image.setImageResource(R.drawable.burp);
		     	break;
		     	case 5:
		     	vi = inflater.inflate(R.layout.bottom_phone_list_row, null);
				
				title = (TextView)vi.findViewById(R.id.title);
				desc = (TextView)vi.findViewById(R.id.desc);
				image = (ImageView)vi.findViewById(R.id.list_image);
				
				title.setText("Call Blocker");
				desc.setText("Block unwanted calls");
				image.setImageResource(R.drawable.call_blocker);
		     	break;
		     }
			
		     return vi;
		}
	}

	@Override
	public void onClick(View v) {
		// In onCreateView this listener is registered only on the logo. Because the check compares
		// references, any other view that reaches this handler does nothing.
		if(v == logo){
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://vendor.example/"));
			startActivity(i);
		}
	}
}
