/*
 * Runs the app's server actions: login, batch upload, batch download, listing a server folder, and
 * sign-up. Each method opens an InternetConnection to a URL and closes it in a finally block; all
 * except signup do their work on a new thread and reach the screen only through runOnUiThread. The
 * threaded methods share the static fields isCancel, retry, fileName and blocker, and each run
 * resets the ones it uses at its start, so runs that overlap see each other's values. The URL,
 * USERNAME and SESSION values that authentication stores in shared preferences are what the later
 * methods read back for every request.
 */
package dmt.magikcloud.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import dmt.magikcloud.R;
import dmt.magikcloud.activity.LoginActivity;
import dmt.magikcloud.activity.MainActivity;
import dmt.magikcloud.activity.UploadFileListActivity;
import dmt.magikcloud.fragment.MyCloudFragment;
import dmt.magikcloud.fragment.ProcessDialog;
import dmt.magikcloud.io.InternetConnection;
import dmt.magikcloud.storage.SharedPreferencesStorage;
import dmt.magikcloud.util.PhoneManager;
import dmt.magikcloud.util.XMLParser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Handler 
{
    /**
     * Values for the type argument of showServerList: DOWNLOAD shows the listing in
     * MyCloudFragment, while UPLOAD opens UploadFileListActivity.
     */
    public static final int UPLOAD = 1;
    public static final int DOWNLOAD = 0;
    
    /**
     * Logs in on a new thread and returns at once, so the result reaches the user only through
     * posted UI work. ERRCODE 1 stores the session and credentials, starts MainActivity and
     * finishes the calling activity; every other reply, or a missing ERRCODE, cancels the spinner
     * and shows a toast.
     */
    public static void authentication(final Activity activity, final String username, final String password, final String url)
    {
    	// Created on the calling thread but configured inside the worker; it is shown and
    	// cancelled only through runOnUiThread.
    	final ProgressDialog progressDialog = new ProgressDialog(activity);
    	
    	new Thread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				// Cleared for this attempt; the dismiss listener below sets it whenever the
				// spinner closes, whether the user closed it or one of the cancel calls in this
				// method did.
				isCancel = false;
				
				final InternetConnection con = new InternetConnection(url, InternetConnection.HTTP);
				
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        progressDialog.setTitle("Please wait");
		        progressDialog.setMessage("Loading please wait...");
		        // Closing the spinner marks the attempt cancelled and closes the connection if it
		        // is still open; the isOpen guard avoids a second disconnect when the finally
		        // block has already closed it.
		        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		        {
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						isCancel = true;
						if(con.isOpen())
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
				});
		        
		        // Posted instead of called directly, because the worker thread must not touch
		        // views.
		        activity.runOnUiThread(new Runnable()
		   		{
		   			@Override
		   			public void run() 
		   			{
		   				progressDialog.show();
		   			}
		   		});

				try 
				{
					con.connect();
			    	// Sends the username and password together with the device IMEI from
			    	// PhoneManager; only the SESSION and ERRCODE entries of the returned table are
			    	// used here.
			    	Hashtable<String, String> hash  	= con.authentication(InternetConnection.HTTP, username, password, PhoneManager.getImei(activity));
			    	// Stays empty when the reply has no SESSION entry, and in that case the empty
			    	// value is what gets stored on success.
			    	String 					  session	= new String();	
					if(hash.get("SESSION") != null)
						session									= hash.get("SESSION");
					if(hash.get("ERRCODE") != null)
					{
						/**
						 * ERRCODE = 1 => no error
						 * ERRCODE = 2 => not valid username or password
						 * ERRCODE = 0 => server error
						 * ELSE 	   => other error
						 */
						if(hash.get("ERRCODE").equals("1"))
						{
							// These four keys are what uploadFile, downloadFile and showServerList
							// read back to open their own connections and identify the user.
							SharedPreferencesStorage.setStringValue(activity, "SESSION", session);
						    SharedPreferencesStorage.setStringValue(activity, "USERNAME", username);
						    SharedPreferencesStorage.setStringValue(activity, "PASSWORD", password);
						    SharedPreferencesStorage.setStringValue(activity, "URL", url);
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
							    	Intent i = new Intent(activity, MainActivity.class);
							    	i.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
									activity.startActivity(i);
									// Finishing the login activity once MainActivity starts keeps
									// it off the back stack.
									activity.finish();
								}
							});
							// Cancelling also fires the dismiss listener, which sets isCancel and
							// disconnects if the connection is still open; the finally block uses
							// the same isOpen guard, so whichever runs second skips the
							// disconnect.
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
							    	progressDialog.cancel();
								}
							});
						}
						else if(hash.get("ERRCODE").equals("2"))
						{
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
							    	progressDialog.cancel();
								}
							});
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast toast = Toast.makeText(activity, "Invalid username or password", 2000);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							});
						}
						else if(hash.get("ERRCODE").equals("0"))
						{
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
							    	progressDialog.cancel();
								}
							});
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast toast = Toast.makeText(activity, "Server error", 2000);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							});
						}
						else
						{
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
							    	progressDialog.cancel();
								}
							});
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast toast = Toast.makeText(activity, "Login failed.\nPlease try again.", 2000);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							});
						}
					}
					else
					{
						// Reached when the reply has no ERRCODE entry at all; it is handled the
						// same way as an unknown code.
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
						    	progressDialog.cancel();
							}
						});
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast toast = Toast.makeText(activity, "Login failed.\nPlease try again.", 2000);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
					}
			    } 
				catch(Exception e)
				{
					e.printStackTrace();
					// Read before the cancel below is posted: its dismiss listener sets isCancel
					// too, so only a spinner the user closed before the failure hides the error.
					final boolean closedByUser = isCancel;
					
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
					    	progressDialog.cancel();
						}
					});
					
					if(!closedByUser)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast toast = Toast.makeText(activity, "Connection error.", 2000);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
					}
				}
				finally
			    {
			    	// Runs on every path, including success, so the connection is always released.
			    	// A disconnect failure is only logged.
			    	if(con.isOpen())
			    	{
			    		try
			    		{
			    			con.disconnect();
			    		}
			    		catch(Exception e)
			    		{
			    			e.printStackTrace();
			    		}
			    	}
			    }
			}
		}).start();
    }
    
    /**
     * Uploads each entry of selectedFiles into the server folder dirName on a new thread, one file
     * at a time over a single connection. Each entry must be an Object[] whose index 1 is the file
     * name and index 2 the local path. A failed file pauses the batch on a retry question. When
     * every file has gone through, the dialog closes, the activity finishes and a Completed toast
     * appears.
     */
    public static void uploadFile(final Activity activity, final ArrayList selectedFiles, final String dirName)
    {
    	// The last argument is the file count, which sets the progress/total label; for example,
    	// after the second of five files the label reads 2/5 and 40%.
    	final ProcessDialog processDialog = new ProcessDialog(activity, 0, 0, 0, selectedFiles.size());
    	
    	new Thread(new Runnable() {
			@Override
			public void run() 
			{
		    	// PROCESSING_STATUS is set true for the whole run. Only the Stop button below sets
		    	// it back to false.
		    	SharedPreferencesStorage.setStringValue(activity, "PROCESSING_STATUS", String.valueOf(true));
				// Shared state is reset for this run. blocker is replaced with a fresh object,
				// which the retry dialog's listener notifies to wake this thread.
				retry = true;
				isCancel = false;
				blocker = new Object();
				
				final InternetConnection con = new InternetConnection(SharedPreferencesStorage.getStringValue(activity, "URL"), InternetConnection.HTTP);
				
				// Stop closes the dialog, flags the run as cancelled and disconnects; the loop
				// condition and the checks in the retry handler then see isCancel and end the
				// batch.
				processDialog.setNegativeButton("Stop", new DialogInterface.OnClickListener() 
		        {
		           public void onClick(DialogInterface dialog, int id) 
		           {
		        	    dialog.cancel();
				    	SharedPreferencesStorage.setStringValue(activity, "PROCESSING_STATUS", String.valueOf(false));
		        	   
		        	    isCancel = true;
						if(con.isOpen())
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
		        });
				
				activity.runOnUiThread(new Runnable()
		   		{
		   			@Override
		   			public void run() 
		   			{
		   				processDialog.setDialogTitle("Connecting...");
		   				processDialog.showDialog();
		   			}
		   		});
				
		    	try
		    	{
		    		con.connect();
		    		
		    		
		    		// i advances only after the inner retry loop ends, so a retried file keeps its
		    		// index. isCancel is checked before each file starts.
		    		for(int i=0;i<selectedFiles.size() && !isCancel;)
		    		{
		    			final Object[] prop = (Object[]) selectedFiles.get(i);
		    			// Kept in the static field because the posted label update reads it later,
		    			// and a failed attempt may replace it with the name found in the error
		    			// text.
		    			fileName 				= (String)prop[1];
		    			activity.runOnUiThread(new Runnable()
			    		{
			    			@Override
			    			public void run() 
			    			{
			    				processDialog.setDialogTitle("Uploading...");
				    			processDialog.setFileLabel(fileName);
			    				// Percent of files finished so far; for example, 1 of 4 done gives
			    				// (int)(1.0 / 4 * 100) = 25.
			    				double 	dTot 	= Double.parseDouble(String.valueOf(processDialog.getTotalProgress()));
					    		double  dMax 	= Double.parseDouble(String.valueOf(processDialog.getTotalMax()));
					    		int 	percent = (int)(dTot / dMax * 100);
					    		processDialog.setPercentLabel(percent + "%");
					    		processDialog.setCountLabel(processDialog.getTotalProgress() + "/" + processDialog.getTotalMax());
			    			}
			    		});
		    			// Patch to start from, 0 for each new file. A failed attempt may set it
		    			// from the error text, and the next attempt then passes that patch as the
		    			// last argument.
		    			int currPatch = 0;
		    			// retry stays true until an attempt succeeds or the user declines to try
		    			// again in the dialog.
		    			for(retry = true;retry;)
		    			{
		    				try
		    				{
		    					String fileFullPath = (String)prop[2];
		    					con.uploadFile(activity, InternetConnection.HTTP, null, SharedPreferencesStorage.getStringValue(activity, "USERNAME"), SharedPreferencesStorage.getStringValue(activity, "SESSION"), dirName, fileName, processDialog, fileFullPath, currPatch);
		    					// A final copy of i + 1 is needed because the runnable cannot
		    					// capture the loop variable i, which keeps changing.
		    					final int count = i+1;
		    					activity.runOnUiThread(new Runnable()
					    		{
					    			@Override
					    			public void run() 
					    			{
					    				processDialog.setTotalProgress(count);
					    				double 	dTot 	= Double.parseDouble(String.valueOf(processDialog.getTotalProgress()));
							    		double  dMax 	= Double.parseDouble(String.valueOf(processDialog.getTotalMax()));
							    		int 	percent = (int)(dTot / dMax * 100);
							    		
							    		processDialog.setPercentLabel(percent + "%");
							    		processDialog.setCountLabel(processDialog.getTotalProgress() + "/" + processDialog.getTotalMax());
					    			}
					    		});
					    		retry = false;
		    				}
		    				catch(Exception e)
		    				{
		    					// When the run is cancelled, or retry is already cleared, the
		    					// failure becomes the ERRCODE=3 marker, which the outer catch
		    					// closes without showing a toast.
		    					if(!retry || isCancel)
		    		    		{
		    						throw new Exception("ERRCODE=3");
		    		    		}
		    					e.printStackTrace();
		    					// Only error text that contains a ':' is read for resume data;
		    					// without one, fileName and currPatch keep their current values.
		    					if(e.getMessage().indexOf(":") > -1)
		    					{
		    						// the part after the last ':' holds the file name and the patch to resume from
		    						String patchNumberRemainingPlusLen = (e.getMessage()).substring(e.getMessage().lastIndexOf(':')+1);
		    						try
		    						{
		    							// Fields are separated by \001. For example, a tail of
		    							// report.txt, \001, 7 gives fileName report.txt and
		    							// currPatch 7. A tail that does not parse is only logged,
		    							// and the values it had not yet set keep their old values.
		    							StringTokenizer st 						= new StringTokenizer(patchNumberRemainingPlusLen, "\001");
			    						fileName 								= st.nextToken();
			    						currPatch 								= Integer.parseInt(st.nextToken());
		    						}
		    						catch(Exception err)
		    						{
		    							err.printStackTrace();
		    						}
		    					}
		    					// Runs on the UI thread when the user answers. Both buttons wake
		    					// the waiting worker, but only BUTTON_POSITIVE, which is labelled
		    					// No below, clears retry so that the worker gives up.
		    					final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
			    				{
			    				    @Override
			    				    public void onClick(DialogInterface dialog, int which) 
			    				    {
			    				        switch (which)
			    				        {
			    				        case DialogInterface.BUTTON_POSITIVE:
			    				            retry = false;
			    				            synchronized (blocker)
			    				            {
			    				                blocker.notify();
			    				            }
			    				            break;

			    				        case DialogInterface.BUTTON_NEGATIVE:
			    			            synchronized (blocker)
			    			            {
			    			            	blocker.notify();
			    			            }
			    				            break;
			    				        }
			    				    }
			    				};

		    					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    					activity.runOnUiThread(new Runnable()
			    				{
			    					@Override
			    					public void run() 
			    					{
			    						String errMsg = e.getMessage();
										// The title shows the error text up to the first \001, or all of it
										// when it has none. Only Yes or No closes the question.
										builder.setTitle("Upload Error:" + (errMsg.indexOf("\001") > -1 ? errMsg.substring(0, errMsg.indexOf("\001")) : errMsg))
			    					        .setMessage("Do you want to try again?").setPositiveButton("No", dialogClickListener)
			    					        .setNegativeButton("Yes", dialogClickListener).setCancelable(false).show();
			    					}
			    				});
		    					// wait until the user answers the retry dialog
		    					synchronized (blocker)
					            {
		    						// wait releases blocker while it sleeps, which lets the
		    						// listener enter its synchronized block and call notify once
		    						// the user answers.
		    						blocker.wait();
					            }
		    		    		// Yes leaves retry true, so the inner loop tries the same file
		    		    		// again from the parsed patch. No, or a Stop pressed while the
		    		    		// question was open, ends the whole batch, not just this file.
		    		    		if(!retry || isCancel)
		    		    		{
		    		    			throw new Exception("ERRCODE=3");
		    		    		}
		    				}
		    			}
		    			
		    			i++;
		    		}
		    		// Reached when the loop runs past the last file, and also when isCancel stops
		    		// it between files without an exception. In both cases the dialog closes, the
		    		// activity finishes and the Completed toast is posted.
		    		activity.runOnUiThread(new Runnable()
    				{
    					@Override
    					public void run() 
    					{
    			    		processDialog.closeDialog();
    			    		activity.finish();
    					}
    				});
		    		activity.runOnUiThread(new Runnable()
		    		{
		    			@Override
		    			public void run() 
		    			{
		    				Toast toast = Toast.makeText(activity, "Completed", 2000);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.show();
		    			}
		    		});
		    	}
		    	catch(Exception e)
		    	{
		    		System.out.println("~~~~~~~~~~~~~~~~~~~er2 = " + e.getMessage());
		    		e.printStackTrace();
		    		
		    		activity.runOnUiThread(new Runnable()
		    		{
		    			@Override
		    			public void run() 
		    			{
		    				processDialog.closeDialog();
		    			}
		    		});
		    		// A stop caused by the user, either through Stop or by declining a retry, ends
		    		// without a message. Other failures, such as a failed connect, show their
		    		// exception text in a toast.
		    		if(!isCancel && !e.getMessage().equals("ERRCODE=3"))
		    		{
		    			activity.runOnUiThread(new Runnable()
			    		{
			    			@Override
			    			public void run() 
			    			{
			    				Toast toast = Toast.makeText(activity, e.getMessage(), 2000);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
			    			}
			    		});
		    		}
		    	}
		    	finally
		    	{
		    		// Closes the connection after success, failure or cancel alike; a disconnect
		    		// error is only logged.
		    		if(con.isOpen())
		    		{
		    			try
		    			{
		    				con.disconnect();
		    			}catch(Exception e)
		    			{
		    				e.printStackTrace();
		    			}
		    		}
		    	}
			}
		}).start();
    }
    
    /**
     * Works like uploadFile but downloads: each entry of downloadArrayList must be a String[]
     * whose index 0 is passed to downloadFile as the server-side identifier and index 1 is the
     * file name. Retries also carry a total patch count, and on success only the dialog closes
     * while the activity stays open.
     */
    public static void downloadFile(final Activity activity, final ArrayList downloadArrayList, final String dirName)
    {
    	final ProcessDialog processDialog = new ProcessDialog(activity, 0, 0, 0, downloadArrayList.size());
    	
		new Thread(new Runnable() {
			@Override
			public void run() 
			{
		    	// Sets the same PROCESSING_STATUS flag as uploadFile; only the Stop button clears
		    	// it.
		    	SharedPreferencesStorage.setStringValue(activity, "PROCESSING_STATUS", String.valueOf(true));

		    	
				// Resets the shared state for this run and creates a fresh blocker for the retry
				// handshake.
				retry = true;
				isCancel = false;
				blocker = new Object();
				final InternetConnection con = new InternetConnection(SharedPreferencesStorage.getStringValue(activity, "URL"), InternetConnection.HTTP);
				
				// Stop closes the dialog, flags the run as cancelled and disconnects, which ends
				// the batch at the next check of isCancel.
				processDialog.setNegativeButton("Stop", new DialogInterface.OnClickListener() 
		        {
		           public void onClick(DialogInterface dialog, int id) 
		           {
		        	    dialog.cancel();
				    	SharedPreferencesStorage.setStringValue(activity, "PROCESSING_STATUS", String.valueOf(false));
		        	   
		        	    isCancel = true;
						if(con.isOpen())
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
		        });
				
				activity.runOnUiThread(new Runnable()
		   		{
		   			@Override
		   			public void run() 
		   			{
		   				processDialog.setDialogTitle("Connecting...");
		   				// Clears the label for the current file's percentage before the dialog
		   				// appears.
		   				processDialog.setFilePercentLabel("");
		   				processDialog.showDialog();
		   			}
		   		});
				
		    	try
		    	{
		    		con.connect();
		    		
		    		
		    		// As in uploadFile, i advances only after a file's retry loop ends, and
		    		// isCancel is checked before each file.
		    		for(int i=0;i<downloadArrayList.size() && !isCancel;)
		    		{
		    			final String[] prop = (String[]) downloadArrayList.get(i);
		    			fileName 			= prop[1];
		    			activity.runOnUiThread(new Runnable()
			    		{
			    			@Override
			    			public void run() 
			    			{
			    				processDialog.setDialogTitle("Downloading...");
				    			processDialog.setFileLabel(fileName);
			    				double 	dTot 	= Double.parseDouble(String.valueOf(processDialog.getTotalProgress()));
					    		double  dMax 	= Double.parseDouble(String.valueOf(processDialog.getTotalMax()));
					    		int 	percent = (int)(dTot / dMax * 100);
					    		processDialog.setPercentLabel(percent + "%");
					    		processDialog.setCountLabel(processDialog.getTotalProgress() + "/" + processDialog.getTotalMax());
			    			}
			    		});
		    			// Resume state for this file, 0 on the first attempt. A failure may set
		    			// both from the error text, and the next call passes them as its last two
		    			// arguments.
		    			int currPatch = 0;
		    			int totalPatch = 0;
		    			for(retry = true;retry;)
		    			{
		    				try
		    				{
		    					con.downloadFile(activity, InternetConnection.HTTP, SharedPreferencesStorage.getStringValue(activity, "USERNAME"), SharedPreferencesStorage.getStringValue(activity, "SESSION"), dirName, fileName, processDialog, prop[0], totalPatch, currPatch);
		    					
		    					// Final copy of the file count for the posted label update; for
		    					// example, the third of six files sets 3/6 and 50%.
		    					final int count = i+1;
		    					activity.runOnUiThread(new Runnable()
					    		{
					    			@Override
					    			public void run() 
					    			{
					    				processDialog.setTotalProgress(count);
					    				double 	dTot 	= Double.parseDouble(String.valueOf(processDialog.getTotalProgress()));
							    		double  dMax 	= Double.parseDouble(String.valueOf(processDialog.getTotalMax()));
							    		int 	percent = (int)(dTot / dMax * 100);
							    		
							    		processDialog.setPercentLabel(percent + "%");
							    		processDialog.setCountLabel(processDialog.getTotalProgress() + "/" + processDialog.getTotalMax());
					    			}
					    		});
					    		retry = false;
		    				}
		    				catch(Exception e)
		    				{
		    					if(!retry || isCancel)
		    		    		{
		    		    			// A cancel, or retry already cleared, becomes the ERRCODE=3
		    		    			// marker, which the outer catch treats as a quiet stop.
		    		    			throw new Exception("ERRCODE=3");
		    		    		}
		    					e.printStackTrace();
		    					if(e.getMessage().indexOf(":") > -1)
		    					{
		    						// the part after the last ':' holds the file name, total patches and the patch to resume from
		    						String patchNumberRemainingPlusLen = (e.getMessage()).substring(e.getMessage().lastIndexOf(':')+1);
		    						try
		    						{
		    							// Reads three \001-separated fields in order: name, total
		    							// patches, current patch. For example, photo.jpg, \001,
		    							// 12, \001, 5 gives totalPatch 12 and currPatch 5. If
		    							// parsing stops partway, the fields already read keep
		    							// their new values.
		    							StringTokenizer st 					= new StringTokenizer(patchNumberRemainingPlusLen, "\001");
			    						fileName 								= st.nextToken();
			    						totalPatch 								= Integer.parseInt(st.nextToken());
			    						currPatch 								= Integer.parseInt(st.nextToken());
		    						}
		    						catch(Exception err)
		    						{
		    							err.printStackTrace();
		    						}
		    					}
		    					// Same handshake as in uploadFile: both buttons notify the worker,
		    					// and only BUTTON_POSITIVE, labelled No, clears retry.
		    					final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
			    				{
			    				    @Override
			    				    public void onClick(DialogInterface dialog, int which) 
			    				    {
			    				        switch (which)
			    				        {
			    				        case DialogInterface.BUTTON_POSITIVE:
			    				            retry = false;
			    				            synchronized (blocker)
			    				            {
			    				                blocker.notify();
			    				            }
			    				            break;

			    				        case DialogInterface.BUTTON_NEGATIVE:
			    				        	synchronized (blocker)
				    			            {
				    			            	blocker.notify();
				    			            }
			    				            break;
			    				        }
			    				    }
			    				};

		    					final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    					activity.runOnUiThread(new Runnable()
			    				{
			    					@Override
			    					public void run() 
			    					{
			    						String errMsg = e.getMessage();
										builder.setTitle("Download Error:" + (errMsg.indexOf("\001") > -1 ? errMsg.substring(0, errMsg.indexOf("\001")) : errMsg))
			    					        .setMessage("Do you want to try again?").setPositiveButton("No", dialogClickListener)
			    					        .setNegativeButton("Yes", dialogClickListener).setCancelable(false).show();
			    					}
			    				});
		    					// wait until the user answers the retry dialog
		    					synchronized (blocker)
					            {
		    						// The worker stays blocked here until the user answers, since
		    						// the dialog cannot be dismissed any other way.
		    						blocker.wait();
					            }
		    		    		// Declining, or a Stop pressed in the meantime, aborts the
		    		    		// remaining files; Yes repeats this file with the parsed patch
		    		    		// values.
		    		    		if(!retry || isCancel)
		    		    		{
		    		    			throw new Exception("ERRCODE=3");
		    		    		}
		    				}
		    			}
		    			
		    			i++;
		    		}
		    		// Only the progress dialog closes here; unlike uploadFile, the activity stays
		    		// open.
		    		activity.runOnUiThread(new Runnable()
    				{
    					@Override
    					public void run() 
    					{
    			    		processDialog.closeDialog();
    					}
    				});
		    		activity.runOnUiThread(new Runnable()
		    		{
		    			@Override
		    			public void run() 
		    			{
		    				Toast toast = Toast.makeText(activity, "Completed", 2000);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.show();
		    			}
		    		});
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    		
		    		activity.runOnUiThread(new Runnable()
		    		{
		    			@Override
		    			public void run() 
		    			{
		    				processDialog.closeDialog();
		    			}
		    		});
		    		// Quiet end for a user stop or a declined retry; any other failure shows its
		    		// message.
		    		if(!isCancel && !e.getMessage().equals("ERRCODE=3"))
		    		{
		    			activity.runOnUiThread(new Runnable()
			    		{
			    			@Override
			    			public void run() 
			    			{
			    				Toast toast = Toast.makeText(activity, e.getMessage(), 2000);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.show();
			    			}
			    		});
		    		}
		    	}
		    	finally
		    	{
		    		if(con.isOpen())
		    		{
		    			try
		    			{
		    				con.disconnect();
		    			}catch(Exception e)
		    			{
		    				e.printStackTrace();
		    			}
		    		}
		    	}
			}
		}).start();
    }
    
    /**
     * type => DOWNLOAD = my cloud fragment, UPLOAD = upload file list
     */
    public static void showServerList(final Activity activity, final String dirName, final ArrayList selectedFiles, final String path, final int type)
    {
    	// Fetches the listing of the server folder path on a new thread, splits it into FOLDER and
    	// FILE lists and hands them to the view chosen by type. A reply containing Invalid session
    	// ID clears the stored credentials and returns to LoginActivity.
    	final ProgressDialog progressDialog = new ProgressDialog(activity);
    	
    	new Thread(new Runnable() {
			@Override
			public void run() 
			{
				// Reset for this request; the dismiss listener sets it whenever the spinner
				// closes, including through the cancel calls below.
				isCancel = false;
				
				final InternetConnection con = new InternetConnection(SharedPreferencesStorage.getStringValue(activity, "URL"), InternetConnection.HTTP);
				
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        progressDialog.setTitle("Please wait");
		        progressDialog.setMessage("Loading please wait...");
		        // Closing the spinner flags the request as cancelled and disconnects if the
		        // connection is still open.
		        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		        {
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						isCancel = true;
						if(con.isOpen())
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
				});
		        
		        activity.runOnUiThread(new Runnable()
		   		{
		   			@Override
		   			public void run() 
		   			{
		   				progressDialog.show();
		   			}
		   		});
		        
				try 
				{
					con.connect();
			    	// The returned table may hold ERRDESC, which is checked for an expired
			    	// session, and DATA, which holds the listing as XML bytes.
			    	Hashtable<String, Object> hash  	= con.queryServerFileList(InternetConnection.HTTP, SharedPreferencesStorage.getStringValue(activity, "USERNAME"), SharedPreferencesStorage.getStringValue(activity, "SESSION"), path);
					// Any reply whose ERRDESC lacks Invalid session ID counts as success,
					// including a reply with no ERRDESC at all.
					if(!(hash.get("ERRDESC") != null && hash.get("ERRDESC").toString().indexOf("Invalid session ID") > -1))
					{
						ArrayList folder 		= new ArrayList();
					    ArrayList file 			= new ArrayList();
					    // Stays null when the reply has no DATA entry and is passed to XMLParser
					    // as it is.
					    byte[] xmlData			= null;
				    	if(hash.get("DATA") != null)
				    		xmlData				= (byte[])hash.get("DATA");
				    	hash					= XMLParser.parse(xmlData);
				    	
					    // Both lists stay empty when the parsed table has no FOLDER or FILE key.
					    Enumeration<String> keys = hash.keys();
					    while( keys.hasMoreElements() ) 
					    {
					    	String key = keys.nextElement();
					        key = key.toUpperCase();
					        
					        if( key.equals("FOLDER") )
					        {
					               folder 	= (ArrayList)hash.get(key);
					        }
					        else if( key.equals("FILE") )
					        {
					        	   file 	= (ArrayList)hash.get(key);
					        }
					    }
						// Final copies so the runnable posted to the UI thread can capture them.
						final ArrayList finalFolderArrayList 		= folder;
						final ArrayList finalFileArrayList 			= file;
						activity.runOnUiThread(new Runnable()
					    {
							@Override
							public void run() {
								switch(type)
								{
									case DOWNLOAD:
								    	// DOWNLOAD swaps MyCloudFragment into fragment_container.
								    	// UPLOAD opens UploadFileListActivity with the lists and
								    	// the original selection as extras.
								    	FragmentManager fm = activity.getFragmentManager();
										FragmentTransaction ft = fm.beginTransaction();
										ft.replace(R.id.fragment_container, new MyCloudFragment(dirName, finalFolderArrayList, finalFileArrayList));
										ft.commit();
										break;
									case UPLOAD:
								    	Intent i = new Intent(activity, UploadFileListActivity.class);
							    		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								    	i.putExtra("selectedFiles", selectedFiles);
								    	i.putExtra("folderArrayList", finalFolderArrayList);
								    	i.putExtra("fileArrayList", finalFileArrayList);
								    	// The dirName extra carries path, not the dirName
								    	// parameter.
								    	i.putExtra("dirName", path);
								    	activity.startActivity(i);
										break;
								}
							}
					    });
						activity.runOnUiThread(new Runnable()
				   		{
				   			@Override
				   			public void run() 
				   			{
				   		    	progressDialog.cancel();
				   			}
				   		});
					}
					else
					{
						// Session expired: the spinner closes and a toast explains why, then the
						// stored USERNAME and PASSWORD are blanked before LoginActivity opens.
						// SESSION and URL stay stored.
						activity.runOnUiThread(new Runnable()
				   		{
				   			@Override
				   			public void run() 
				   			{
				   				progressDialog.cancel();
								Toast toast = Toast.makeText(activity, "Session expired", Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
				   			}
				   		});
						
						activity.runOnUiThread(new Runnable()
				   		{
				   			@Override
				   			public void run() 
				   			{
				   				SharedPreferencesStorage.setStringValue(activity, "USERNAME", "");
							    SharedPreferencesStorage.setStringValue(activity, "PASSWORD", "");
							    
							    Intent loginIntent = new Intent(activity, LoginActivity.class);
							    activity.startActivity(loginIntent);
								activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
								activity.finish();
				   			}
				   		});
					}
			    } 
				catch(Exception e)
				{
					e.printStackTrace();
					
					activity.runOnUiThread(new Runnable()
			   		{
			   			@Override
			   			public void run() 
			   			{
					    	progressDialog.cancel();
			   			}
			   		});
					
					// On a failure the view still opens, with null lists for DOWNLOAD and without
					// list extras for UPLOAD.
					activity.runOnUiThread(new Runnable()
			   		{
			   			@Override
			   			public void run() 
			   			{
			   				switch(type)
							{
								case DOWNLOAD:
							    	FragmentManager fm = activity.getFragmentManager();
									FragmentTransaction ft = fm.beginTransaction();

									ft.replace(R.id.fragment_container, new MyCloudFragment(dirName, null, null));
									ft.commit();
									break;
								case UPLOAD:
							    	Intent i = new Intent(activity, UploadFileListActivity.class);
						    		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							    	i.putExtra("selectedFiles", selectedFiles);
							    	i.putExtra("dirName", path);
							    	activity.startActivity(i);
									break;
							}
			   			}
			   		});
			        
					if(!isCancel)
					{
						activity.runOnUiThread(new Runnable()
				   		{
				   			@Override
				   			public void run() 
				   			{
						    	Toast.makeText(activity, "Connection error.", 2000).show();
				   			}
				   		});
					}
			    }
			    finally
			    {
			    	// Releases the connection whether the listing succeeded, failed or was
			    	// cancelled.
			    	if(con.isOpen())
			    	{
			    		try
			    		{
			    			con.disconnect();
			    		}
			    		catch(Exception e)
			    		{
			    			e.printStackTrace();
			    			System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~backupFromMyPHone finally err = " + e.getMessage());
			    		}
			    	}
			    }
			}
		}).start();
    }
    
    /**
     * Unlike the other methods it is synchronous: it runs on the calling thread and returns the
     * raw reply bytes of the sign-up request. Exceptions from connect or signup reach the caller,
     * while the finally block still closes the connection.
     */
    public static byte[] signup(final Activity activity, final String username, final String password, final String url) throws Exception
    {
		byte[] response;
		InternetConnection con 	= new InternetConnection(url, InternetConnection.HTTP);
    	
		try 
		{
			con.connect();
			response = con.signup(username, password);
		}
		finally
		{
			if(con.isOpen())
			{
				try
				{
					con.disconnect();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return response;
    }
    
    /**
     * Drives the inner retry loops of upload and download; it is cleared when a file succeeds or
     * when the user answers No.
     */
    static boolean retry;
    /**
     * Written by Stop buttons and dismiss listeners on the UI thread and read by worker threads;
     * each threaded method resets it when it starts.
     */
    static boolean isCancel;
    /**
     * The file currently being transferred; the posted label updates read it, and a failed attempt
     * may rewrite it from the error text.
     */
    static String fileName;
    /**
     * Object the worker waits on while the retry dialog is open; uploadFile and downloadFile each
     * replace it when they start.
     */
    static Object blocker;
}
