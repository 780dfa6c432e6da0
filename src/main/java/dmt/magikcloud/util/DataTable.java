/*
 * Holds the string keys and codes used to build and read request and response fields: a header key
 * for data length, sub-parameter keys for the action type and payload, data field keys, and
 * action-type codes.
 */
package dmt.magikcloud.util;

public class DataTable {
	
	//Header Parameter
	public final static String DATA_LENGTH = "Data-Length";

	
	//SubParameter
	public final static String ACTION_TYPE = "ACTIONTYPE";
	public final static String DATA = "DATA";
	
	//Data Parameter
	public final static String FOLDER_NAME = "FOLDERNAME";
	public final static String FILE_NAME = "FILENAME";
	public final static String FILE_SIZE = "FILESIZE";
	public final static String FILE_ID = "FILEID";
	public final static String IMEI = "IMEI";
	public final static String USERNAME = "USERNAME";
	public final static String PASSWORD = "PASSWORD";
	public final static String SESSION = "SESSION";
	public final static String ERRCODE = "ERRCODE";
	public final static String ERRDESC = "ERRDESC";
	public final static String PATCH_NUMBER = "PATCHNUMBER";
	
	//Action type
	public final static String ACTION_TYPE_AUTHENTICATION = "10";
	
	public final static String ACTION_TYPE_GET_FILE_LIST = "20";
	
	/**
	 * The codes are grouped by tens: 10 is authentication, 20 the file list, 30 to 32 the start,
	 * continue and end steps of an upload, and 40 to 42 the same steps for a download.
	 */
	public final static String ACTION_TYPE_START_UPLOAD = "30";
	public final static String ACTION_TYPE_CONTINUE_UPLOAD = "31";
	public final static String ACTION_TYPE_END_UPLOAD = "32";
	
	public final static String ACTION_TYPE_START_DOWNLOAD = "40";
	public final static String ACTION_TYPE_CONTINUE_DOWNLOAD = "41";
	public final static String ACTION_TYPE_END_DOWNLOAD = "42";
}
