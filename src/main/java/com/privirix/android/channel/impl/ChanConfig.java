package com.privirix.android.channel.impl;

import android.content.Context;

import com.privirix.android.adrouter.impl.ad_jiuyou.JiuyouRewardedAdapterImpl;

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
        appId = JiuyouRewardedAdapterImpl.getManifestData(context, "QCChan_appId");
        qcGameId = JiuyouRewardedAdapterImpl.getManifestData(context, "QCChan_qcGameId");
    }
}
