package dmt.magikcloud.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dmt.magikcloud.R;
import dmt.magikcloud.activity.ImageGridActivity;
import dmt.magikcloud.util.MediaManager;

import java.util.ArrayList;

/**
 * Fragment class that act as a simple class holder.
 */

@SuppressLint("ValidFragment")
public class AlbumListFragment extends Fragment implements AdapterView.OnItemClickListener {

	/** Represent activity object that is attach with this fragment object. */
	private Activity activity;
	/** Object of this fragment object that is attach with this fragment object. */
	private AlbumListFragment fragment;
	/** ListView object is use to show album list. */
	private ListView list;
	/** AlbumAdapter object is use as adapter for photo album list. */
	private AlbumAdapter adapter;
	/** ArrayList object is use to store all folder details that contains photos. */
	private ArrayList albumArrayList;

	/** Int variable use to get first index of visible list. */
	private int firstPosition;
	/** Int variable use to get last index of visible list. */
	private int lastPosition;
	/** Int constant for the fragment position. */
	private final int POSITION = 1;

	/**
	 * Public Fragment class Constructor.
	 */

	public AlbumListFragment() {
		// the system's re-creation (after a rotation) shows nothing until the screen replaces it
		this(new ArrayList());
	}

	/**
	 * Fragment class Constructor.
	 */

	public AlbumListFragment(ArrayList albumArrayList) {
		// Kept by reference. Each element is an Object[] read by index: 0 album name, 1 count
		// text, 2 thumbnail id as a decimal string, 3 and 4 passed to MediaManager.getPhoto, 5
		// rotation in degrees as an Integer.
		this.albumArrayList = albumArrayList;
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
		View view = inflater.inflate(R.layout.album_list_layout, null);

		list = (ListView) view.findViewById(R.id.album_list);
		list.setOnItemClickListener(this);

		adapter = new AlbumAdapter(activity);
		list.setAdapter(adapter);

		// Clamped to 0 because a list with no laid-out children can report -1 for its visible
		// positions.
		firstPosition = list.getFirstVisiblePosition();
		if (firstPosition < 0)
			firstPosition = 0;
		lastPosition = list.getLastVisiblePosition();
		if (lastPosition < 0)
			lastPosition = 0;

		return view;
	}

	/**
	 * Method call when user click on any index of album list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		// The row is read on the UI thread before the worker starts; position indexes
		// albumArrayList directly, matching getItemId.
		final Object[] prop = (Object[]) albumArrayList.get(position);

		// Photo loading runs off the UI thread; showing, cancelling and the toast are each posted
		// back through runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("Please wait ...");
				activity.runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.show();
					}
				});

				// Note the argument order: prop[4] first, then prop[3].
				ArrayList photoArrayList = MediaManager.getPhoto(activity,
						(String) prop[4], (String) prop[3]);

				// With an empty result the spinner is dismissed and a centred toast shown; no
				// activity is started.
				if (photoArrayList.size() == 0) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.cancel();
						}
					});

					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast toast = Toast.makeText(activity,
									"No photo found", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					});
				} else {
					Intent i = new Intent(activity, ImageGridActivity.class);
					i.putExtra("folderName", (String) prop[0]);
					i.putExtra("photoArrayList", photoArrayList);
					// Started from the activity, not the fragment, so the result with request code
					// 10 goes to the activity's onActivityResult.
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
			return albumArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return albumArrayList.get(position);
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
			// A fresh row is inflated on every call, so it never shows an image left from another
			// position.
			View vi = inflater.inflate(R.layout.album_list_row, null);

			// Even and odd rows alternate between two selectors.
			if (position % 2 == 0)
				vi.setBackgroundDrawable(activity.getResources().getDrawable(
						R.drawable.list_row_selector1));
			else
				vi.setBackgroundDrawable(activity.getResources().getDrawable(
						R.drawable.list_row_selector2));

			final Object[] prop = (Object[]) albumArrayList.get(position);

			TextView albumName = (TextView) vi.findViewById(R.id.album_name);
			albumName.setText((String) prop[0]);

			TextView totalFiles = (TextView) vi.findViewById(R.id.total_files);
			totalFiles.setText((String) prop[1]);

			final ImageView imageView = (ImageView) vi
					.findViewById(R.id.album_image);
			final ImageView albumFrameView = (ImageView) vi
					.findViewById(R.id.album_frame);

			new Thread(new Runnable() {
				public void run() {
					try {
						// ListView positions are read on the UI thread; the worker blocks on this
						// lock until that read has finished.
						final Object blocker = new Object();
						// set with the positions, so a notify that comes first is not lost
						final boolean[] read = new boolean[1];

						activity.runOnUiThread(new Runnable() {
							public void run() {
								firstPosition = list.getFirstVisiblePosition();
								if (firstPosition < 0)
									firstPosition = 0;
								lastPosition = list.getLastVisiblePosition();
								if (lastPosition < 0)
									lastPosition = 0;

								synchronized (blocker) {
									read[0] = true;
									blocker.notifyAll();
								}
							}
						});

						synchronized (blocker) {
							while (!read[0])
								blocker.wait();
						}

						// Only a row still on screen decodes its thumbnail. With positions 3 to 9
						// visible, row 12 skips the work.
						if ((position >= firstPosition)
								&& (position <= lastPosition)) {

							Bitmap bitmap = MediaManager
									.getThumbnailPhotoByID(activity, Long
											.parseLong((String) prop[2]));
							Matrix matrix = new Matrix();
							// prop[5] must be an Integer; any other type throws
							// ClassCastException, which is caught below.
							matrix.postRotate((Integer) prop[5]);
							final Bitmap rotateBitmap = Bitmap
									.createBitmap(bitmap, 0, 0,
											bitmap.getWidth(),
											bitmap.getHeight(), matrix, true);

							if (rotateBitmap != null) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										int width = albumFrameView.getWidth();
										int height = albumFrameView.getHeight();

										// The thumbnail takes 65% of the frame, centred. A 200x150
										// frame gives 130x97, because integer division truncates.
										RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
												(width * 65) / 100,
												(height * 65) / 100);
										params.addRule(
												RelativeLayout.CENTER_IN_PARENT,
												RelativeLayout.TRUE);
										imageView.setLayoutParams(params);

										imageView
												.setImageBitmap(rotateBitmap);
										imageView.setVisibility(View.VISIBLE);
									}
								});
							}
						}
					} catch (Exception e) {
						// Any failure here, such as an id that is not a number, is only logged,
						// and the image view is not made visible.
						e.printStackTrace();
					}
				}
			}).start();

			return vi;
		}
	}
}
