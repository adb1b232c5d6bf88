package com.privirix.android.channel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device values for the report headers. Each is null or empty when the device does not give it.
 */
public class DeviceInfo {
    private static DeviceInfo sInstance = new DeviceInfo();
    private static String sNetworkState = "";

    public static DeviceInfo getInstance() {
        return sInstance;
    }

    private DeviceInfo() {}

    /**
     * The OAID comes only from the phone makers' identifier service, which this build does not
     * carry, so there is none to give.
     */
    public String getOaid() {
        return null;
    }

    /**
     * Reads the active network into the value getNetworkState returns: "wifi", "mobile", another
     * lower-case type name, or empty when offline.
     */
    public static void queryNetworkState(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                sNetworkState = "";
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                sNetworkState = "wifi";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                sNetworkState = "mobile";
            } else {
                sNetworkState = String.valueOf(info.getTypeName()).toLowerCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
            sNetworkState = "";
        }
    }

    public static String getNetworkState(Context context) {
        return sNetworkState;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Null unless READ_PHONE_STATE is granted and the system gives the id to this app.
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getSimOperator() {
        try {
            TelephonyManager tm = (TelephonyManager) CtxUtil.getAppContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSimOperatorName();
        } catch (Exception e) {
            return "";
        }
    }
}
