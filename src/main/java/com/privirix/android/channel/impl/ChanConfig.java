package com.privirix.android.channel.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * This game's channel settings, read from the app's manifest meta-data once the SDK has a context.
 */
public final class ChanConfig {
    /** The channel SDK's game id, a decimal integer. */
    public static String appId = null;
    /** The game's id on its server, the first part of every server path. */
    public static String qcGameId = null;

    private ChanConfig() {}

    public static void load(Context context) {
        appId = getMetaData(context, "QCChan_appId");
        qcGameId = getMetaData(context, "QCChan_qcGameId");
    }

    /**
     * Null when the key is absent; toString lets numeric meta-data values be read as text.
     */
    static String getMetaData(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.containsKey(name)) {
                return metaData.get(name).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
