/*
 * Shows one directory of a remote server listing as a selectable list of folders and files, or a
 * connection-error screen with a retry button when either list is null. Row positions follow one
 * rule, shared by onItemClick and ServerListAdapter: an Up row at 0 when dirName is non-empty,
 * then folders, then files. Tapping Up or a folder asks Handler.showServerList for another
 * listing, while tapping a file toggles it in selectedFiles and the download button then hands
 * that list to Handler.downloadFile. Image rows start a worker thread that reads the visible range
 * on the UI thread and fetches a thumbnail only for a visible row.
 */
package dmt.magikcloud.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

@SuppressLint("ValidFragment")
public class MyCloudFragment extends Fragment implements OnItemClickListener, OnClickListener
{
	/**
	 * Current path, where the empty string means the root and hides the Up row; children are
	 * formed by plain concatenation, so folder entries carry their own leading slash, e.g. "/a"
	 * plus "/b" gives "/a/b".
	 */
	private String				dirName			= new String();
	private ArrayList			folderArrayList	= new ArrayList();
	/**
	 * Each element is an Object array whose index 1 is the file name and index 2 is the argument
	 * passed to getSmallPic; selection matches these elements with contains and remove.
	 */
	private ArrayList			fileArrayList	= new ArrayList();
	private ListView			listView;
	private TextView			path;
	private Activity			activity;
	private ServerListAdapter	serverListAdapter;
	private ArrayList			selectedFiles	= new ArrayList();
	/**
	 * Kept equal to the size of selectedFiles by incrementing and decrementing it in step with
	 * each add and remove.
	 */
	private int					selectedCount	= 0;
	private Button				downloadBtn;
	private Button				tryAgainBtn;
	/**
	 * Written on the UI thread and read by thumbnail worker threads after the handshake in
	 * getView.
	 */
	private int					firstPosition;
	private int					lastPosition;

	public MyCloudFragment()
	{
	}

	/**
	 * Null lists make onCreateView build the connection-error screen instead of the list.
	 */
	public MyCloudFragment(String dirName, ArrayList folderArrayList, ArrayList fileArrayList)
	{
	this.dirName = dirName;
	this.folderArrayList = folderArrayList;
	this.fileArrayList = fileArrayList;
	selectedFiles = new ArrayList();
	selectedCount = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

	activity = getActivity();
	View view;

	if (folderArrayList != null && fileArrayList != null)
	{
		view = inflater.inflate(R.layout.server_list_layout, null);
		path = (TextView) view.findViewById(R.id.path);
		path.setText(" Location : My Cloud" + dirName);

		listView = (ListView) view.findViewById(R.id.server_list);
		serverListAdapter = new ServerListAdapter(activity);
		listView.setAdapter(serverListAdapter);
		listView.setOnItemClickListener(this);

		// Before the list is laid out the last visible position can be negative, so both bounds
		// are clamped to 0.
		firstPosition = listView.getFirstVisiblePosition();
		if (firstPosition < 0)
		    firstPosition = 0;
		lastPosition = listView.getLastVisiblePosition();
		if (lastPosition < 0)
		    lastPosition = 0;

		downloadBtn = (Button) view.findViewById(R.id.uploadDownloadBtn);
		// The button stays disabled until at least one file is selected.
		downloadBtn.setText("No file selected");
		downloadBtn.setEnabled(false);
		downloadBtn.setOnClickListener(this);
	}
	else
	{
		final ImageView img = new ImageView(activity);
		img.setImageDrawable(activity.getResources().getDrawable(R.drawable.error));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 20, 0, 20);

		final TextView label = new TextView(activity);
		label.setTextColor(Color.WHITE);
		label.setText("Connection Error!");
		label.setLayoutParams(lp);

		tryAgainBtn = new Button(activity);
		tryAgainBtn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tryAgainBtn.setText("Try again");
		tryAgainBtn.setOnClickListener(this);

		final LinearLayout ll = new LinearLayout(activity);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);

		ll.addView(img);
		ll.addView(label);
		ll.addView(tryAgainBtn);

		view = ll;
	}
	return view;
	}

	@Override
	public void onClick(View view)
	{
	// Any click that is not the retry button comes from the download button, which is enabled only
	// while selectedCount is above 0.
	if (view == tryAgainBtn)
		Handler.showServerList(getActivity(), dirName, new ArrayList(), dirName, Handler.DOWNLOAD);
	else
		Handler.downloadFile(activity, selectedFiles, dirName);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	// The two branches do the same work and differ only by the one-row shift that the Up row adds
	// below the root.
	if (dirName.length() > 0)
	{
		switch (position)
		{
			case 0:
			{
				// Up drops the last segment: "/a/b" becomes "/a", and "/a" becomes "/", which
				// falls back to the root listing "" because it has no slash.
				if (dirName.indexOf("/") > -1)
				{
					String prevDir = dirName.substring(0, dirName.lastIndexOf('/'));
					Handler.showServerList(getActivity(), prevDir, new ArrayList(), prevDir, Handler.DOWNLOAD);
				}
				else
					Handler.showServerList(getActivity(), "", new ArrayList(), "", Handler.DOWNLOAD);

				break;
			}

			default:
			{
				// Folders come first, so row 3 with two folders maps to file index 3 - 1 - 2 = 0.
				if (folderArrayList.size() > position - 1)
				{
					String folderName = (String) folderArrayList.get(position - 1);
					String nextDirName = dirName + folderName;

					Handler.showServerList(getActivity(), nextDirName, new ArrayList(), nextDirName, Handler.DOWNLOAD);
				}
				else
				{
					int i = position - 1 - folderArrayList.size();
					// The tapped row's checkbox is flipped in place, and getView redraws it from
					// selectedFiles when the row is rebuilt.
					ImageView cbView = (ImageView) view.findViewById(R.id.server_list_right_image);
					if (selectedFiles.contains(fileArrayList.get(i)))
					{
						cbView.setImageResource(R.drawable.cb_unchecked);
						selectedFiles.remove(fileArrayList.get(i));
						selectedCount = selectedCount - 1;
					}
					else
					{
						cbView.setImageResource(R.drawable.cb_checked);
						selectedFiles.add(fileArrayList.get(i));
						selectedCount = selectedCount + 1;
					}

					// The label shows the running count, e.g. "Selected file (2), Download".
					if (selectedCount == 0)
					{
						downloadBtn.setText("No file selected");
						downloadBtn.setEnabled(false);
					}
					else
					{
						downloadBtn.setText("Selected file (" + selectedCount + "), Download");
						downloadBtn.setEnabled(true);
					}
				}
			}
		}
	}
	else
	{
		// At the root there is no Up row, so positions index the folder and file lists directly.
		if (folderArrayList.size() > position)
		{
			String folderName = (String) folderArrayList.get(position);
			String nextDirName = dirName + folderName;
			Handler.showServerList(getActivity(), nextDirName, new ArrayList(), nextDirName, Handler.DOWNLOAD);
		}
		else
		{
			int i = position - folderArrayList.size();
			ImageView cbView = (ImageView) view.findViewById(R.id.server_list_right_image);
			if (selectedFiles.contains(fileArrayList.get(i)))
			{
				cbView.setImageResource(R.drawable.cb_unchecked);
				selectedFiles.remove(fileArrayList.get(i));
				selectedCount = selectedCount - 1;
			}
			else
			{
				cbView.setImageResource(R.drawable.cb_checked);
				selectedFiles.add(fileArrayList.get(i));
				selectedCount = selectedCount + 1;
			}

			if (selectedCount == 0)
			{
				downloadBtn.setText("No file selected");
				downloadBtn.setEnabled(false);
			}
			else
			{
				downloadBtn.setText("Selected file (" + selectedCount + "), Download");
				downloadBtn.setEnabled(true);
			}
		}
	}
	}

	public class ServerListAdapter extends BaseAdapter
	{

	private LayoutInflater	inflater;
	private Activity		activity;

	public ServerListAdapter(Activity a)
	{
		activity = a;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		// With two folders and three files the count is 5 at the root and 6 inside a directory.
		return (dirName.length() > 0) ? folderArrayList.size() + fileArrayList.size() + 1
			: folderArrayList.size() + fileArrayList.size();
	}

	@Override
	public Object getItem(int position)
	{
		// The Up row has no backing element and yields an empty string; it shifts the rows
		// below it by one.
		int index = (dirName.length() > 0) ? position - 1 : position;
		return (dirName.length() > 0 && position == 0) ? "" : (folderArrayList.size() > index) ? folderArrayList.get(index)
			: fileArrayList.get(index - folderArrayList.size());
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		final int finalPosition = position;
		// A fresh row is inflated on every call, so each thumbnail thread writes only to the
		// ImageView of the row it was started for.
		View vi = inflater.inflate(R.layout.server_list_row, null);

		// Backgrounds alternate by raw position, counting the Up row.
		if (position % 2 == 0)
			vi.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_row_selector1));
		else
			vi.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_row_selector2));

		if (dirName.length() > 0 && position == 0)
		{
			TextView textView = (TextView) vi.findViewById(R.id.server_list_name);
			textView.setText("Up");

			ImageView imgView = (ImageView) vi.findViewById(R.id.server_list_image);
			imgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.up));
		}
		else
		{
			// The shift makes position a folder index, and after subtracting the folder count a
			// file index.
			if (dirName.length() > 0)
			    position--;

			if (folderArrayList.size() > position)
			{
				String folderName = (String) folderArrayList.get(position);
				// Only a single leading slash is removed for display, and the stored name keeps it
				// for path building.
				if (folderName.indexOf("/") == 0)
				    folderName = folderName.substring(1);

				TextView textView = (TextView) vi.findViewById(R.id.server_list_name);
				textView.setText(folderName);
			}
			else
			{
				position -= folderArrayList.size();

				final Object[] prop = (Object[]) fileArrayList.get(position);
				String fileName = (String) prop[1];
				TextView textView = (TextView) vi.findViewById(R.id.server_list_name);
				textView.setText(fileName);

				final ImageView imgView = (ImageView) vi.findViewById(R.id.server_list_image);

				// Each media type gets a placeholder icon; only images go on to a network
				// thumbnail load.
				switch (MIMETypeAssociations.getMediaType(fileName))
				{
					case MIMETypeAssociations.MEDIA_TYPE_IMAGE:
					{
						imgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.photo_file));

						// One worker thread is started per image row, each time the row is
						// rebuilt.
						new Thread(new Runnable()
						{
							public void run()
							{
								try
								{
									if (fileArrayList != null)
									{
										// The worker blocks on this monitor until the UI-thread
										// task has stored the visible range, because ListView must
										// be read on the UI thread.
										final Object blocker = new Object();
										// set with the positions, so a notify that comes first is not lost
										final boolean[] read = new boolean[1];

										// Read the visible row range on the UI thread, then load the thumbnail only if this row is visible
										activity.runOnUiThread(new Runnable()
										{
											public void run()
											{
												firstPosition = listView.getFirstVisiblePosition();
												if (firstPosition < 0)
												    firstPosition = 0;
												lastPosition = listView.getLastVisiblePosition();
												if (lastPosition < 0)
												    lastPosition = 0;

												synchronized (blocker)
												{
													read[0] = true;
													blocker.notifyAll();
												}
											}
										});

										synchronized (blocker)
										{
											while (!read[0])
												blocker.wait();
										}

										// finalPosition is the raw adapter position, including the
										// Up row, which is the same numbering that
										// getFirstVisiblePosition and getLastVisiblePosition use.
										if (finalPosition >= firstPosition && finalPosition <= lastPosition)
										{
											// The server address is read from the "URL"
											// preference, and a new connection is opened for each
											// thumbnail and closed in the finally block.
											final String serverUrl = SharedPreferencesStorage.getStringValue(activity,
												"URL");
											InternetConnection con = new InternetConnection(serverUrl, InternetConnection.HTTP);

											try
											{
												con.connect();
												try
												{
													byte[] data = con.getSmallPic(InternetConnection.HTTP, (String) prop[2]);

													if (data != null && data.length > 0)
													{
														final BitmapFactory.Options options = new BitmapFactory.Options();
														// The first decode reads only the image bounds,
														// which ImageUtil.CalculateInSampleSize weighs
														// against the view size before the full decode.
														options.inJustDecodeBounds = true;

														BitmapFactory.decodeByteArray(data, 0, data.length, options);
														options.inSampleSize = ImageUtil.CalculateInSampleSize(options,
															imgView.getWidth(), imgView.getHeight());

														options.inJustDecodeBounds = false;

														final Bitmap finalBitmap = BitmapFactory.decodeByteArray(data,
															0, data.length, options);

														// View changes are posted back to the UI thread,
														// since this code runs on the worker.
														activity.runOnUiThread(new Runnable()
														{
															public void run()
															{
																// The view is fixed at its current width and height
																// and centered, so the decoded bitmap does not
																// resize the row.
																RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
																	imgView.getWidth(), imgView.getHeight());
																params.addRule(RelativeLayout.CENTER_IN_PARENT);
																imgView.setLayoutParams(params);
																imgView.setImageBitmap(finalBitmap);
															}
														});
													}
												}
												catch (Exception e)
												{
													// A failed fetch is only logged, and the row keeps
													// its placeholder icon.
													e.printStackTrace();
													System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~err1 = " + e.getMessage());
												}
											}
											catch (Exception e)
											{
												e.printStackTrace();
												System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~err2 = " + e.getMessage());
											}
											finally
											{
												if (con != null)
												{
													try
													{
														con.disconnect();
													}
													catch (Exception e)
													{
														e.printStackTrace();
													}
												}
											}
										}
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}).start();
					}
					break;

					case MIMETypeAssociations.MEDIA_TYPE_AUDIO:
					{
						imgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.music_file));
					}
					break;

					case MIMETypeAssociations.MEDIA_TYPE_VIDEO:
					{
						imgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.video_file));
					}
					break;

					default:
					{
						imgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.file));
					}
				}

				// The checkbox is restored from selectedFiles so a row rebuilt by scrolling keeps
				// its selection state.
				ImageView rightImgView = (ImageView) vi.findViewById(R.id.server_list_right_image);
				if (selectedFiles.contains(fileArrayList.get(position)))
					rightImgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.cb_checked));
				else
					rightImgView.setImageDrawable(activity.getResources().getDrawable(R.drawable.cb_unchecked));
			}
		}

		return vi;
	}
	}
}
