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

/**
 * Fragment class that act as a simple class holder.
 */

@SuppressLint("ValidFragment")
public class AudioFileListFragment extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		AdapterView.OnItemLongClickListener {

	/** Represent activity object that is attach with this fragment object. */
	private Activity activity;
	/** Object of this fragment object that is attach with this fragment object. */
	private AudioFileListFragment fragment;
	/** ListView object is use to show audio file list. */
	private ListView list;
	/** AudioAdapter object is use as adapter for audio file list. */
	private AudioAdapter adapter;
	/** ArrayList object contain all selected file list. */
	private ArrayList selectedFiles;
	/** ArrayList object contain all existing file list. */
	private ArrayList audioFileArrayList;

	/** Button object is use to upload selected files. */
	private Button uploadBtn;
	/** String object is use to contain the album name. */
	private String folderName;

	/**
	 * Public Fragment class Constructor.
	 */

	public AudioFileListFragment() {
		// the system's re-creation (after a rotation) shows nothing until the screen replaces it
		this(new ArrayList(), "");
	}

	/**
	 * Fragment class Constructor.
	 */

	public AudioFileListFragment(ArrayList audioFileArrayList,
			String folderName) {
		// selectedFiles starts empty and holds the same element objects as audioFileArrayList.
		// Object[] does not override equals, so contains and remove compare by identity.
		this.audioFileArrayList = audioFileArrayList;
		this.folderName = folderName;

		selectedFiles = new ArrayList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item ids 0 and 1 are the cases matched in onOptionsItemSelected.
		menu.add(0, 0, 0, "Select All").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(0, 1, 0, "Deselect All").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			new Thread(new Runnable() {
				public void run() {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// The count shows the full list size before the loop runs, because
							// every file ends up selected. On an empty list the button is still
							// enabled with a count of 0.
							uploadBtn.setText("Selected file ("
									+ audioFileArrayList.size() + "), Next");
							uploadBtn.setEnabled(true);
						}
					});

					for (int i = 0; i < audioFileArrayList.size(); i++) {
						while (i > (audioFileArrayList.size() - 1)) {
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							activity.runOnUiThread(new Runnable() {
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
						}
						// The contains check keeps each file in selectedFiles at most once. The
						// list is changed on the UI thread, which also draws and clicks it.
						final Object file = audioFileArrayList.get(i);
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (!selectedFiles.contains(file))
									selectedFiles.add(file);
							}
						});
					}

					// A single refresh after the loop redraws every checkbox from selectedFiles.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}
			}).start();

			break;
		case 1:
			new Thread(new Runnable() {
				public void run() {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Upload is disabled before the selection is cleared.
							uploadBtn.setText("No file selected");
							uploadBtn.setEnabled(false);
						}
					});

					for (int i = 0; i < audioFileArrayList.size(); i++) {
						while (i > (audioFileArrayList.size() - 1)) {
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							activity.runOnUiThread(new Runnable() {
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
						}
						final Object file = audioFileArrayList.get(i);
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (selectedFiles.contains(file))
									selectedFiles.remove(file);
							}
						});
					}

					activity.runOnUiThread(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}
			}).start();

			break;
		}

		// Returns true for every item, including ids this switch does not handle.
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

	/**
	 * Method use to get view that made from .xml called from activity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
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

	/**
	 * Method call when user click on any index of audio file list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked row's checkbox is updated directly, so no full list refresh is needed.
		ImageView cbView = (ImageView) view.findViewById(R.id.list_cb);

		if (selectedFiles.contains(audioFileArrayList.get(position))) {
			selectedFiles.remove(audioFileArrayList.get(position));
			cbView.setImageResource(R.drawable.cb_unchecked);
		} else {
			selectedFiles.add(audioFileArrayList.get(position));
			cbView.setImageResource(R.drawable.cb_checked);
		}

		// Button text and enabled state follow the selection size; zero selected files disables
		// upload.
		if (selectedFiles.size() > 0) {
			uploadBtn.setText("Selected file (" + selectedFiles.size()
					+ "), Next");
			uploadBtn.setEnabled(true);
		} else {
			uploadBtn.setText("No file selected");
			uploadBtn.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		// The button becomes enabled only after a click that leaves a file selected, or after
		// Select All.
		Handler.showServerList(activity, "", selectedFiles, "", Handler.UPLOAD);
	}

	/**
	 * Method call when user click on a list item for a certain long duration.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// prop[2] is the file path; it is handed to any app that views audio.
		Object[] prop = (Object[]) audioFileArrayList.get(position);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File((String) prop[2])),
				"audio/*");
		// No app for audio, or a platform that refuses file paths, is told in a dialog.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException | FileUriExposedException e) {
			new AlertDialog.Builder(activity).setIcon(R.drawable.ic_launcher)
					.setTitle("[" + prop[1] + "] can't be opened!").setPositiveButton("OK", null).show();
		}

		return true;
	}

	public class AudioAdapter extends BaseAdapter {

		/** Activity object that is attach with this adapter to work on. */
		private Activity activity;
		/** ListView inflater use to inflate different custom layout. */
		private LayoutInflater inflater;

		/**
		 * AudioAdapter Constructor.
		 */
		public AudioAdapter(Activity activity) {
			this.activity = activity;
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return audioFileArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return audioFileArrayList.get(position);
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
			View vi = inflater.inflate(R.layout.audio_file_list_row, null);

			if (position % 2 == 0)
				vi.setBackgroundDrawable(activity.getResources().getDrawable(
						R.drawable.list_row_selector1));
			else
				vi.setBackgroundDrawable(activity.getResources().getDrawable(
						R.drawable.list_row_selector2));

			final Object[] prop = (Object[]) audioFileArrayList.get(position);

			TextView songName = (TextView) vi.findViewById(R.id.song_name);
			songName.setText((String) prop[1]);

			// prop[4] holds milliseconds as a decimal string. For example, 185000 gives "03:05",
			// and 65 minutes gives "65:00" because minutes are not capped.
			long duration = Long.parseLong((String) prop[4]);
			String minStr = String.valueOf(duration / 60 / 1000);
			String secStr = String.valueOf(duration % 60000 / 1000);
			if (secStr.length() > 2)
				secStr = secStr.substring(0, 2);

			TextView songDuration = (TextView) vi.findViewById(R.id.duration);
			// Values of 9 or less get a leading zero so each field is at least two digits wide.
			if (Integer.parseInt(minStr) <= 9)
				minStr = "0" + minStr;
			if (Integer.parseInt(secStr) <= 9)
				secStr = "0" + secStr;
			songDuration.setText(minStr + ":" + secStr);

			ImageView cbView = (ImageView) vi.findViewById(R.id.list_cb);

			// Rows are freshly inflated, so checkbox state is rebuilt from selectedFiles every
			// time.
			if (selectedFiles.contains(audioFileArrayList.get(position)))
				cbView.setImageResource(R.drawable.cb_checked);
			else
				cbView.setImageResource(R.drawable.cb_unchecked);

			return vi;
		}
	}
}
