package dmt.magikcloud.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reads the phone's identity from TelephonyManager. Each value is null when the phone does not
 * give it, for example when the app is not allowed to read the phone state.
 */
public class PhoneManager {

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getImei(Context context) {
		try {
			return getTelephonyManager(context).getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getMsisdn(Context context) {
		try {
			return getTelephonyManager(context).getLine1Number();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
