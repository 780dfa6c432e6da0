package dmt.magikcloud.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's settings (SESSION, USERNAME, PASSWORD, URL, PROCESSING_STATUS) as strings in
 * the app's private SharedPreferences. A key never written reads as "".
 */
public class SharedPreferencesStorage {
	private static final String PREFERENCES_NAME = "dmt.magikcloud";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringValue(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static void setStringValue(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * Reads a value stored with setStringValue(String.valueOf(boolean)): only "true" is true.
	 */
	public static boolean getBooleanValue(Context context, String key) {
		return Boolean.parseBoolean(getStringValue(context, key));
	}
}
