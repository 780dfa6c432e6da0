package dmt.magikcloud.io;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import dmt.magikcloud.fragment.ProcessDialog;
import dmt.magikcloud.storage.SharedPreferencesStorage;
import dmt.magikcloud.util.Convert;
import dmt.magikcloud.util.MIMETypeAssociations;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

public class InternetConnection
{
	private HttpsURLConnection cons;
	private HttpURLConnection con;
	public static final int HTTP = 0;
	public static final int HTTPS = 1;
	private int type;
	private String url;
	private boolean isOpen;
	public InternetConnection ()
	{
		this.status=0;
	}
	public InternetConnection(String url,int type)
	{
		this.type=type;
		this.url=url;
		this.status=0;
	}
	
	public void connect() throws Exception{
		try{
			switch(type)
			{
			case HTTP:
				con = (HttpURLConnection) new URL(url+"/servlet/syncMultiMediaServlet").openConnection();
				break;
			case HTTPS:
				cons = (HttpsURLConnection) new URL(url+"/servlet/syncMultiMediaServlet").openConnection();
				break;
			}
			isOpen=true;
		}catch (Exception e){
			throw new Exception("Internet Connection Failed");
		}
		
	}
	public void disconnect() throws Exception
	{
		try{
			switch(type)
			{
			case HTTP:
				if(con!=null)
				{
					con.disconnect();
				}
				break;
			case HTTPS:
				if(cons!=null)
				{
					cons.disconnect();
				}
				break;
			}
			isOpen=false;
		}catch (Exception e){
			throw new Exception("Internet Connection Failed");
		}
	}
	public boolean isOpen()
	{
		return this.isOpen;
	}
	// ACTION 10
	public Hashtable authentication(int type,String username,String password,String imei) throws Exception
	{
		Hashtable rs=new Hashtable();
		OutputStream out=null;
		InputStream in=null;
		try
		{
			switch(type)
			{
			case HTTP:
				con.setRequestMethod("POST");
				con.setRequestProperty("BURP-SYNC-TYPE", "ANDROID");
				con.setRequestProperty("PASSWORD", password);
				con.setRequestProperty("USERNAME", username);
				con.setRequestProperty("IMEI", imei);
				con.setRequestProperty("ACTIONTYPE", "10");
				out= con.getOutputStream();
				out.write("".getBytes());
				in = con.getInputStream();
				if(con.getHeaderField("ERRCODE")!=null)
					rs.put("ERRCODE", con.getHeaderField("ERRCODE").trim());
				if(con.getHeaderField("ERRDESC")!=null)
					rs.put("ERRDESC", con.getHeaderField("ERRDESC").trim());
				if(con.getHeaderField("SESSION")!=null)
					rs.put("SESSION", con.getHeaderField("SESSION").trim());
				break;
			case HTTPS:
				cons.setRequestMethod("POST");
				cons.setRequestProperty("BURP-SYNC-TYPE", "ANDROID");
				cons.setRequestProperty("PASSWORD", password);
				cons.setRequestProperty("USERNAME", username);
				cons.setRequestProperty("IMEI", imei);
				cons.setRequestProperty("ACTIONTYPE", "10");
				out= cons.getOutputStream();
				out.write("".getBytes());
				in = cons.getInputStream();
				if(cons.getHeaderField("ERRCODE")!=null)
					rs.put("ERRCODE", cons.getHeaderField("ERRCODE").trim());
				
				if(cons.getHeaderField("ERRDESC")!=null)
					rs.put("ERRDESC", cons.getHeaderField("ERRDESC").trim());
				if(cons.getHeaderField("SESSION")!=null)
					rs.put("SESSION", cons.getHeaderField("SESSION").trim());
				break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("~~~~~~~~~~~~~~~~~~~~~~~io err = "+e.getMessage());
			throw new Exception("Internet Connection Failed");
		}
		finally
		{
			try
			{
				if(out!=null)
					out.close();
				if(in!=null)
					in.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}	
		return rs;
	}
	
	public byte[] getSmallPic(int type,String serverPath) throws Exception
	{

		Hashtable rs=new Hashtable();
		OutputStream out=null;
		InputStream in=null;
		ByteArrayOutputStream baos = null;
		byte b[] = new byte[192 * 1024];
		try
		{
			
			switch(type)
			{
			case HTTP:
				con = (HttpURLConnection) new URL(url+serverPath).openConnection();
				con.setRequestMethod("POST");
				con.setRequestProperty("BURP-SYNC-TYPE", "ANDROID");
				out= con.getOutputStream();
				out.write("".getBytes());
				baos = new ByteArrayOutputStream();
				in = con.getInputStream();
				if(con.getHeaderField("ERRCODE")!=null)
					rs.put("ERRCODE", con.getHeaderField("ERRCODE").trim());
				if(con.getHeaderField("ERRDESC")!=null)
					rs.put("ERRDESC", con.getHeaderField("ERRDESC").trim());
				if(con.getHeaderField("SESSION")!=null)
					rs.put("SESSION", con.getHeaderField("SESSION").trim());
				int read;
				while ((read = in.read(b)) != -1) 
				{
					baos.write(b, 0, read);
				}
				break;
			case HTTPS:
				
				break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("~~~~~~~~~~~~~~~~~~~~~~~io err = "+e.getMessage());
			throw new Exception("Internet Connection Failed");
		}
		finally
		{
			try
			{
				if(out!=null)
					out.close();
				if(in!=null)
					in.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		if(baos!=null)
			return baos.toByteArray();
		else
			return null;
		
         
	}
	// ACTION 20
	public Hashtable queryServerFileList(int type,String username,String session,String folderName) throws Exception
	{
		Hashtable rs=new Hashtable();
		OutputStream out=null;
		ByteArrayOutputStream baos = null;
		InputStream in=null;
		try
		{
			switch(type)
			{
			case HTTP:
				con.setRequestMethod("POST");
				con.setRequestProperty("BURP-SYNC-TYPE", "ANDROID");
				con.setRequestProperty("FOLDERNAME", Convert.stringToHex(folderName, "UTF-8"));
				con.setRequestProperty("USERNAME", username);
				con.setRequestProperty("SESSION", session);
				con.setRequestProperty("ACTIONTYPE", "20");
				out= con.getOutputStream();
				out.write("".getBytes());
				baos = new ByteArrayOutputStream();
				in = con.getInputStream();
				if(con.getHeaderField("ERRCODE")!=null)
				{
					rs.put("ERRCODE", con.getHeaderField("ERRCODE").trim());
					System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ERRCODE = "+con.getHeaderField("ERRCODE").trim());
				}
				
				if(con.getHeaderField("ERRDESC")!=null)
				{
					rs.put("ERRDESC", con.getHeaderField("ERRDESC").trim());
					System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ERRDESC = "+con.getHeaderField("ERRDESC").trim());
				}
				if(con.getHeaderField("SESSION")!=null)
				{
					rs.put("SESSION", con.getHeaderField("SESSION").trim());
				}
				int read;
				while ((read = in.read()) != -1) 
				{
					baos.write(read);
				}
				byte[] data=baos.toByteArray();
				rs.put("DATA", data);
				break;
			case HTTPS:
				break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("~~~~~~~~~~~~~~~~~~~~~~~io err = "+e.getMessage());
			throw new Exception("Internet Connection Failed");
		}
		finally
		{
			try
			{
				if(out!=null)
					out.close();
				if(in!=null)
					in.close();
				if(baos!=null)
					baos.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return rs;
	}
	//ACTION 30 to upload File
	public Hashtable uploadFile(final Activity activity,int type,byte[] data,String username,String session,String folderName,String fileName,final ProcessDialog processDialog,String filePath,int patchNum) throws Exception
	{
		FileInputStream fin=null;
		String errCode=new String();
		Hashtable rs=new Hashtable();
		OutputStream out=null;
		ByteArrayOutputStream baos = null;
		InputStream in=null;
		int max=196608;
		int totalPatch=0;
		int currPatch=0;
		switch(type)
		{
		case HTTP:
			try
			{
				if(patchNum==0)
				{
					con = (HttpURLConnection) new URL(url+"/servlet/syncMultiMediaServlet").openConnection();
					con.setConnectTimeout(60000);
					con.setRequestMethod("POST");
					con.setRequestProperty("BURP-SYNC-TYPE", "ANDROID");
					con.setRequestProperty("FOLDERNAME", Convert.stringToHex(folderName, "UTF-8"));
					con.setRequestProperty("FILENAME", Convert.stringToHex(fileName, "UTF-8"));
					con.setRequestProperty("USERNAME", username);
					con.setRequestProperty("SESSION", session);
					con.setRequestProperty("ACTIONTYPE", "30");
					out= con.getOutputStream();
					in = con.getInputStream();
					if(con.getHeaderField("ERRCODE")!=null)
						rs.put("ERRCODE", con.getHeaderField("ERRCODE").trim());
					if(con.getHeaderField("ERRDESC")!=null)
					{
						rs.put("ERRDESC", con.getHeaderField("ERRDESC").trim());
						fileName=Convert.hexToString(con.getHeaderField("ERRDESC"), "UTF-8");
					}
					if(con.getHeaderField("SESSION")!=null)
						rs.put("SESSION", con.getHeaderField("SESSION").trim());
					if(rs.get("ERRCODE")==null)
						throw new Exception("ERRCODE=2");
					errCode=(String) rs.get("ERRCODE");
					out.close();
					in.close();
					if(errCode.equals("1") || errCode.equals("3"))
					{
						if(filePath!=null)
						{
							File f=new File(filePath);
							baos = new ByteArrayOutputStream();
							byte b[] = new byte[max];
							totalPatch=(int) (f.length()/b.length);
							fin=new FileInputStream(f);
							int read;
							int completed=0;
							final long fileSize=f.length();
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									processDialog.setFileProgress(0);
									processDialog.setFileMax((int) fileSize);
									int filePercent = (int) ((Double.parseDouble(String.valueOf(processDialog.getFileProgress()))/Double.parseDouble(String.valueOf(processDialog.getFileMax()))*100));
									processDialog.setFilePercentLabel(filePercent + "%");
								}
							});
							while( (read=fin.read(b)) > -1 && SharedPreferencesStorage.getBooleanValue(activity, "PROCESSING_STATUS")) 
							{
								baos.write(b, 0, read);
								con = (HttpURLConnection) new URL(url+"/servlet/syncMultiMediaServlet").openConnection();
								con.setConnectTimeout(60000);
								con.setRequestMethod("POST");
								con.setRequestProperty("BURP-SYNC-TYPE", "ANDROID");
								con.setRequestProperty("FOLDERNAME", Convert.stringToHex(folderName, "UTF-8"));
								con.setRequestProperty("FILENAME", Convert.stringToHex(fileName, "UTF-8"));
								con.setRequestProperty("USERNAME", username);
								con.setRequestProperty("SESSION", session);
								con.setRequestProperty("ACTIONTYPE", "31");
								con.setRequestProperty("Data-Length", String.valueOf(read));
								out= con.getOutputStream();
								completed+=read;
								out.write(baos.toByteArray());
								out.flush();
								baos.reset();
								in = con.getInputStream();
								if(con.getHeaderField("ERRCODE")!=null)
									rs.put("ERRCODE", con.getHeaderField("ERRCODE").trim());
								if(con.getHeaderField("ERRDESC")!=null)
									rs.put("ERRDESC", con.getHeaderField("ERRDESC").trim());
								if(con.getHeaderField("SESSION")!=null)
									rs.put("SESSION", con.getHeaderField("SESSION").trim());
								errCode=(String) rs.get("ERRCODE");
								out.close();
								in.close();
								if(errCode.equals("1"))
								{
								}
								else if(errCode.equals("2"))
								{
									throw new Exception("ERRCODE=2");
								}
								final int finalCount = completed;
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										processDialog.setFileProgress(finalCount);
	                                	processDialog.setFileMax((int) fileSize);
	                                	int filePercent = (int) ((Double.parseDouble(String.valueOf(processDialog.getFileProgress()))/Double.parseDouble(String.valueOf(processDialog.getFileMax()))*100));
	                                	processDialog.setFilePercentLabel(filePercent + "%");
									}
								});
								currPatch++;
							}
							if(!isOpen)
							{
								throw new Exception("Stop");
							}
							con = (HttpURLConnection) new URL(url+"/servlet/syncMultiMediaServlet").openConnection();
							con.setConnectTimeout(60000);
							con.setRequestMethod("POST");
							con.setRequestProperty("BURP-SYNC-TYPE", "ANDROID");
							con.setRequestProperty("FOLDERNAME", Convert.stringToHex(folderName, "UTF-8"));
							con.setRequestProperty("FILENAME", Convert.stringToHex(fileName, "UTF-8"));
							con.setRequestProperty("USERNAME", username);
							con.setRequestProperty("SESSION", session);
							con.setRequestProperty("ACTIONTYPE", "32");
							out= con.getOutputStream();
							in = con.getInputStream();
							if(con.getHeaderField("ERRCODE")!=null)
								rs.put("ERRCODE", con.getHeaderField("ERRCODE").trim());
							if(con.getHeaderField("ERRDESC")!=null)
								rs.put("ERRDESC", con.getHeaderField("ERRDESC").trim());
							if(con.getHeaderField("SESSION")!=null)
								rs.put("SESSION", con.getHeaderField("SESSION").trim());
							errCode=(String) rs.get("ERRCODE");
							if(errCode.equals("1"))
							{
							}
							else if(errCode.equals("2"))
							{
								throw new Exception("ERRCODE=2");
							}
							
						}
					}
					else if(errCode.equals("2"))
					{
						throw new Exception("ERRCODE=2");
					}
				}
				else
				{
					if(filePath!=null)
					{
						File f=new File(filePath);
						baos = new ByteArrayOutputStream();
						byte b[] = new byte[max];
						totalPatch=(int) (f.length()/b.length);
						fin=new FileInputStream(f);
						int read;
						int completed=0;
						final long fileSize=f.length();
						while( (read=fin.read(b)) > -1 && SharedPreferencesStorage.getBooleanValue(activity, "PROCESSING_STATUS")) 
						{
							baos.write(b, 0, read);
							completed+=read;
							// patches before patchNum were already uploaded and are skipped
							if(patchNum<=currPatch)
							{
								con = (HttpURLConnection) new URL(url+"/servlet/syncMultiMediaServlet").openConnection();
								con.setConnectTimeout(60000);
								con.setRequestMethod("POST");
								con.setRequestProperty("BURP-SYNC-TYPE", "ANDROID");
								con.setRequestProperty("FOLDERNAME", Convert.stringToHex(folderName, "UTF-8"));
								con.setRequestProperty("FILENAME", Convert.stringToHex(fileName, "UTF-8"));
								con.setRequestProperty("USERNAME", username);
								con.setRequestProperty("SESSION", session);
								con.setRequestProperty("ACTIONTYPE", "31");
								con.setRequestProperty("Data-Length", String.valueOf(read));
								out= con.getOutputStream();
								out.write(baos.toByteArray());
								out.flush();
								baos.reset();
								in = con.getInputStream();
								if(con.getHeaderField("ERRCODE")!=null)
									rs.put("ERRCODE", con.getHeaderField("ERRCODE").trim());
								if(con.getHeaderField("ERRDESC")!=null)
									rs.put("ERRDESC", con.getHeaderField("ERRDESC").trim());
								if(con.getHeaderField("SESSION")!=null)
									rs.put("SESSION", con.getHeaderField("SESSION").trim());
								errCode=(String) rs.get("ERRCODE");
								out.close();
								in.close();
								if(errCode.equals("1"))
								{
								}
								else if(errCode.equals("2"))
								{
									throw new Exception("ERRCODE=2");
								}
								final int finalCount = completed;
								activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										processDialog.setFileProgress(finalCount);
	                                	processDialog.setFileMax((int) fileSize);
	                                	int filePercent = (int) ((Double.parseDouble(String.valueOf(processDialog.getFileProgress()))/Double.parseDouble(String.valueOf(processDialog.getFileMax()))*100));
	                                	processDialog.setFilePercentLabel(filePercent + "%");
									}
								});
							}
							else
							{
								baos.reset();
							}
							currPatch++;
						}
						if(!isOpen)
						{
							throw new Exception("Stop");
						}
						con = (HttpURLConnection) new URL(url+"/servlet/syncMultiMediaServlet").openConnection();
						con.setConnectTimeout(60000);
						con.setRequestMethod("POST");
						con.setRequestProperty("BURP-SYNC-TYPE", "ANDROID");
						con.setRequestProperty("FOLDERNAME", Convert.stringToHex(folderName, "UTF-8"));
						con.setRequestProperty("FILENAME", Convert.stringToHex(fileName, "UTF-8"));
						con.setRequestProperty("USERNAME", username);
						con.setRequestProperty("SESSION", session);
						con.setRequestProperty("ACTIONTYPE", "32");
						out= con.getOutputStream();
						in = con.getInputStream();
						if(con.getHeaderField("ERRCODE")!=null)
							rs.put("ERRCODE", con.getHeaderField("ERRCODE").trim());
						if(con.getHeaderField("ERRDESC")!=null)
							rs.put("ERRDESC", con.getHeaderField("ERRDESC").trim());
						if(con.getHeaderField("SESSION")!=null)
							rs.put("SESSION", con.getHeaderField("SESSION").trim());
						errCode=(String) rs.get("ERRCODE");
						if(errCode.equals("1"))
						{
						}
						else if(errCode.equals("2"))
						{
							throw new Exception("ERRCODE=2");
						}
						
					}
				}
				
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				if("ERRCODE=2".equals(e.getMessage()))
				{
					throw new Exception("Server Error:"+fileName+"\u0001"+currPatch);
				}
				else
				{
					throw new Exception("Internet Connection Failed:"+fileName+"\u0001"+currPatch);
				}
				
			}
			finally
			{
				try
				{
					if(out!=null)
						out.close();
					if(in!=null)
						in.close();
					if(baos!=null)
					{
						baos.close();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(fin!=null)
				{
					try {
						fin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case HTTPS:
			break;
		}
		return rs;
	}
	//ACTION 40 initiate download file
	public Hashtable downloadFile(final Activity activity,int type,String username,String session,String folderName,String fileName,final ProcessDialog processDialog,String fileId,int totalPatch,int currPatch) throws Exception
	{
		String FOLDER_NAME="Magik Cloud";
		String imgPath =  Environment.getExternalStorageDirectory().toString()+"/"+Environment.DIRECTORY_PICTURES+"/"+FOLDER_NAME;
		String musicPath =  Environment.getExternalStorageDirectory().toString()+"/"+Environment.DIRECTORY_MUSIC+"/"+FOLDER_NAME;
		String videoPath =  Environment.getExternalStorageDirectory().toString()+"/"+Environment.DIRECTORY_MOVIES+"/"+FOLDER_NAME;
		String downloadPath =  Environment.getExternalStorageDirectory().toString()+"/"+Environment.DIRECTORY_DOWNLOADS+"/"+FOLDER_NAME;
		FileOutputStream out=null;
		File f=null;
		String errCode=new String();
		Hashtable rs=new Hashtable();
		OutputStream outs=null;
		ByteArrayOutputStream baos = null;
		InputStream in=null;
		int max=65536;
		final Object blocker = new Object();
		int fileSize=0;
		switch(type)
		{
		case HTTP:
			try
			{
				if(currPatch==0)
				{
					this.status=0;
					con = (HttpURLConnection) new URL(url+"/servlet/syncMultiMediaServlet").openConnection();
					con.setConnectTimeout(60000);
					con.setRequestMethod("POST");
					con.setRequestProperty("BURP-SYNC-TYPE", "ANDROID");
					con.setRequestProperty("FOLDERNAME", Convert.stringToHex(folderName, "UTF-8"));
					con.setRequestProperty("FILENAME", Convert.stringToHex(fileName, "UTF-8"));
					con.setRequestProperty("USERNAME", username);
					con.setRequestProperty("SESSION", session);
					con.setRequestProperty("FILEID", fileId);
					con.setRequestProperty("ACTIONTYPE", "40");
					outs= con.getOutputStream();
					in = con.getInputStream();
					if(con.getHeaderField("ERRCODE")!=null)
						rs.put("ERRCODE", con.getHeaderField("ERRCODE").trim());
					if(con.getHeaderField("ERRDESC")!=null)
						rs.put("ERRDESC", con.getHeaderField("ERRDESC").trim());
					if(con.getHeaderField("FOLDERNAME")!=null)
						rs.put("FOLDERNAME", Convert.hexToString(con.getHeaderField("FOLDERNAME").trim(), "UTF-8"));
					if(con.getHeaderField("FILENAME")!=null)
						rs.put("FILENAME", Convert.hexToString(con.getHeaderField("FILENAME").trim(), "UTF-8"));
					if(con.getHeaderField("FILESIZE")!=null)
					{
						rs.put("FILESIZE", con.getHeaderField("FILESIZE").trim());
						fileSize=Integer.parseInt(con.getHeaderField("FILESIZE").trim());
					}
					if(rs.get("ERRCODE")==null)
						throw new Exception("ERRCODE=2");
					errCode=(String) rs.get("ERRCODE");
					outs.close();
					in.close();
					totalPatch=fileSize/max;
					if(fileSize%max!=0)
					{
						totalPatch++;
					}
					if(errCode.equals("1"))
					{
						int read;
						byte b[] = new byte[max];
						int completed=0;
						baos = new ByteArrayOutputStream();
						final int finalFileSize=fileSize;
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								processDialog.setFileProgress(0);
								processDialog.setFileMax(finalFileSize);
								int filePercent = (int) ((Double.parseDouble(String.valueOf(processDialog.getFileProgress()))/Double.parseDouble(String.valueOf(processDialog.getFileMax()))*100));
								processDialog.setFilePercentLabel(filePercent + "%");
							}
						});
						String path=new String();
						switch(MIMETypeAssociations.getMediaType(fileName))
						{
						case MIMETypeAssociations.MEDIA_TYPE_IMAGE:
							path=imgPath;
							break;
						case MIMETypeAssociations.MEDIA_TYPE_AUDIO:
							path=musicPath;
							break;
						case MIMETypeAssociations.MEDIA_TYPE_VIDEO:
							path=videoPath;
							break;
						default:
							path=downloadPath;

						}
						
						//creating the folder 
						f=new File(path);
						if (!f.exists())
						{
							f.mkdirs();
						}
						f=fileInFolder(path, fileName);
						if(f.exists())
						{
							// ask the user and wait for the answer
							final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									switch (which)
									{
									case DialogInterface.BUTTON_NEUTRAL:
										//Rename
										status=3;
										synchronized (blocker) 
										{
											blocker.notify();
										}
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										//Replace
										status=2;
										synchronized (blocker) 
										{
											blocker.notify();
										}
										break;
									case DialogInterface.BUTTON_POSITIVE:
										//Skip
										status=1;
										synchronized (blocker) 
										{
											blocker.notify();
										}
										break;
									}
								}
							};

							final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									builder.setTitle("The file name already exist")
							        .setMessage("What you want to do?")
							        .setNegativeButton("Replace", dialogClickListener)
							        .setNeutralButton("Rename", dialogClickListener)
							        .setPositiveButton("Skip", dialogClickListener).setCancelable(false).show();
								}
							});
							synchronized (blocker) {
								blocker.wait();
							}
						}
						else
						{
							f.createNewFile();
						}
						
						if(this.status==0 || this.status==2 || this.status==3)
						{
							if(this.status==2)
							{
								f.delete();
								f.createNewFile();
							}
							else if(this.status==3)
							{
								int runs=1;
								while(true)
								{
									if(!f.exists())
									{
										f.createNewFile();
										renamed=f;
										final String finalFileName=f.getName();
										activity.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												processDialog.setFileLabel(finalFileName);
											}
										});
										break;
									}
									else
									{
										String justName=fileName.lastIndexOf('.')>-1 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
										String extension=fileName.lastIndexOf('.')>-1 ? fileName.substring(fileName.lastIndexOf('.')) : "";
										f=fileInFolder(path, justName+"_"+runs+extension);
										runs++;
									}
								}
							}

							int i=0;
							while(i<totalPatch)
							{
								currPatch=i;
								baos.reset();
								//for connection of part data
								con = (HttpURLConnection) new URL(url+"/servlet/syncMultiMediaServlet").openConnection();
								con.setConnectTimeout(60000);
								con.setRequestMethod("POST");
								con.setRequestProperty("BURP-SYNC-TYPE", "ANDROID");
								con.setRequestProperty("FOLDERNAME", Convert.stringToHex(folderName, "UTF-8"));
								con.setRequestProperty("FILENAME", Convert.stringToHex(fileName, "UTF-8"));
								con.setRequestProperty("USERNAME", username);
								con.setRequestProperty("SESSION", session);
								con.setRequestProperty("FILEID", fileId);
								con.setRequestProperty("PATCHNUMBER", String.valueOf(i));
								con.setRequestProperty("ACTIONTYPE", "41");
								in = con.getInputStream();
								if(con.getHeaderField("ERRCODE")!=null)
								{
									rs.put("ERRCODE", con.getHeaderField("ERRCODE").trim());
									errCode=(String) rs.get("ERRCODE");
								}
								if(errCode.equals("2"))
								{
									throw new Exception("ERRCODE=2");
								}
								else if(errCode.equals("3"))
								{
									throw new Exception("ERRCODE=3");
								}
								else if(errCode.equals("0"))
								{
									throw new Exception("ERRCODE=0");
								}
								if(con.getHeaderField("ERRDESC")!=null)
									rs.put("ERRDESC", con.getHeaderField("ERRDESC").trim());
								if(con.getHeaderField("FOLDERNAME")!=null)
									rs.put("FOLDERNAME", Convert.hexToString(con.getHeaderField("FOLDERNAME").trim(), "UTF-8"));
								if(con.getHeaderField("FILENAME")!=null)
									rs.put("FILENAME", Convert.hexToString(con.getHeaderField("FILENAME").trim(), "UTF-8"));
								if(con.getHeaderField("FILESIZE")!=null)
								{
									rs.put("FILESIZE", con.getHeaderField("FILESIZE").trim());
									Integer.parseInt(con.getHeaderField("FILESIZE").trim());
								}

								while ((read = in.read(b)) != -1) 
								{
									baos.write(b, 0, read);
									completed+=read;

								}
								in.close();

								b=baos.toByteArray();
								out=new FileOutputStream(f,true);

								out.write(b,0,b.length);
								out.flush();
								out.close();
								final int finalCount = completed;
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										processDialog.setFileProgress(finalCount);
										processDialog.setFileMax(finalFileSize);
										int filePercent = (int) ((Double.parseDouble(String.valueOf(processDialog.getFileProgress()))/Double.parseDouble(String.valueOf(processDialog.getFileMax()))*100));
										processDialog.setFilePercentLabel(filePercent + "%");
									}
								});
								i++;
							}
						}
						else
						{
							// skipped: show the file as complete
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									processDialog.setFileProgress(finalFileSize);
									processDialog.setFileMax(finalFileSize);
									int filePercent = (int) ((Double.parseDouble(String.valueOf(processDialog.getFileProgress()))/Double.parseDouble(String.valueOf(processDialog.getFileMax()))*100));
									processDialog.setFilePercentLabel(filePercent + "%");
								}
							});
						}
					}
					else if(errCode.equals("2"))
					{
						throw new Exception("ERRCODE=2");
					}
					else if(errCode.equals("3"))
					{
						throw new Exception("ERRCODE=3");
					}
					else if(errCode.equals("0"))
					{
						throw new Exception("ERRCODE=0");
					}

				}
				else 
				{
					// resume the download from currPatch
					int read;
					byte b[] = new byte[max];
					int completed=currPatch*max;
					baos = new ByteArrayOutputStream();
					int i=currPatch;
					while(i<totalPatch)
					{
						currPatch=i;
						baos.reset();
						//for connection of part data
						con = (HttpURLConnection) new URL(url+"/servlet/syncMultiMediaServlet").openConnection();
						con.setConnectTimeout(60000);
						con.setRequestMethod("POST");
						con.setRequestProperty("BURP-SYNC-TYPE", "ANDROID");
						con.setRequestProperty("FOLDERNAME", Convert.stringToHex(folderName, "UTF-8"));
						con.setRequestProperty("FILENAME", Convert.stringToHex(fileName, "UTF-8"));
						con.setRequestProperty("USERNAME", username);
						con.setRequestProperty("SESSION", session);
						con.setRequestProperty("FILEID", fileId);
						con.setRequestProperty("PATCHNUMBER", String.valueOf(i));
						con.setRequestProperty("ACTIONTYPE", "41");
						in = con.getInputStream();
						if(con.getHeaderField("ERRCODE")!=null)
						{
							rs.put("ERRCODE", con.getHeaderField("ERRCODE").trim());
							errCode=(String) rs.get("ERRCODE");
						}
						if(errCode.equals("2"))
						{
							throw new Exception("ERRCODE=2");
						}
						else if(errCode.equals("3"))
						{
							throw new Exception("ERRCODE=3");
						}
						else if(errCode.equals("0"))
						{
							throw new Exception("ERRCODE=0");
						}
						if(con.getHeaderField("ERRDESC")!=null)
							rs.put("ERRDESC", con.getHeaderField("ERRDESC").trim());
						if(con.getHeaderField("FOLDERNAME")!=null)
							rs.put("FOLDERNAME", Convert.hexToString(con.getHeaderField("FOLDERNAME").trim(), "UTF-8"));
						if(con.getHeaderField("FILENAME")!=null)
							rs.put("FILENAME", Convert.hexToString(con.getHeaderField("FILENAME").trim(), "UTF-8"));
						if(con.getHeaderField("FILESIZE")!=null)
						{
							rs.put("FILESIZE", con.getHeaderField("FILESIZE").trim());
							Integer.parseInt(con.getHeaderField("FILESIZE").trim());
						}

						while ((read = in.read(b)) != -1) 
						{
							baos.write(b, 0, read);
							completed+=read;

						}
						in.close();

						b=baos.toByteArray();

						String path=new String();
						switch(MIMETypeAssociations.getMediaType(fileName))
						{
						case MIMETypeAssociations.MEDIA_TYPE_IMAGE:
							path=imgPath;
							break;
						case MIMETypeAssociations.MEDIA_TYPE_AUDIO:
							path=musicPath;
							break;
						case MIMETypeAssociations.MEDIA_TYPE_VIDEO:
							path=videoPath;
							break;
						default:
							path=downloadPath;

						}
						//creating the folder 
						f=new File(path);
						if (!f.exists())
						{
							f.mkdirs();
						}
						if(this.status==3)
						{
							// the name that Rename picked when this download started
							f=renamed;
						}
						else
						{
							f=fileInFolder(path, fileName);


							if(!f.exists())
							{
								f.createNewFile();
							}
						}

						out=new FileOutputStream(f,true);
						out.write(b,0,b.length);
						out.flush();
						out.close();

						final int finalCount = completed;
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								processDialog.setFileProgress(finalCount);
								int filePercent = (int) ((Double.parseDouble(String.valueOf(processDialog.getFileProgress()))/Double.parseDouble(String.valueOf(processDialog.getFileMax()))*100));
								processDialog.setFilePercentLabel(filePercent + "%");
							}
						});
						i++;
					}
				}
				if(f!=null)
				{
					MediaScannerConnection.scanFile(activity, new String[] { f.getAbsolutePath() }, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
								}
							});
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				if("ERRCODE=2".equals(e.getMessage()))
				{
					throw new Exception("Server Error:"+fileName+"\u0001"+totalPatch+"\u0001"+currPatch);
				}
				else
				{
					throw new Exception("Internet Connection Failed:"+fileName+"\u0001"+totalPatch+"\u0001"+currPatch);
				}

			}finally
			{
				try
				{
					if(outs!=null)
						outs.close();
					if(out!=null)
						out.close();
					if(in!=null)
						in.close();
					if(baos!=null)
					{
						baos.close();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

			}
			break;
		case HTTPS:
			break;
		}
		return rs;
	}
	private int status;
	private File renamed;
	private static File fileInFolder(String folder, String name) throws IOException
	{
		File file=new File(folder+"/"+name);
		String base=new File(folder).getCanonicalPath();
		if(!file.getCanonicalPath().startsWith(base+File.separator))
			throw new IOException("Invalid file name: "+name);
		return file;
	}
	public byte[] signup(String username,String password) throws Exception
	{
		int ATTEMPT=0;
		while(ATTEMPT<5)
		{	
			ATTEMPT++;

			OutputStream out=null;
			ByteArrayOutputStream baos = null;
			InputStream in=null;
			try
			{
				switch(type)
				{
				case HTTP:
					con = (HttpURLConnection) new URL(url).openConnection();
					con.setConnectTimeout(30000);
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setRequestProperty("BURP-SYNC-TYPE", "ANDROID2.0");
					con.connect();

					// sent as the POST body, kept out of the URL
					String parameters = "msisdn="+URLEncoder.encode(username, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8");

					out = con.getOutputStream();

					out.write(parameters.getBytes());
					out.close();
					baos = new ByteArrayOutputStream();
					in = con.getInputStream();
					int read;
					byte[] b = new byte[1024]; 
					while ((read = in.read(b)) != -1) 
					{
						baos.write(b, 0, read);
					}
					in.close();
					
					return baos.toByteArray();
				case HTTPS:
								
					break;
				}
				
			}
			catch(Exception e)
			{
				String errMsg=e.toString();
				System.out.println("HttpHandler:"+errMsg);
				continue;
			}
			finally
			{
				if(con!=null)
					con.disconnect();
			}
		}
		throw new Exception("Error code 400:\nInternet connection error");
	}
}
