/*
 * Sends a report body as a POST to the game server's log endpoint, building the headers from
 * ChanConfig and device info. The game id comes from ChanConfig.qcGameId, so ChanConfig.load must
 * already have run, as PriviRixAdapter.init does. The outcome is only logged, and the caller gets
 * nothing back.
 */
package com.privirix.android.channel.data.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.impl.ChanConfig;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends report data to the game's server, under the game id the channel uses.
 */
public class DataReporter {
    private static final String TAG = "DataReporter";
    private static DataReporter sInstance = new DataReporter();

    public static DataReporter getInstance() {
        return sInstance;
    }

    private DataReporter() {}

    /**
     * POSTs the JSON as it is; a reply whose code is not 200, or a transport error, is logged.
     */
    public void reportData(String json) {
        Context context = CtxUtil.getAppContext();
        Map<String, String> headers = new HashMap<>();
        // The same game id fills this header and the first part of the URL path, so it has to be
        // loaded before any report is sent.
        headers.put("X-Game-Id", ChanConfig.qcGameId);
        headers.put("X-Package-Name", CtxUtil.getAppPackageName());
        String androidId = DeviceInfo.getAndroidId(context);
        // The device-id headers are added only when a non-empty value is available.
        if (!TextUtils.isEmpty(androidId)) {
            headers.put("X-Device-AndroidId", androidId);
        }
        String imei = DeviceInfo.getImei(context);
        if (!TextUtils.isEmpty(imei)) {
            headers.put("X-Device-Imei", imei);
        }
        HttpUtil.sendHttpRequest(
                String.format("https://sdkapi.gamevendor.example/%s/v1/log/data", ChanConfig.qcGameId),
                headers, json, HttpUtil.Method.POST, null, null, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String msg) {
                        try {
                            JSONObject ret = new JSONObject(msg);
                            // A reply of {"code":500,"message":"x"} logs "x" and stops. A body
                            // that is not JSON, or that lacks "code", throws and lands in the
                            // catch below.
                            if (200 != ret.getInt("code")) {
                                Log.e(TAG, "reportData response error: " + ret.optString("message"));
                                return;
                            }
                            Log.d(TAG, "reportData done");
                        } catch (Exception e) {
                            Log.e(TAG, "reportData bad response: " + msg);
                        }
                    }

                    @Override
                    public void onError(int code, String msg, Exception e) {
                        // A transport error is only logged; the report is not sent again.
                        Log.e(TAG, "reportData error " + code + ": " + msg);
                    }
                });
    }
}
