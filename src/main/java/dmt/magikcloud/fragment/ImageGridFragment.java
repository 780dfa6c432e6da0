/*
 * Shows one album's photos as a grid of thumbnails. Tapping a cell toggles it in a selection, a
 * long press opens the photo in another app, and the button passes the selection on for upload.
 * The fragment's handlers, the menu's worker threads and the nested adapter share the photo list
 * and the selection list. The adapter reads the selection to draw check marks and reads the
 * visible-range fields to decide which cells load a thumbnail. onCreateView must run before any
 * menu action, click or adapter call, because it sets the activity, button, grid and adapter they
 * use.
 */
package dmt.magikcloud.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dmt.magikcloud.R;
import dmt.magikcloud.engine.Handler;
import dmt.magikcloud.util.DeviceManager;
import dmt.magikcloud.util.MediaManager;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,View.OnClickListener
{
	private Activity activity;
	private final int POSITION = 1;
	/**
	 * Each entry is an Object array: slot 0 is an id string parsed as a long, slot 1 the file
	 * name, slot 2 the file path and slot 4 an Integer rotation in degrees.
	 */
	private ArrayList photoArrayList;
	private String folderName;
	private GridView gridView;
	private Button uploadBtn;
	/**
	 * Holds the same entry objects as photoArrayList, matched by ArrayList's equals-based contains
	 * and remove.
	 */
	private ArrayList selectedFiles;
	private int columnWidth;
	private ImageAdapter imageAdapter;
	/**
	 * firstPosition and lastPosition form the grid's inclusive visible range; they are written on
	 * the UI thread and read by the thumbnail threads.
	 */
	private int scrollState,firstPosition,lastPosition;

	public ImageGridFragment()
	{
		// the system's re-creation (after a rotation) shows nothing until the screen replaces it
		this(new ArrayList(), "");
	}

	public ImageGridFragment(ArrayList photoArrayList,String folderName) 
	{
		this.photoArrayList = photoArrayList;
		this.folderName = folderName;
		selectedFiles=new ArrayList();
		// Placeholder only; onCreateView replaces it with a size derived from the screen.
		columnWidth=125;
		scrollState = 0;
		firstPosition = lastPosition = 0;

	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is never called, so the two selection
		// items never appear.
		setHasOptionsMenu(true);
	}
	@Override
	public void onStart() 
	{
		super.onStart();    
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		// Item ids 0 and 1 are the cases matched in onOptionsItemSelected.
		menu.add(0, 0, 0, "Select All").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 1, 0, "Deselect All").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		case 0:
			// The loop runs off the UI thread and posts each change of the selection to the UI
			// thread, which redraws the grid once the loop ends.
			new Thread(new Runnable() 
			{
				public void run()
				{
					activity.runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							// The label shows the full list size up front, before the entries are
							// posted into the selection.
							uploadBtn.setText("Selected photo ("+photoArrayList.size()+"), Next");
							uploadBtn.setEnabled(true);

						}
					});
					for(int i=0;i<photoArrayList.size();i++)
					{
						while (i > photoArrayList.size()-1)
						{
							try 
							{
								Thread.sleep(250);
							} 
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}	
							activity.runOnUiThread(new Runnable() 
							{
								public void run() 
								{
									imageAdapter.notifyDataSetChanged();
								}
							});	
						}
						final Object photo = photoArrayList.get(i);
						activity.runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								// The contains check stops an entry from being added twice when
								// Select All runs again or some photos were already tapped.
								if(!selectedFiles.contains(photo))
									selectedFiles.add(photo);
							}
						});
					}
					activity.runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							imageAdapter.notifyDataSetChanged();
						}
					});
				}
			}).start();

			break;
		case 1:
			new Thread(new Runnable() 
			{
				public void run()
				{
					activity.runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							uploadBtn.setText("No photo selected");
							uploadBtn.setEnabled(false);
						}
					});
					for(int i=0;i<photoArrayList.size();i++)
					{
						while (i > photoArrayList.size()-1)
						{
							try 
							{
								Thread.sleep(250);
							} 
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}	
							activity.runOnUiThread(new Runnable() 
							{
								public void run() 
								{
									imageAdapter.notifyDataSetChanged();
								}
							});	
						}
						final Object photo = photoArrayList.get(i);
						activity.runOnUiThread(new Runnable() 
						{
							public void run() 
							{
								// remove(Object) drops only the first equal element.
								if(selectedFiles.contains(photo))
									selectedFiles.remove(photo);
							}
						});
					}
					activity.runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							imageAdapter.notifyDataSetChanged();
						}
					});
				}
			}).start();

			break;
		}
		return true;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		activity = getActivity();

		// Uses the shorter screen side so the column size is the same in both orientations, e.g. a
		// 1080 by 1920 screen gives 1080/4-20 = 250.
		if(DeviceManager.getScreenWidth(activity)> DeviceManager.getScreenHeight(activity))
			columnWidth=DeviceManager.getScreenHeight(activity)/4-20;
		else
			columnWidth=DeviceManager.getScreenWidth(activity)/4-20;

		View view = inflater.inflate(R.layout.image_grid_layout,null);
		TextView path=(TextView) view.findViewById(R.id.path);
		path.setText(" Album : "+folderName);
		uploadBtn = (Button) view.findViewById(R.id.uploadBtn);
		uploadBtn.setOnClickListener(this);
		gridView = (GridView) view.findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		gridView.setColumnWidth(columnWidth);
		gridView.setPadding(10,10,10,10);
		imageAdapter=new ImageAdapter(activity);
		gridView.setAdapter(imageAdapter);
		gridView.setSmoothScrollbarEnabled(true);
		// Before the grid has children, the last visible position can be -1, so both values are
		// clamped to 0.
		firstPosition = gridView.getFirstVisiblePosition(); //inclusive
		if(firstPosition < 0)
			firstPosition = 0;
		lastPosition = gridView.getLastVisiblePosition(); //inclusive
		if(lastPosition < 0)
			lastPosition = 0;


		return view;
	} 
	

	public void onItemClick(AdapterView<?> parent, View view, int position,long id)
	{
		ImageView cbView = (ImageView) view.findViewById(R.id.gridImgCB);

		// The check mark's visibility stands for the selection state of the cell: GONE means not
		// yet selected.
		if(cbView.getVisibility()==View.GONE)
		{
			selectedFiles.add(photoArrayList.get(position));
			cbView.setVisibility(View.VISIBLE);
		}
		else if(cbView.getVisibility()==View.VISIBLE)
		{
			selectedFiles.remove(photoArrayList.get(position));
			cbView.setVisibility(View.GONE);
		}
		// For example, three selected photos give the label "Selected photo (3), Next", and zero
		// disables the button.
		if(selectedFiles.size()==0)
		{
			uploadBtn.setText("No photo selected");
			uploadBtn.setEnabled(false);
		}
		else
		{
			uploadBtn.setText("Selected photo ("+selectedFiles.size()+"), Next");
			uploadBtn.setEnabled(true);
		}
	}
	public boolean onItemLongClick(AdapterView<?> parent, View item,int position, long id) 
	{
		// The position indexes photoArrayList directly because the adapter's items mirror that
		// list one to one.
		Object[] prop = (Object[]) photoArrayList.get(position);
		Intent it = new Intent(Intent.ACTION_VIEW);
		// prop[2] holds the file path, prop[1] the file name
		it.setDataAndType(Uri.fromFile(new File((String) prop[2])), URLConnection.guessContentTypeFromName((String) prop[1]));
		// If no app handles the type, or the platform rejects the file Uri, a dialog naming the
		// file replaces the launch.
		try
		{
			startActivity(it);
		}
		catch (ActivityNotFoundException | FileUriExposedException e)
		{
			new AlertDialog.Builder(activity).setIcon(R.drawable.ic_launcher)
				.setTitle("[" + prop[1] + "] can't be opened!").setPositiveButton("OK", null).show();
		}
		// Returning true consumes the long press so the grid does not also deliver a click that
		// would toggle the selection.
		return true;
	}
	public void onClick(View view) 
	{
		// Passes the selection list itself, in upload mode, to the server chooser.
		Handler.showServerList(activity, "", selectedFiles, "", Handler.UPLOAD);
	}


	/**
	 * Builds one grid cell per photo entry, showing a check mark for selected entries and loading
	 * thumbnails on background threads.
	 */
	public class ImageAdapter extends BaseAdapter 
	{
		private LayoutInflater inflater;
		private Activity activity;

		public ImageAdapter(Activity activity) 
		{
			this.activity = activity;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public int getCount() 
		{
			return photoArrayList.size();
		}
		public Object getItem(int position) 
		{
			return photoArrayList.get(position);
		}
		public long getItemId(int position) 
		{
			// Every item reports id 0; nothing here looks items up by id.
			return 0;
		}
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// convertView is never reused, so every call inflates a fresh cell and starts its own
			// loader thread.
			final RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.image_grid_view, null);
			final Object[] prop=(Object[]) photoArrayList.get(position);
			final ImageView imageView=(ImageView) view.findViewById(R.id.gridImg);

			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Keeps the image square: the column width minus the cell's padding on each axis.
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(columnWidth - view.getPaddingLeft()- view.getPaddingRight(),columnWidth - view.getPaddingTop()- view.getPaddingBottom()));

			final ImageView cbView = (ImageView) view.findViewById(R.id.gridImgCB);

			// getView runs on the UI thread, so the posted runnable executes at once.
			if(selectedFiles.contains(photoArrayList.get(position)))
			{
				activity.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						cbView.setVisibility(View.VISIBLE);
					}
				});
			}

			// Each loader refreshes the visible range on the UI thread, then decodes, rotates and
			// posts the thumbnail.
			new Thread(new Runnable() 
			{
				
				public void run() 
				{
					try
					{
					    
						final Object blocker = new Object();
						// Hold the lock while posting so the UI thread's notify cannot precede the wait
						synchronized(blocker)
						{
							activity.runOnUiThread(new Runnable()
							{
								public void run() 
								{
									firstPosition = gridView.getFirstVisiblePosition(); //inclusive
									if(firstPosition < 0)
										firstPosition = 0;
									lastPosition = gridView.getLastVisiblePosition(); //inclusive
									if(lastPosition < 0)
										lastPosition = 0;
									
									synchronized(blocker)
									{
										blocker.notifyAll();
									}
								}
							});	
							// wait releases blocker's lock, letting the UI runnable enter and
							// notify once the range fields are updated.
							blocker.wait();
						}

						// Cells outside the visible range get no image; e.g. with positions 0 to
						// 11 visible, position 15 is skipped.
						if((position >= firstPosition) && (position <= lastPosition))
						{
							Bitmap bitmap=MediaManager.getThumbnailPhotoByID(activity, Long.parseLong((String)prop[0]));
							Matrix matrix = new Matrix();
							// Rotates by slot 4's degrees; createBitmap with filtering gives a new
							// bitmap sized to the rotated bounds.
							matrix.postRotate((Integer)prop[4]);
							final Bitmap rotateBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
							if(rotateBitmap!=null)
							{
								activity.runOnUiThread(new Runnable()
								{
									public void run() 
									{
										imageView.setImageBitmap(rotateBitmap);
									}
								});	
							}
						}
					}
					catch(Exception e)
					{
						// A bad id string, a null thumbnail or a failed rotation lands here, and
						// the cell is left without an image.
						e.printStackTrace();
					}
				}
			}).start();

			return view;
		}

	}



}
