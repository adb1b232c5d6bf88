package com.privirix.android.channel.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Keeps the application context the SDK was handed, for code that runs without an activity.
 */
public class CtxUtil {
    private static Context sAppContext = null;

    public static void setAppContext(Context context) {
        sAppContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static String getAppPackageName() {
        return sAppContext.getPackageName();
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Runs at once when called on the main thread, otherwise posts to it.
     */
    public static void runOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void showToast(String msg) {
        showToast(msg, false);
    }

    public static void showToast(final String msg, final boolean isLong) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(sAppContext, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
