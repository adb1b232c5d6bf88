/*
 * Adapts the Jiuyou NGA video SDK to the rewarded-ad router through one shared instance that
 * registers itself with RewardedAdAdapter. init reads the app id from manifest meta-data or the
 * channel params and starts the SDK. load creates one loader per ad unit, and its listener stores
 * a ready controller that show later plays. A static consent flag set by setConsentInfo gates both
 * load and show. Every result goes to the AdapterCallback with action 1 for init, 2 for load and 3
 * for show, and status 0 for success or -1 for failure.
 */
package com.privirix.android.adrouter.impl.ad_jiuyou;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.sirius.nga.NGASDK;
import cn.sirius.nga.NGASDKFactory;
import cn.sirius.nga.properties.NGAVideoController;
import cn.sirius.nga.properties.NGAVideoListener;
import cn.sirius.nga.properties.NGAVideoProperties;
import cn.sirius.nga.properties.NGAdController;

import com.privirix.android.adrouter.adadapter.AdConsentInfo;
import com.privirix.android.adrouter.adadapter.AdapterCallback;
import com.privirix.android.adrouter.adadapter.ResUtil;
import com.privirix.android.adrouter.adadapter.RewardedAdAdapter;
import com.privirix.android.adrouter.adadapter.iface.IRewardedAdAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 久游广告 android 适配器
 */
public class JiuyouRewardedAdapterImpl implements IRewardedAdAdapter {
    private static final String TAG = "JiuyouImpl";
    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach it.
     */
    private static JiuyouRewardedAdapterImpl sInstance = new JiuyouRewardedAdapterImpl();
    
    /**
     * Static and false by default, so load and show fail with -1000 until setConsentInfo records
     * Approved.
     */
    private static boolean hasApproved = false;

    public static JiuyouRewardedAdapterImpl getInstance() {
        return sInstance;
    }

    /**
     * Set by init and passed into each loader that load creates.
     */
    private String mAppId = null;
    /**
     * One loader per ad unit id, reused on every later load of that unit.
     */
    private Hashtable<String, NGAVideoProperties> mAdLoaders = new Hashtable<>();
    /**
     * Ready controllers keyed by ad unit id: onReadyAd fills this map, show reads it and onCloseAd
     * clears the entry.
     */
    private Hashtable<String, NGAVideoController> mAdPlayers = new Hashtable<>();


    private JiuyouRewardedAdapterImpl() {
    }

    public void register() {
        RewardedAdAdapter.getInstance().register(this);
    }

    @Override
    public void setConsentInfo(Context context, AdConsentInfo consentInfo) {
        // Any status other than Approved resets the flag to false, even after an earlier approval.
        hasApproved = consentInfo.gdprStatus == AdConsentInfo.GDPRStatus.Approved;
    }

    @Override
    public void init(Activity activity, JSONObject channelParams, AdapterCallback callback) {
        // Below API 16, init reports an action-1 failure and returns before touching the SDK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Log.w(TAG, "init: system API version too low, need upper than or equal to 16");
            failedCb(1, null, 0, "System API version too low, need upper than or equal to 16", callback);
            return;
        }

        try {
            // Manifest meta-data takes priority; app_id is read only when that value is null or
            // empty, and a missing app_id throws into the catch below.
            mAppId = getManifestData(activity, "QCChan_Ad_adAppId");
            if (TextUtils.isEmpty(mAppId)) { // 不存在Manifest里面则从参数获取
                mAppId = channelParams.getString("app_id");
            }
            NGASDK ngasdk = NGASDKFactory.getNGASDK();
            Map<String, Object> initParams = new HashMap<>();
            initParams.put("appId", mAppId);
            initParams.put("debugMode", false);
            // The SDK reports its outcome later: success sends status 0 and failure sends -1, both
            // with an empty payload.
            ngasdk.init(activity, initParams, new NGASDK.InitCallback() {
                @Override
                public void success() {
                    callback.callback(1, 0, getChannelName(), "");
                }

                @Override
                public void fail(Throwable throwable) {
                    Log.e(TAG, "init fail: " + throwable.getLocalizedMessage());
                    callback.callback(1, -1, getChannelName(), "");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            failedCb(1, null, 0, e.getLocalizedMessage(), callback);
        }
    }

    @Override
    public void load(Activity activity, JSONObject loadParams, AdapterCallback callback) {
        // Consent is checked before permissions, so a user who has not approved gets -1000 even
        // when permissions are also missing.
        if (!hasApproved) {
            GDPRStatusNotApprovedCb(activity, 2, loadParams, callback);
            return;
        }

        // checkSelfPermission exists only from API 23, so this check runs only on those versions;
        // if any of the four permissions is still denied, the load fails with -1001.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getNeedPermission(activity).size() != 0) {
            Log.i(TAG, "need require permissions when load");
            failedCb(2, loadParams, -1001, "Permissions not granted when load!", callback);
            return;
        }
        try {
            // Both keys must be present; if either is missing, a JSONException is thrown and
            // reported as a plain -1 load failure.
            int adSlot = loadParams.getInt("ad_slot_index");
            final String adUnitId = loadParams.getString("ad_unit_id");
            // The listener is attached only when the loader is first created, so every later event
            // for this unit uses the loadParams and callback from that first load.
            NGAVideoProperties adLoader = mAdLoaders.get(adUnitId);
            if (null == adLoader) {
                adLoader = new NGAVideoProperties(activity, mAppId, adUnitId);
                adLoader.setListener(new NGAVideoListener() {
                    @Override
                    public void onRequestAd() {
                        Log.d(TAG, "onRequestAd");
                    }

                    @Override
                    public void onErrorAd(int code, String message) {
                        Log.e(TAG, String.format("onErrorAd code=%s, message=%s", code, message));
                        // SDK errors become a load failure with err_code -1 and the SDK message as
                        // err_msg; the SDK's own code only reaches the log.
                        failedCb(2, loadParams, -1, message, callback);
                    }

                    @Override
                    public void onShowAd() {
                        Log.d(TAG, "onShowAd");
                        // Show events use action 3 with status 2 for shown, 3 for closed and 1 for
                        // completed, each carrying the load params.
                        callback.callback(3, 2, getChannelName(), loadParams.toString());
                    }

                    @Override
                    public void onClickAd() {
                        Log.d(TAG, "onClickAd");
                    }

                    @Override
                    public void onCloseAd() {
                        Log.d(TAG, "onVideoAdClosed");
                        // Once the controller is removed, a second show of this unit fails with -2
                        // until another load reaches onReadyAd.
                        if (mAdPlayers.containsKey(adUnitId)) {
                            mAdPlayers.remove(adUnitId);
                        }
                        callback.callback(3, 3, getChannelName(), loadParams.toString());
                    }

                    @Override
                    public void onCompletedAd() {
                        Log.d(TAG, "onCompletedAd");
                        // On completion, the caller first gets status 1 and then a separate
                        // action-3 success with status 0.
                        callback.callback(3, 1, getChannelName(), loadParams.toString());
                        succeedCb(3, loadParams, callback);
                    }

                    @Override
                    public <T extends NGAdController> void onReadyAd(T controller) {
                        NGAVideoController adPlayer = (NGAVideoController) controller;
                        Log.i(TAG, "onReadyAd isBottomUpAd:" + adPlayer.hasCacheAd() + " controller:" + controller.hashCode());
                        // Replaces any earlier controller for the unit, then reports the load as
                        // successful.
                        mAdPlayers.put(adUnitId, adPlayer);
                        succeedCb(2, loadParams, callback);
                    }
                });

                mAdLoaders.put(adUnitId, adLoader);
            }
            NGASDK sdk = NGASDKFactory.getNGASDK();
            // Runs for both new and cached loaders, so each call to load issues a fresh request.
            sdk.loadAd(adLoader);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.callback(2, -1, getChannelName(), "Can't load ad without ad_unit_id");
        }
    }

    @Override
    public void show(Activity activity, JSONObject adInfo, AdapterCallback callback) {
        if (!hasApproved) {
            GDPRStatusNotApprovedCb(activity, 3, adInfo, callback);
            return;
        }

        try {
            int adSlot = adInfo.getInt("ad_slot_index");
            String adUnitId = adInfo.getString("ad_unit_id");
            // A controller exists here only for units whose load reached onReadyAd and that have
            // not been closed since.
            NGAVideoController adPlayer = mAdPlayers.get(adUnitId);
            if (adPlayer == null) {
                failedCb(3, adInfo, -2, "Ad is null", callback);
                return;
            }

            // The outcome of the show arrives later through the listener set up in load, not
            // through this method's callback.
            adPlayer.showAd();
        } catch (JSONException e) {
            e.printStackTrace();
            failedCb(3, null, 0, e.getLocalizedMessage(), callback);
        }
    }

    @Override
    public void onEnterAdScene(Activity activity, JSONObject loadParams) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    private void GDPRStatusNotApprovedCb(Activity activity, int status, JSONObject loadParams, AdapterCallback callback) {
        // ResUtil falls back to the key text itself if the app has no such string resource.
        String errorMsg = ResUtil.getString(activity, "qcad_em_gdpr_status_not_approved");
        failedCb(status, loadParams, -1000, errorMsg, callback);
    }

    private ArrayList<String> getNeedPermission(Activity activity) {
        // Collects the required permissions that are not yet granted; an empty list lets load
        // proceed.
        ArrayList<String> needRequestPermissions = new ArrayList<>(requiredPermissions().size());
        for (String permission : requiredPermissions()) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissions.add(permission);
            }
        }
        return needRequestPermissions;
    }

    @Override
    public List<String> requiredPermissions() {
        // Arrays.asList returns a fixed-size list, so callers cannot add to it or remove from it.
        return Arrays.asList(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * The success payload holds only the slot and the unit; if either key is missing, the callback
     * gets status -1 with the exception message instead.
     */
    private void succeedCb(int requestAction, JSONObject loadParams, AdapterCallback callback) {
        JSONObject dataJs = new JSONObject();
        try {
            int adSlot = loadParams.getInt("ad_slot_index");
            String adUnitId = loadParams.getString("ad_unit_id");

            dataJs.put("ad_slot_index", adSlot);
            dataJs.put("ad_unit_id", adUnitId);
        } catch (Exception e) {
            e.printStackTrace();
            callback.callback(requestAction, -1, getChannelName(), e.getLocalizedMessage());
            return;
        }

        callback.callback(requestAction, 0, getChannelName(), dataJs.toString());
    }

    /**
     * The status passed to the callback is always -1; errCode goes inside the JSON instead. A zero
     * errCode or a null errMsg is left out of the payload, and a null loadParams leaves out the slot
     * and unit.
     */
    private void failedCb(int requestAction, JSONObject loadParams, int errCode, String errMsg, AdapterCallback callback) {
        // Example: action 2 with params {ad_slot_index 0, ad_unit_id "u"}, errCode -1001 and a
        // message yields {"ad_slot_index":0,"ad_unit_id":"u","err_code":-1001,"err_msg":...}.
        JSONObject dataJs = new JSONObject();
        try {
            // 初始化请求不带广告参数
            if (requestAction != 1 && loadParams != null) {
                int adSlot = loadParams.getInt("ad_slot_index");
                String adUnitId = loadParams.getString("ad_unit_id");

                dataJs.put("ad_slot_index", adSlot);
                dataJs.put("ad_unit_id", adUnitId);
            }

            // 有错误码时才返回
            if (0 != errCode) {
                dataJs.put("err_code", errCode);
            }
            // 有错误码信息时才返回
            if (null != errMsg) {
                dataJs.put("err_msg", errMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.callback(requestAction, -1, getChannelName(), e.getLocalizedMessage());
            return;
        }
        callback.callback(requestAction, -1, getChannelName(), dataJs.toString());
    }

    /**
     * Takes the slot and unit directly instead of reading them from params; the rules for a zero
     * code and a null message match the other overload.
     */
    private void failedCb(int requestAction, int adSlot, String adUnitId, int errCode, String errMsg, AdapterCallback callback) {
        JSONObject dataJs = new JSONObject();
        try {
            dataJs.put("ad_slot_index", adSlot);
            dataJs.put("ad_unit_id", adUnitId);

            // 有错误码时才返回
            if (0 != errCode) {
                dataJs.put("err_code", errCode);
            }
            // 有错误码信息时才返回
            if (null != errMsg) {
                dataJs.put("err_msg", errMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.callback(requestAction, -1, getChannelName(), e.getLocalizedMessage());
            return;
        }
        callback.callback(requestAction, -1, getChannelName(), dataJs.toString());
    }

    static public String getManifestData(Context context, String dataName) {
        try {
            // metaData is null when the app declares no meta-data; the resulting exception is
            // caught and null is returned, the same as for an absent key.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData.containsKey(dataName)){
                // toString returns the value as text even when the stored meta-data value is not a
                // String.
                return appInfo.metaData.get(dataName).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getChannelName() {
        // Every callback from this adapter sends this as its channel name.
        return "JiuyouAd";
    }
}
