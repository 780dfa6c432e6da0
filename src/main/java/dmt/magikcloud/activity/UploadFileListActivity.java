/*
 * Lets the user pick a folder in their cloud storage as the upload target for `selectedFiles`,
 * using folder and file lists passed in the launching intent. `dirName` is the current path and is
 * empty at the root. Moving into a folder, going up or retrying asks `Handler.showServerList` for
 * a new listing in `UPLOAD` mode and passes `selectedFiles` on unchanged. The upload button hands
 * `selectedFiles` and `dirName` to `Handler.uploadFile`. The inner adapter lists an "Up" row when
 * below the root, then folders, then files, and loads image thumbnails on background threads that
 * read the visible row range through `firstPosition` and `lastPosition`.
 */
package dmt.magikcloud.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dmt.magikcloud.R;
import dmt.magikcloud.engine.Handler;
import dmt.magikcloud.io.InternetConnection;
import dmt.magikcloud.storage.SharedPreferencesStorage;
import dmt.magikcloud.util.ImageUtil;
import dmt.magikcloud.util.MIMETypeAssociations;

import java.util.ArrayList;

public class UploadFileListActivity extends Activity implements AdapterView.OnItemClickListener, ViewGroup.OnHierarchyChangeListener, View.OnClickListener {
	
	private UploadFileListActivity own;
	/**
	 * Folder names, read back as `String`; they are appended to `dirName` to form child paths.
	 */
	private ArrayList folderArrayList;
	/**
	 * Each entry is read as an `Object[]`: index 1 is the displayed file name and index 2 is the
	 * key passed to `getSmallPic` for a thumbnail.
	 */
	private ArrayList fileArrayList;
	/**
	 * Never changed here; passed through every navigation call so the upload selection survives
	 * moving between folders.
	 */
	private ArrayList selectedFiles;
	private ListView list;
	private TextView path;
	private String dirName;
	private LayoutInflater layoutInflater;
	
	/**
	 * The visible row range, refreshed on the UI thread by each thumbnail thread and then read by
	 * that thread to skip rows that are off screen.
	 */
	private int firstPosition;
	private int lastPosition;
	
	private ServerListAdapter serverListAdapter;
	
	private Button tryAgainBtn;
	
	private Button uploadBtn;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // If either list extra is absent, the error layout is shown instead of the list.
        folderArrayList = getIntent().getParcelableArrayListExtra("folderArrayList");
        fileArrayList = getIntent().getParcelableArrayListExtra("fileArrayList");
        selectedFiles = getIntent().getParcelableArrayListExtra("selectedFiles");
        dirName = getIntent().getStringExtra("dirName");
        // A missing extra becomes an empty string, which marks the root; later code tests
        // `length()` rather than null.
        if (dirName == null) dirName = new String();
        
        layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	View divider = layoutInflater.inflate(R.layout.divider, null);
    	LinearLayout titlell = new LinearLayout(this);
		titlell.setOrientation(LinearLayout.HORIZONTAL);
		titlell.setGravity(Gravity.CENTER_VERTICAL);
		
		TextView titleLabel = new TextView(this);
		titleLabel.setTextColor(Color.WHITE);
		titleLabel.setText("My Cloud");
		titleLabel.setTextColor(0xFFC4C3C4);
		
		titlell.addView(divider);
		titlell.addView(titleLabel);
		ActionBar action = getActionBar();
		action.setDisplayShowCustomEnabled(true);
		action.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
		action.setDisplayShowTitleEnabled(true);
		action.setTitle("Back");
		action.setCustomView(titlell);
		
        own = this;
        
        // Only a listing with both lists gets the list layout; otherwise a "Connection Error!"
        // screen with a retry button is built in code.
        if (folderArrayList != null && fileArrayList != null) {
	        setContentView(R.layout.server_list_layout);
	        path = (TextView) findViewById(R.id.path);
	        path.setText(" Location : My Cloud" + dirName);
	        serverListAdapter = new ServerListAdapter(this);
	        list = (ListView) findViewById(R.id.server_list);
	        list.setAdapter(serverListAdapter);
	        list.setOnItemClickListener(this);
	        
	        // Before any rows are laid out, the last visible position can be negative, so both
	        // values are clamped to 0.
	        firstPosition = list.getFirstVisiblePosition();
	        if (firstPosition < 0) firstPosition = 0;
	        lastPosition = list.getLastVisiblePosition();
	        if (lastPosition < 0) lastPosition = 0;
	        
	        uploadBtn = (Button)findViewById(R.id.uploadDownloadBtn);
	        uploadBtn.setOnClickListener(this);
        } else {
        	ImageView img = new ImageView(this);
        	img.setImageDrawable(getResources().getDrawable(R.drawable.error));
    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		lp.setMargins(0, 20, 0, 20);
        	TextView label = new TextView(this);
    		label.setTextColor(Color.WHITE);
    		label.setText("Connection Error!");
    		label.setLayoutParams(lp);
    		tryAgainBtn = new Button(this);
    		tryAgainBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    		tryAgainBtn.setText("Try again");
    		tryAgainBtn.setOnClickListener(this);
            LinearLayout ll = new LinearLayout(this);
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            ll.setBackgroundColor(0xFF424242);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setGravity(Gravity.CENTER);
            ll.addView(img);
            ll.addView(label);
            ll.addView(tryAgainBtn);
            setContentView(ll);
        }
	}
	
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
	
	/**
	 * Below the root, list positions are shifted by one for the "Up" row. For example, with
	 * `dirName` "/a", position 0 goes up and position 1 opens folder index 0. Taps on file rows
	 * fail the size check and do nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (dirName.length() > 0) {
			switch (position) {
			case 0:
				// Parent is everything before the last '/': "/a/b" gives "/a", and "/a" gives "",
				// which is the root. A path with no '/' also goes to the root.
				if (dirName.indexOf("/") > -1) {
					String prevDir = dirName.substring(0, dirName.lastIndexOf('/'));
					Handler.showServerList(this, prevDir, selectedFiles, prevDir, Handler.UPLOAD);
				} else {
					Handler.showServerList(this, "", selectedFiles, "", Handler.UPLOAD);
				}
				break;
			default:
				// Folder names are appended unchanged; `getView` strips a leading '/' only for
				// display.
				if (folderArrayList.size() > position - 1) {
					String folderName = (String)folderArrayList.get(position - 1);
					String nextDirName = dirName + folderName;
					Handler.showServerList(this, nextDirName, selectedFiles, nextDirName, Handler.UPLOAD);
				}
				break;	
			}
		} else {
			if (folderArrayList.size() > position) {
				String folderName = (String)folderArrayList.get(position);
				String nextDirName = dirName + folderName;
				Handler.showServerList(this, nextDirName, selectedFiles, nextDirName, Handler.UPLOAD);
			}
		}
	}
	
	/**
	 * Mirrors the "Up" row below the root, and only leaves the activity when already at the root.
	 */
	public void onBackPressed() {
		if (dirName.length() > 0) {
			if (dirName.indexOf("/") > -1) {
				String prevDir = dirName.substring(0, dirName.lastIndexOf('/'));
				Handler.showServerList(this, prevDir, selectedFiles, prevDir, Handler.UPLOAD);
			} else {
				Handler.showServerList(this, "", selectedFiles, "", Handler.UPLOAD);
			}
		} else {
			finish();
		}
	}
	
	/**
	 * Required by `OnHierarchyChangeListener`; both callbacks do nothing.
	 */
	public void onChildViewAdded(View parent, View child) {
		
	}
	
	public void onChildViewRemoved(View parent, View child) {
		
	}
	
	/**
	 * `tryAgainBtn` exists only on the error screen, so any other click is the upload button.
	 * Retry requests the same directory again.
	 */
	public void onClick(View v) {
		if (v == tryAgainBtn) {
			Handler.showServerList(this, dirName, selectedFiles, dirName, Handler.UPLOAD);
		} else {
			Handler.uploadFile(this, selectedFiles, dirName);
		}
	}
	
	/**
	 * Builds rows from the outer activity's lists and `dirName`, so it always reflects the current
	 * folder.
	 */
	public class ServerListAdapter extends BaseAdapter {
		
		private Activity activity;
		private LayoutInflater inflater;
		
		public ServerListAdapter(Activity parentActivity) {
			activity = parentActivity;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// One extra row for "Up" below the root; e.g. 2 folders and 3 files under "/a" give 6
			// rows.
			return (dirName.length() > 0 ? folderArrayList.size() + fileArrayList.size() + 1 : folderArrayList.size() + fileArrayList.size());
		}
		
		public Object getItem(int position) {
			// Below the root the "Up" row comes first and shifts the lists by one.
			int index = dirName.length() > 0 ? position - 1 : position;
			// Returns "" for the "Up" row, a folder name for folder rows, and the file's
			// `Object[]` for the rest.
			return (dirName.length() > 0 && position == 0 ? "" : folderArrayList.size() > index ? folderArrayList.get(index) : fileArrayList.get(index - folderArrayList.size()));
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * A fresh row is inflated on every call and `convertView` is ignored. Each image row
		 * therefore gets its own `ImageView` for the thumbnail thread to fill.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// Kept before the "Up" shift below, because the thumbnail thread compares it with the
			// `ListView`'s own visible positions.
			final int finalPosition = position;
			View vi = inflater.inflate(R.layout.server_list_row, null);
			// Backgrounds alternate by list position, counting the "Up" row.
			if (position % 2 == 0) {
				vi.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_row_selector1));
			} else {
				vi.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_row_selector2));
			}
        	if (dirName.length() > 0 && position == 0) {
        		TextView textView = (TextView)vi.findViewById(R.id.server_list_name);
        		textView.setText("Up");
        		ImageView imgView = (ImageView)vi.findViewById(R.id.server_list_image);
        		imgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.up));
			} else {
				// After this, `position` indexes folders first, then files: with 2 folders,
				// shifted position 3 is file index 1.
				if (dirName.length() > 0) position--;
				if (folderArrayList.size() > position) {
					String folderName = (String)folderArrayList.get(position);
					// Only a single leading '/' is removed, and only for the label.
					if (folderName.indexOf("/") == 0) folderName = folderName.substring(1);
					TextView textView = (TextView)vi.findViewById(R.id.server_list_name);
					textView.setText(folderName);
					ImageView imgView = (ImageView)vi.findViewById(R.id.server_list_image);
					imgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.folder));
				} else {
					final Object[] prop = (Object[])fileArrayList.get(position - folderArrayList.size());
					String fileName = (String)prop[1];
					TextView textView = (TextView)vi.findViewById(R.id.server_list_name);
					textView.setText(fileName);
					final ImageView imgView = (ImageView)vi.findViewById(R.id.server_list_image);
					// A photo shows a placeholder at once and replaces it with a thumbnail fetched
					// on a background thread. Other types keep a fixed icon.
					switch (MIMETypeAssociations.getMediaType(fileName)) {
					case MIMETypeAssociations.MEDIA_TYPE_IMAGE:
						imgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.photo_file));
						Thread imgThread = new Thread(new Runnable() {
							public void run() {
								try {
									if (fileArrayList != null) {
										// The background thread needs the visible range, which is
										// read on the UI thread; it waits on `blocker` until that
										// read is done.
										final Object blocker = new Object();
										// set with the positions, so a notify that comes first is not lost
										final boolean[] read = new boolean[1];
								    	// Reading the `ListView` here keeps the access on the UI
								    	// thread; the results go into the shared fields, then the
								    	// waiting thread is woken.
								    	activity.runOnUiThread(new Runnable() {
							                public void run() {
							                	firstPosition = list.getFirstVisiblePosition();
							                    if (firstPosition < 0) firstPosition = 0;
							                    lastPosition = list.getLastVisiblePosition();
							                    if (lastPosition < 0) lastPosition = 0;
							                    synchronized(blocker) {
							                    	read[0] = true;
							                    	blocker.notifyAll();
							                    }
							                }
										});
							    	synchronized(blocker) {
							    		while (!read[0]) blocker.wait();
							    	}
			
							    	// A row that has scrolled out of view by now is skipped, so no
							    	// request is made. For example, with rows 0–7 visible,
							    	// position 12 fetches nothing and keeps the placeholder.
							    	if (finalPosition >= firstPosition && finalPosition <= lastPosition) {
										// The server address comes from the "URL" shared
										// preference; each thumbnail opens its own connection.
										InternetConnection con = new InternetConnection(SharedPreferencesStorage.getStringValue(activity, "URL"), InternetConnection.HTTP);
										try {
											con.connect();
											
											try {
												// `prop[2]` identifies the file on the server; a
												// null or empty result leaves the placeholder.
												byte[] data = con.getSmallPic(InternetConnection.HTTP, (String)prop[2]);
												
												if (data != null && data.length > 0) {
									        		// Two-pass decode: the first pass reads only the
									        		// dimensions, then a sample size fitted to the image
									        		// view's current size is chosen before decoding the
									        		// pixels.
									        		BitmapFactory.Options options = new BitmapFactory.Options();
									                options.inJustDecodeBounds = true;
									                BitmapFactory.decodeByteArray(data, 0, data.length, options);
									                options.inSampleSize = ImageUtil.CalculateInSampleSize(options, imgView.getWidth(), imgView.getHeight());
									                options.inJustDecodeBounds = false;
									                final Bitmap finalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
									                // The view must be changed on the UI thread; the
									                // bitmap is shown centred at the view's current
									                // width and height.
									                activity.runOnUiThread(new Runnable() {
									                	public void run() {
									                		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imgView.getWidth(), imgView.getHeight());
															params.addRule(RelativeLayout.CENTER_IN_PARENT);
															imgView.setLayoutParams(params);
									                		imgView.setImageBitmap(finalBitmap);
									                	}
									                });
												}
											} catch (Exception err) {
												// Failures are logged and swallowed, so the row
												// simply keeps its placeholder icon.
												err.printStackTrace();
												System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~err1 = " + err.getMessage());
											}
										} catch (Exception err) {
											err.printStackTrace();
											System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~err2 = " + err.getMessage());
							    		} finally {
											if (con != null) {
												try {
													// Runs whether or not the fetch succeeded; a failure
													// here is only logged.
													con.disconnect();
												} catch (Exception err) {
													err.printStackTrace();
												}
											}
										}
							    	}
								}
								} catch (Exception err) {
									err.printStackTrace();
								}
								
							}
						});
						imgThread.start();
						break;
					case MIMETypeAssociations.MEDIA_TYPE_AUDIO:
						imgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.music_file));
						break;
					case MIMETypeAssociations.MEDIA_TYPE_VIDEO:
						imgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.video_file));
						break;
					case MIMETypeAssociations.MEDIA_TYPE_TEXT:
						imgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.file));
						break;
					default:
						imgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.file));
						break;
					}
					
					// File rows hide the right-hand image; folder rows and the "Up" row leave it
					// as inflated.
					ImageView rightImgView = (ImageView)vi.findViewById(R.id.server_list_right_image);
					rightImgView.setVisibility(View.GONE);
				}
    		}

			return vi;
		}
	}
}
