package com.privirix.android.channel.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.adrouter.impl.ad_jiuyou.JiuyouRewardedAdapterImpl;
import com.privirix.android.channel.ChannelCallback;
import com.privirix.android.channel.util.Base64Util;
import com.privirix.android.channel.util.CryptoUtil;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The part every channel shares: the app context, the game's callback, the callback JSON and the
 * calls to the game's server. A channel overrides the lifecycle and API methods and calls super
 * first.
 */
public abstract class ChannelAPIBaseImpl {
    private static final String TAG = "ChanBase";

    protected ChannelCallback mCb = null;
    /** The callFunction ids the channel handles; set by the channel's init. */
    protected int[] mSupportedFunc = new int[0];
    /** True on the first init after install. */
    protected boolean mIsFirstLaunch = false;
    private int mAge = 0;

    /**
     * Gets the server's data on success, or null and the server's or the transport's message.
     * Called on the UI thread.
     */
    public interface ReqPurchaseCallback {
        void callback(JSONObject payInfo, String errmsg);
    }

    public abstract String getChannelName();

    public void onApplicationAttachBaseContext(Application app, Context baseContext) {
    }

    public void onApplicationCreate(Application app) {
        keepContext(app);
    }

    public void onCreate(Activity activity) {
        keepContext(activity);
    }

    /**
     * Keeps the context and the callback, and works out whether this is the first launch.
     */
    public void init(Activity activity, ChannelCallback callback, String initParams) {
        keepContext(activity);
        mCb = callback;
        SharedPreferences launch = activity.getSharedPreferences("qc_channel", Context.MODE_PRIVATE);
        mIsFirstLaunch = launch.getBoolean("first_launch", true);
        launch.edit().putBoolean("first_launch", false).apply();
    }

    public void login(Activity activity, String loginParams) {
    }

    public void logout(Activity activity, String logoutParams) {
    }

    public void purchase(Activity activity, String purchaseParams) {
    }

    /**
     * True only for an id listed in mSupportedFunc.
     */
    public boolean callFunction(int actionId, Activity activity, String jsonParams) {
        for (int func : mSupportedFunc) {
            if (func == actionId) {
                return true;
            }
        }
        return false;
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onExitReact(Activity activity) {
    }

    private void keepContext(Context context) {
        CtxUtil.setAppContext(context);
        ChanConfig.load(context);
    }

    protected void setAge(int age) {
        mAge = age;
    }

    /**
     * The app's versionName, or null when it cannot be read.
     */
    protected String getGameVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The sub-channel this package was made for, from the meta-data QCChan_channelMark; null when
     * the package has none.
     */
    protected String getChannelMark(Context context) {
        return JiuyouRewardedAdapterImpl.getManifestData(context, "QCChan_channelMark");
    }

    /**
     * Only store channels carry a track id; a package without one gives null.
     */
    protected String getTrackid() {
        return null;
    }

    /**
     * A JSON object of the given key and value pairs; a pair with a null value is left out.
     */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Every result the game gets: {"action", "code", "channel", "message", "data"}; a null message
     * or data is left out.
     */
    private String makeCbParams(String action, int code, String channelName, String msg,
                                JSONObject data) {
        return json("action", action, "code", code, "channel", channelName, "message", msg,
                "data", data).toString();
    }

    protected void initCb(int code, String channelName, String msg) {
        if (mCb != null) {
            mCb.callback(makeCbParams("init", code, channelName, msg, null));
        }
    }

    /**
     * data holds the channel's sid and the account the game's server returned for it.
     */
    protected void loginCb(int code, String msg, String channelName, String sid, JSONObject account) {
        if (mCb != null) {
            mCb.callback(makeCbParams("login", code, channelName, msg,
                    json("sid", sid, "account", account)));
        }
    }

    protected String makeLogoutCbParams(int code, String msg) {
        return makeCbParams("logout", code, getChannelName(), msg, null);
    }

    protected String makeExitCbParams(int code, String msg) {
        return makeCbParams("exit", code, getChannelName(), msg, null);
    }

    protected String makePayCbParams(int code, String sku, String orderId, String channelName,
                                     String context, JSONObject extra) {
        return makeCbParams("pay", code, channelName, null,
                json("sku", sku, "order_id", orderId, "context", context, "extra", extra));
    }

    /**
     * The result of callFunction(funcId), with the function's own data.
     */
    protected String makeExtendCbParams(int funcId, int code, JSONObject data) {
        return makeCbParams("extend", code, getChannelName(), null,
                json("func_id", funcId, "result", data));
    }

    /**
     * Records the install on the server; once it accepts, the activation is kept in
     * SharedPreferences so that the next launch does not send it again.
     */
    protected void setActivation(String url, String gameId, String channelName, JSONObject jsonData) {
        postToServer(url, gameId, channelName, jsonData, new ReqPurchaseCallback() {
            @Override
            public void callback(JSONObject data, String errmsg) {
                if (data == null) {
                    Log.e(TAG, "setActivation error: " + errmsg);
                    return;
                }
                CtxUtil.getAppContext().getSharedPreferences("activation_uuid", Context.MODE_PRIVATE)
                        .edit().putBoolean("activation_uuid", true).apply();
            }
        });
    }

    /**
     * Has the server check the channel's sid; the game gets 0 with the account, or -2 with the
     * message.
     */
    protected void verifyLogin(String url, String gameId, final String channelName,
                               final JSONObject verifyParams) {
        postToServer(url, gameId, channelName, verifyParams, new ReqPurchaseCallback() {
            @Override
            public void callback(JSONObject account, String errmsg) {
                if (account == null) {
                    loginCb(-2, errmsg, channelName, null, null);
                    return;
                }
                setAge(account.optInt("age", 0));
                loginCb(0, null, channelName, verifyParams.optString("sid"), account);
            }
        });
    }

    /**
     * Asks the server for the order's price, notify_url and sign.
     */
    protected void reqPurchaseParams(String url, String gameId, JSONObject params,
                                     ReqPurchaseCallback callback) {
        postToServer(url, gameId, getChannelName(), params, callback);
    }

    /**
     * Hands the game's QQ group key to the game as the result of function 23.
     */
    protected void fetchQQGroupKey(Activity activity, String gameId, String channelName) {
        String url = String.format("https://sdkapi.gamevendor.example/%s/v1/qq/group_key", gameId);
        postToServer(url, gameId, channelName, null, new ReqPurchaseCallback() {
            @Override
            public void callback(JSONObject data, String errmsg) {
                if (mCb != null) {
                    mCb.callback(data != null ? makeExtendCbParams(23, 0, data)
                            : makeExtendCbParams(23, -2, json("message", errmsg)));
                }
            }
        });
    }

    /**
     * POSTs the body with the game and device headers. A reply {"code":200,"data":{...}} gives its
     * data (empty when absent); any other code gives its "message", a transport error its text.
     */
    private void postToServer(String url, String gameId, String channelName, JSONObject body,
                              final ReqPurchaseCallback callback) {
        HttpUtil.sendHttpRequest(url, makeHeaders(gameId, channelName),
                body == null ? null : body.toString(), HttpUtil.Method.POST, null, null,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String msg) {
                        Log.d(TAG, url + " resp=" + msg);
                        JSONObject data = null;
                        String errmsg = null;
                        try {
                            JSONObject ret = new JSONObject(msg);
                            if (200 == ret.getInt("code")) {
                                data = ret.optJSONObject("data");
                                if (data == null) {
                                    data = new JSONObject();
                                }
                            } else {
                                errmsg = ret.optString("message");
                            }
                        } catch (JSONException e) {
                            errmsg = e.getLocalizedMessage();
                        }
                        reply(callback, data, errmsg);
                    }

                    @Override
                    public void onError(int code, String msg, Exception e) {
                        Log.e(TAG, url + " error " + code + ": " + msg);
                        reply(callback, null, String.format(Locale.getDefault(),
                                "HTTP error %d: %s", code, msg));
                    }
                });
    }

    private void reply(final ReqPurchaseCallback callback, final JSONObject data,
                       final String errmsg) {
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                callback.callback(data, errmsg);
            }
        });
    }

    /**
     * The game and device headers the server reads, each optional one only when present.
     */
    private Map<String, String> makeHeaders(String gameId, String channelName) {
        Context context = CtxUtil.getAppContext();
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Game-Id", gameId);
        headers.put("X-Package-Name", CtxUtil.getAppPackageName());
        headers.put("X-Source", channelName);
        headers.put("X-Env-Mode", CtxUtil.isDebuggable(context) ? "debug" : "release");
        headers.put("X-Sdk-Version", "1.6.14");
        headers.put("X-Device-Os", "android " + android.os.Build.VERSION.RELEASE);
        DeviceInfo.queryNetworkState(context);
        putIfPresent(headers, "X-Net-Type", DeviceInfo.getNetworkState(context));
        putIfPresent(headers, "X-Channel-Mark", getChannelMark(context));
        putIfPresent(headers, "X-Game-Version", getGameVersion(context));
        putIfPresent(headers, "X-Game-Sign", CryptoUtil.getPackageJksFpMd5(context));
        putIfPresent(headers, "X-Device-Imei", DeviceInfo.getImei(context));
        putIfPresent(headers, "X-Device-Oaid", DeviceInfo.getInstance().getOaid());
        putIfPresent(headers, "X-Device-AndroidId", DeviceInfo.getAndroidId(context));
        if (!TextUtils.isEmpty(android.os.Build.MODEL)) {
            headers.put("X-Device-Terminal", Base64Util.stringToBase64(android.os.Build.MODEL));
        }
        if (!TextUtils.isEmpty(android.os.Build.BRAND)) {
            headers.put("X-Device-Brand", Base64Util.stringToBase64(android.os.Build.BRAND));
        }
        String simOperator = DeviceInfo.getSimOperator();
        if (!TextUtils.isEmpty(simOperator)) {
            headers.put("X-Net-Operators", Base64Util.stringToBase64(simOperator));
        }
        return headers;
    }

    private static void putIfPresent(Map<String, String> headers, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            headers.put(name, value);
        }
    }
}
