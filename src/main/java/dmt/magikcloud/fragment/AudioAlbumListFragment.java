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
import dmt.magikcloud.activity.AudioFileListActivity;
import dmt.magikcloud.util.MediaManager;

import java.util.ArrayList;

/**
 * Fragment class that act as a simple class holder.
 */

@SuppressLint("ValidFragment")
public class AudioAlbumListFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	/** Represent activity object that is attach with this fragment object. */
	private Activity activity;
	/** Object of this fragment object that is attach with this fragment object. */
	private AudioAlbumListFragment fragment;
	/** ListView object is use to show album list. */
	private ListView list;
	/** AlbumAdapter object is use as adapter for audio album list. */
	private AlbumAdapter adapter;
	/** ArrayList object is use to store all folder details that contains audio files. */
	private ArrayList audioAlbumArrayList;

	/**
	 * Public Fragment class Constructor.
	 */

	public AudioAlbumListFragment() {
		// the system's re-creation (after a rotation) shows nothing until the screen replaces it
		this(new ArrayList());
	}

	/**
	 * Fragment class Constructor.
	 */

	public AudioAlbumListFragment(ArrayList audioAlbumArrayList) {
		// Kept by reference. Each element is an Object[]: 0 second argument to getAudioFiles, 1
		// album name, 2 count text, 3 first argument to getAudioFiles.
		this.audioAlbumArrayList = audioAlbumArrayList;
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
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Method use to get view that made from .xml called from activity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragment = this;
		activity = getActivity();
		View view = inflater.inflate(R.layout.file_album_list_layout, null);

		list = (ListView) view.findViewById(R.id.file_album_list);
		list.setOnItemClickListener(this);

		adapter = new AlbumAdapter(activity);
		// Rows carry only text, so unlike the photo album list there is no visible range to track.
		list.setAdapter(adapter);

		return view;
	}

	/**
	 * Method call when user click on any index of audio album list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		// The row is read on the UI thread before the worker starts.
		final Object[] prop = (Object[]) audioAlbumArrayList.get(position);

		new Thread(new Runnable() {
			public void run() {
				// Unlike the photo album list, this spinner can be cancelled by the user. The
				// worker keeps running and may still open the file list.
				progressDialog.setCancelable(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("Please wait ...");
				activity.runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.show();
					}
				});

				// Note the argument order: prop[3] first, then prop[0].
				ArrayList audioFileArrayList = MediaManager.getAudioFiles(activity,
						(String) prop[3], (String) prop[0]);

				// With an empty result the spinner is dismissed and a centred toast shown; no
				// activity is started.
				if (audioFileArrayList.size() == 0) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.cancel();
						}
					});

					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast toast = Toast.makeText(activity,
									"No file found", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					});
				} else {
					Intent i = new Intent(activity, AudioFileListActivity.class);
					i.putExtra("folderName", (String) prop[1]);
					i.putExtra("audioFileArrayList", audioFileArrayList);
					// Request code 10 is delivered to the activity's onActivityResult, the same
					// code the photo album list uses.
					activity.startActivityForResult(i, 10);

					activity.runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.cancel();
						}
					});
				}
			}
		}).start();
	}

	public class AlbumAdapter extends BaseAdapter {

		/** Activity object that is attach with this adapter to work on. */
		private Activity activity;
		/** ListView inflater use to inflate different custom layout. */
		private LayoutInflater inflater;

		/**
		 * AlbumAdapter Constructor.
		 */
		public AlbumAdapter(Activity activity) {
			this.activity = activity;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return audioAlbumArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return audioAlbumArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Call when list view construct.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call; even and odd rows alternate between two
			// selectors.
			View vi = inflater.inflate(R.layout.file_album_list_row, null);

			if (position % 2 == 0)
				vi.setBackgroundDrawable(activity.getResources().getDrawable(
						R.drawable.list_row_selector1));
			else
				vi.setBackgroundDrawable(activity.getResources().getDrawable(
						R.drawable.list_row_selector2));

			final Object[] prop = (Object[]) audioAlbumArrayList.get(position);

			TextView albumName = (TextView) vi.findViewById(R.id.album_name);
			albumName.setText((String) prop[1]);

			TextView totalFiles = (TextView) vi.findViewById(R.id.total_files);
			totalFiles.setText((String) prop[2]);

			return vi;
		}
	}
}
