/*
 * A data channel that forwards every logged event to the game's server through DataReporter,
 * adding the user id and channel mark it holds. There is one shared instance, and register adds it
 * to DataAPI. init needs this adapter's own section, and it loads ChanConfig, which DataReporter
 * relies on for the game id. The lifecycle and permission hooks do nothing.
 */
package com.privirix.android.channel.data.impl.privirix;

import android.Manifest;
import android.app.Activity;
import android.util.Log;

import com.privirix.android.channel.data.ChannelDataCallback;
import com.privirix.android.channel.data.DataAPI;
import com.privirix.android.channel.data.DataConst;
import com.privirix.android.channel.data.impl.DataInterface;
import com.privirix.android.channel.data.impl.DataReporter;
import com.privirix.android.channel.impl.ChanConfig;
import com.privirix.android.channel.util.CtxUtil;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The game's own data channel: every event goes to the game's server through DataReporter, with
 * the user id and channel mark it was given.
 */
public class PriviRixAdapter implements DataInterface {
    private static final String TAG = "PriviRixAdapter";
    private static PriviRixAdapter sInstance = new PriviRixAdapter();

    /**
     * This stays null until setUserId. org.json's put with a null value removes the key, so events
     * logged earlier carry no user id.
     */
    private String mUserId = null;
    private String mChannelMark = null;

    public static PriviRixAdapter getInstance() {
        return sInstance;
    }

    private PriviRixAdapter() {}

    public void register() {
        DataAPI.getInstance().registerImpl(this);
    }

    @Override
    public String getChannelName() {
        return DataConst.ChannelPriviRix;
    }

    /**
     * The reports carry the device id, which needs READ_PHONE_STATE.
     */
    @Override
    public List<String> requiredPermissions() {
        return Collections.singletonList(Manifest.permission.READ_PHONE_STATE);
    }

    @Override
    public void init(Activity activity, JSONObject params, ChannelDataCallback cb) {
        // Without this adapter's section it reports a failure, and ChanConfig stays unloaded.
        if (params == null) {
            cb.callback(getChannelName(), DataConst.EVT_Init, DataConst.ResultFailed,
                    "no " + getChannelName() + " section in the init JSON");
            return;
        }
        // The context and config are set before the success callback, so events logged after
        // success find the game id.
        CtxUtil.setAppContext(activity);
        ChanConfig.load(activity);
        cb.callback(getChannelName(), DataConst.EVT_Init, DataConst.ResultSuccess, "");
    }

    @Override
    public void logEvent(Activity activity, String jsonParams) {
        try {
            // jsonParams must be a JSON object text. Malformed input is only logged, and nothing
            // is sent.
            JSONObject event = new JSONObject(jsonParams);
            // These two puts overwrite any keys of the same name that the game put in its event.
            event.put(DataConst.kUserId, mUserId);
            event.put("channel_mark", mChannelMark);
            DataReporter.getInstance().reportData(event.toString());
        } catch (Exception e) {
            Log.e(TAG, "logEvent: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void setUserId(String userId) {
        mUserId = userId;
    }

    @Override
    public void setChannelMark(String mark) {
        // The mark is only held here and attached to later events; it is not stored anywhere else.
        mChannelMark = mark;
    }

    @Override
    public String getChannelMark(Activity activity) {
        return mChannelMark;
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    /**
     * Each event is sent at once, so nothing waits to be flushed.
     */
    @Override
    public void flush() {
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
