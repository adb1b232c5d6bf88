package com.privirix.android.channel.data.impl;

import android.app.Activity;

import com.privirix.android.channel.data.ChannelDataCallback;

import java.util.List;

import org.json.JSONObject;

/**
 * One data channel. DataAPI fans every call out to the registered ones; an adapter registers
 * itself through a public static getInstance() and register().
 */
public interface DataInterface {
    /**
     * One of DataConst.Channel*, the key of this adapter's section in the init JSON.
     */
    String getChannelName();

    /**
     * Never null.
     */
    List<String> requiredPermissions();

    /**
     * params is this adapter's own section of the init JSON, or null when it has none.
     */
    void init(Activity activity, JSONObject params, ChannelDataCallback cb);

    /**
     * jsonParams carries DataConst.kDefEvent, the event code.
     */
    void logEvent(Activity activity, String jsonParams);

    void setUserId(String userId);

    void setChannelMark(String mark);

    String getChannelMark(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void flush();

    void onTerminate();

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
