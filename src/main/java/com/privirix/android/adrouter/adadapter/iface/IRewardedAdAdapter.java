/*
 * The contract an ad network implements so that RewardedAdAdapter can forward to it.
 * getChannelName picks this adapter's section of the router's init JSON. requiredPermissions feeds
 * the router's merged list.
 */
package com.privirix.android.adrouter.adadapter.iface;

import android.app.Activity;
import android.content.Context;

import com.privirix.android.adrouter.adadapter.AdConsentInfo;
import com.privirix.android.adrouter.adadapter.AdapterCallback;

import java.util.List;

import org.json.JSONObject;

/**
 * One ad network's rewarded ads. Results go back through AdapterCallback with action 1 (init),
 * 2 (load) or 3 (show).
 */
public interface IRewardedAdAdapter {
    void setConsentInfo(Context context, AdConsentInfo consentInfo);

    /**
     * channelParams is null when the router's init JSON has no section under getChannelName.
     */
    void init(Activity activity, JSONObject channelParams, AdapterCallback callback);

    void load(Activity activity, JSONObject loadParams, AdapterCallback callback);

    void show(Activity activity, JSONObject adInfo, AdapterCallback callback);

    void onEnterAdScene(Activity activity, JSONObject loadParams);

    void onDestroy(Activity activity);

    List<String> requiredPermissions();

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    String getChannelName();
}
