/*
 * Routes the game's rewarded-ad calls to registered IRewardedAdAdapter instances through one
 * process-wide instance. register adds adapters, dropping duplicates by equals. Each later call
 * goes to every adapter in registration order. Nothing is returned; outcomes come back through the
 * AdapterCallback each adapter is handed. Calls made before any register reach no adapter.
 */
package com.privirix.android.adrouter.adadapter;

import android.app.Activity;
import android.content.Context;

import com.privirix.android.adrouter.adadapter.iface.IRewardedAdAdapter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The router the game calls: every call goes to each registered adapter, in the order they
 * registered.
 */
public class RewardedAdAdapter {
    private static RewardedAdAdapter sInstance = new RewardedAdAdapter();

    private final List<IRewardedAdAdapter> mAdapters = new ArrayList<>();

    public static RewardedAdAdapter getInstance() {
        return sInstance;
    }

    private RewardedAdAdapter() {}

    /**
     * An adapter already registered is kept once.
     */
    public void register(IRewardedAdAdapter adapter) {
        // contains uses equals, so registering the same instance twice keeps a single entry and
        // one forwarding per call.
        if (!mAdapters.contains(adapter)) {
            mAdapters.add(adapter);
        }
    }

    public void setConsentInfo(Context context, AdConsentInfo consentInfo) {
        for (IRewardedAdAdapter adapter : mAdapters) {
            adapter.setConsentInfo(context, consentInfo);
        }
    }

    /**
     * Each adapter gets the section named by its getChannelName, or null when there is none.
     */
    public void init(Activity activity, JSONObject params, AdapterCallback callback) {
        for (IRewardedAdAdapter adapter : mAdapters) {
            // params must be non-null, or this line throws. optJSONObject yields null when the key
            // is missing or its value is not an object: {"A":{}} gives adapter "A" {} and every
            // other adapter null.
            adapter.init(activity, params.optJSONObject(adapter.getChannelName()), callback);
        }
    }

    public void load(Activity activity, JSONObject loadParams, AdapterCallback callback) {
        for (IRewardedAdAdapter adapter : mAdapters) {
            // Every adapter receives the same loadParams object, unchanged.
            adapter.load(activity, loadParams, callback);
        }
    }

    public void show(Activity activity, JSONObject adInfo, AdapterCallback callback) {
        for (IRewardedAdAdapter adapter : mAdapters) {
            adapter.show(activity, adInfo, callback);
        }
    }

    public void onEnterAdScene(Activity activity, JSONObject loadParams) {
        for (IRewardedAdAdapter adapter : mAdapters) {
            adapter.onEnterAdScene(activity, loadParams);
        }
    }

    /**
     * What the registered adapters need together, each permission once, for the game to ask for.
     */
    public List<String> requiredPermissions() {
        // LinkedHashSet keeps the first-seen order and drops repeats: adapters asking for [A,B]
        // and [B,C] give [A,B,C]. With no adapters registered, the result is empty.
        Set<String> permissions = new LinkedHashSet<>();
        for (IRewardedAdAdapter adapter : mAdapters) {
            permissions.addAll(adapter.requiredPermissions());
        }
        return new ArrayList<>(permissions);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (IRewardedAdAdapter adapter : mAdapters) {
            adapter.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    public void onDestroy(Activity activity) {
        for (IRewardedAdAdapter adapter : mAdapters) {
            adapter.onDestroy(activity);
        }
    }
}
