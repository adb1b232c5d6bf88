/*
 * Connects a host game's channel API calls to a third-party channel game SDK. Lifecycle hooks go
 * to the base class. init configures and starts the SDK and posts a client-open log, and login,
 * logout, purchase and exit are handed to the SDK. Results come back later through an annotated
 * event receiver, registered in init and unregistered in onDestroy, whose handlers mostly move to
 * the UI thread and answer through the base class's callback builders and mCb. A purchase first
 * fetches signed order data from the game server and keeps sku, cpOrderId and payContext in fields
 * that later pay events and the order-status poll read. The exit and account-switch events clear
 * those fields again.
 */
package com.privirix.android.channel.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.privirix.android.channel.ChannelCallback;
import com.privirix.android.channel.util.Base64Util;
import com.privirix.android.channel.util.CryptoUtil;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton adapter: the constructor is private and the instance is built when the class loads, so
 * getInstance is the only way to reach it and all channel state lives in one object.
 */
public final class ChannelAPIImpl extends ChannelAPIBaseImpl {
    private static ChannelAPIImpl sInstance = new ChannelAPIImpl();
    private boolean isResumed = false;
    /**
     * Set true when the SDK reports login with a non-empty sid, and false on login failure, logout
     * success and account switch.
     */
    private boolean isLogin = false;

    /**
     * sku, cpOrderId and payContext hold the one purchase in progress: purchase overwrites them,
     * pay events and queryForOrderStatus read them to fill pay callbacks, and exit success and
     * account switch set them to null, after which later pay callbacks carry nulls.
     */
    private String sku;
    private String cpOrderId;
    private String payContext;

    public static ChannelAPIImpl getInstance() {
        return sInstance;
    }

    private ChannelAPIImpl() {}

    @Override
    public void onApplicationAttachBaseContext(Application app, Context baseContext) {
        super.onApplicationAttachBaseContext(app, baseContext);
    }

    @Override
    public void onApplicationCreate(Application app) {
        super.onApplicationCreate(app);
    }

    @Override
    public void onCreate(final Activity activity) {
        super.onCreate(activity);
    }

    @Override
    public void init(Activity activity, ChannelCallback callback, String initParams) {
        super.init(activity, callback, initParams);
        // Ids reported as supported; they match the two cases that callFunction handles itself.
        mSupportedFunc = new int[]{
                23,
                30,
        };

        // The receiver is registered before initSdk so that the init success and failure events (1
        // and 2) have a subscriber when they arrive.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
        try {
            ParamInfo gameParamInfo = new ParamInfo();
            // A non-numeric appId makes parseInt throw NumberFormatException, which the generic
            // catch below only prints, so initSdk never runs and no init callback is sent, though
            // the receiver stays registered.
            gameParamInfo.setGameId(Integer.parseInt(ChanConfig.appId));
            // 竖屏时传竖屏，其余情况按横屏处理
            UCOrientation ori = UCOrientation.LANDSCAPE;
            if (activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT) {
                ori = UCOrientation.PORTRAIT;
            }
            gameParamInfo.setOrientation(ori);

            SDKParams sdkParams = new SDKParams();
            sdkParams.put("gameParams", gameParamInfo);
            sdkParams.put("game_had_request_permission", false);
            UCGameSdk.defaultSdk().initSdk(activity, sdkParams);

            // The client-open log is posted as soon as initSdk returns, whether or not init later
            // succeeds; the null JSON data is only passed along to a timeout retry, since the
            // request itself has no body.
            openAppClient(
                    String.format("https://sdkapi.gamevendor.example/%s/v1/log/client",
                            ChanConfig.qcGameId),
                    ChanConfig.qcGameId,
                    getChannelName(),
                    null
            );
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void login(Activity activity, String loginParams) {
        // The SDK reports the result as event 4 or 5; if it throws because it is not initialized
        // or has no activity, the exception is only printed and the caller gets no login callback.
        super.login(activity, loginParams);
        try {
            UCGameSdk.defaultSdk().login(activity, null);
        } catch (AliNotInitException e) {
            e.printStackTrace();
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logout(Activity activity, String logoutParams) {
        super.logout(activity, logoutParams);
        try {
            // The outcome arrives as event 13 or 14; thrown exceptions are only printed, with no
            // logout callback.
            UCGameSdk.defaultSdk().logout(activity, null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void purchase(final Activity activity, final String purchaseParams) {
        super.purchase(activity, purchaseParams);
        try {
            // getString throws JSONException when sku or cpOrderId is missing; the catch at the
            // end only prints, so no pay callback is sent and the fields may be half updated, e.g.
            // {"sku":"a"} stores sku "a" and then fails on cpOrderId.
            JSONObject params = new JSONObject(purchaseParams);
            sku = params.getString("sku");
            cpOrderId = params.getString("cpOrderId");
            payContext = params.optString("context", "");
            // The game server returns the signed order data; a null payInfo in the callback means
            // that request failed, and errmsg may carry the reason.
            reqPurchaseParams(String.format("https://sdkapi.gamevendor.example/%s/v1/pay/jiuyou",
                    ChanConfig.qcGameId),
                    ChanConfig.qcGameId, params, new ReqPurchaseCallback() {
                        @Override
                        public void callback(JSONObject payInfo, String errmsg) {
                            if (payInfo == null) {
                                String payParams;
                                JSONObject extra = null;
                                try {
                                    // extra is built only for a non-empty errmsg, so a failure
                                    // without a message is reported with a null extra.
                                    if (!TextUtils.isEmpty(errmsg)) {
                                        extra = new JSONObject();
                                        extra.put("message", errmsg);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // -2 is the failure code used for every pay error in this class.
                                payParams = makePayCbParams(
                                        -2,
                                        sku,
                                        cpOrderId,
                                        getChannelName(),
                                        payContext,
                                        extra
                                );
                                mCb.callback(payParams);
                                return;
                            }
                            Log.d("ChanImpl", "reqPurchaseParams  callback:" + payInfo);
                            // The original JSON string is passed, not the parsed object, so
                            // purchaseImpl parses it again.
                            purchaseImpl(activity, purchaseParams, payInfo);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the SDK pay parameters from two sources: amount, notify URL and signature from the
     * server's order data, and cpOrderId, userId and optional context from the caller's JSON. A
     * missing price, notify_url, sign or userId throws, and the exception is only printed, so
     * neither the SDK pay screen nor a pay callback follows.
     */
    private void purchaseImpl(Activity activity, String purchaseParams, JSONObject orderInfo) {
        try {
            JSONObject params = new JSONObject(purchaseParams);
            // optString returns an empty string when context is absent, so callbackInfo is set
            // only when the caller sent a non-empty context.
            String orderExtInfo = params.optString("context");
            Log.i("ChanImpl", "purchaseImpl  total price:" + orderInfo.getString("price"));
            SDKParams sdkParams = new SDKParams();
            if (!TextUtils.isEmpty(orderExtInfo)) {
                sdkParams.put("callbackInfo", orderExtInfo);
            }

            sdkParams.put("amount", orderInfo.getString("price"));
            sdkParams.put("notifyUrl", orderInfo.getString("notify_url"));
            sdkParams.put("cpOrderId", params.getString("cpOrderId"));
            sdkParams.put("accountId", params.getString("userId"));
            // The signature from the server is passed unchanged, declared as MD5 type.
            sdkParams.put("signType", "MD5");
            sdkParams.put("sign", orderInfo.getString("sign"));
            // The SDK reports back as event 7 when the order is created and event 8 when the pay
            // screen closes.
            UCGameSdk.defaultSdk().pay(activity, sdkParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean callFunction(int actionId, Activity activity, String jsonParams) {
        // The base class decides first: when it returns false, neither local action runs.
        if (!super.callFunction(actionId, activity, jsonParams)) {
            return false;
        }

        boolean handled = true;
        switch (actionId) {
            case 23:
                fetchQQGroupKey(activity, ChanConfig.qcGameId, getChannelName());
                break;
            case 30:
                reportUserGameInfoData(activity, jsonParams);
                break;
            default:
                // Ids the base class accepts but this switch does not know are returned as not
                // handled.
                handled = false;
        }

        return handled;
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        // isResumed is set true here and false in onPause.
        isResumed = true;
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        isResumed = false;
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        // Pairs with the registration in init, so SDK events stop reaching handlers that use mCb
        // and the purchase fields.
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
    }

    @Override
    public void onExitReact(Activity activity) {
        super.onExitReact(activity);
        try {
            // The SDK's exit prompt answers as event 15 (exit) or 16 (cancel); thrown exceptions
            // are only printed and no exit callback follows.
            UCGameSdk.defaultSdk().exit(activity, null);
        } catch (AliNotInitException e) {
            e.printStackTrace();
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits role data to the channel SDK. Once submitRoleData returns without throwing, action
     * 30 is reported with code 0. Missing fields fall back to "default" or 0, and a missing
     * roleCTime to the current time; any exception is printed and no callback is sent.
     */
    private void reportUserGameInfoData(Activity activity, String jsonParams) {
        String roleId, roleName, serverId, serverName;
        int roleLevel;
        String cbParams;
        long roleCTime;
        try {
            JSONObject params = new JSONObject(jsonParams);
            roleId = params.optString("roleId", "default");
            roleName = params.optString("roleName", "default");
            roleLevel = params.optInt("roleLevel", 0);
            serverId = params.optString("serverId", "default");
            serverName = params.optString("serverName", "default");
            // 角色创建时间，单位为秒
            roleCTime = params.optLong("roleCTime", System.currentTimeMillis() / 1000);
            Log.d("ChanImpl", "roleCTime : " + roleCTime);

            SDKParams sdkParams = new SDKParams();
            sdkParams.put("roleId", roleId);
            sdkParams.put("roleName", roleName);
            // The level is parsed as an int and stored widened to a long.
            sdkParams.put("roleLevel", (long) roleLevel);
            sdkParams.put("roleCTime", roleCTime);
            sdkParams.put("zoneId", serverId);
            sdkParams.put("zoneName", serverName);

            UCGameSdk.defaultSdk().submitRoleData(activity, sdkParams);
            cbParams = makeExtendCbParams(30, 0, null);
            // mCb is checked because this can run before init has set a callback.
            if (mCb != null) {
                mCb.callback(cbParams);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each handler is a private method chosen by the event number in its Subscribe annotation.
     * Most move their work to the UI thread with runOnUIThread; event 7 and the null-order branch
     * of event 8 call mCb on the thread the event arrives on.
     */
    private SDKEventReceiver eventReceiver = new SDKEventReceiver() {
        @Subscribe(event = 1)
        private void onInitSucc() {
            Log.i("ChanImpl", "onInitSucc");
            CtxUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Success code 0 goes out before the activation check, so the activation
                    // report never delays the init callback.
                    initCb(0, getChannelName(), null);

                    SharedPreferences activationUuid = CtxUtil.getAppContext()
                            .getSharedPreferences("activation_uuid", Context.MODE_PRIVATE);
                    // The flag is read with a default of false, so a device with no stored flag
                    // counts as not yet activated.
                    boolean hadActivationUuid =
                            activationUuid.getBoolean("activation_uuid", false);
                    // 首次启动或尚未记录激活时上报激活
                    if (mIsFirstLaunch || !hadActivationUuid) {
                        String logActivationUrl =
                            String.format("https://sdkapi.gamevendor.example/%s/v1/log/activation",
                                ChanConfig.qcGameId);
                        // The activation log is sent with null data.
                        setActivation(logActivationUrl, ChanConfig.qcGameId, getChannelName(), null);
                    }
                }
            });
        }

        @Subscribe(event = 2)
        private void onInitFailed(final String msg) {
            Log.e("ChanImpl", "onInitFailed :" + msg);
            CtxUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    initCb(-2, getChannelName(), msg);
                }
            });
        }

        @Subscribe(event = 4)
        private void onLoginSucc(final String sid) {
            Log.i("ChanImpl", "onLoginSucc");
            CtxUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // A null or empty sid is treated as a failed login with no message, and
                    // isLogin stays as it was.
                    if (TextUtils.isEmpty(sid)) {
                        loginCb(-2, null, getChannelName(), null, null);
                        return;
                    }
                    // isLogin turns true before the server has checked the sid; verifyLogin in the
                    // base class handles that check and its result.
                    isLogin = true;
                    try {
                        JSONObject verifyParams = new JSONObject();
                        verifyParams.put("sid", sid);
                        // The server gets the SDK session id in a JSON body of the form {"sid":
                        // sid}.
                        verifyLogin(String.format("https://sdkapi.gamevendor.example/%s/v1/login/jiuyou",
                                        ChanConfig.qcGameId), ChanConfig.qcGameId,
                                getChannelName(), verifyParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }


        @Subscribe(event = 5)
        private void onLoginFailed(final String msg) {
            Log.e("ChanImpl", "onLoginFailed:" + msg);
            CtxUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    isLogin = false;
                    // The SDK's failure message is passed to the caller as the login error text.
                    loginCb(-2, msg, getChannelName(), null, null);
                }
            });
        }

        @Subscribe(event = 13)
        private void onLogoutSucc() {
            Log.i("ChanImpl", "退出账号成功");
            CtxUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The age value is reset to 0 before the logout is reported.
                    setAge(0);
                    isLogin = false;
                    String logoutParams;
                    if (mCb != null) {
                        // Logout success is reported with code 0; when mCb is null nothing is
                        // built or sent.
                        logoutParams = makeLogoutCbParams(0, null);
                        mCb.callback(logoutParams);
                    }
                }
            });
        }

        @Subscribe(event = 14)
        private void onLogoutFailed() {
            Log.e("ChanImpl", "退出账号失败");
            CtxUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    String logoutParams;
                    try {
                        // Logout failure uses code -2.
                        logoutParams = makeLogoutCbParams(-2, null);
                        if (mCb != null) {
                            mCb.callback(logoutParams);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * 下单成功回调；客户端不回调支付成功，订单是否成功以服务端回调为准。
         */
        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo orderInfo) {
            // A non-null order is only logged, and no callback is sent here; the caller learns the
            // result from event 8 and the status poll it starts.
            if (orderInfo != null) {
                Log.i("ChanImpl",
                    "此处为订单\u2f63成回调，客户端\u2f46\u2f40付成功回调，订单是否成功以服务端回调为准: callback orderInfo = "
                        + new StringBuilder().append(String.format("'orderId':'%s'", orderInfo.getOrderId()))
                        .append(String.format("'orderAmount':'%s'", orderInfo.getOrderAmount()))
                        .append(String.format("'payWay':'%s'", orderInfo.getPayWay()))
                        .append(String.format("'payWayName':'%s'", orderInfo.getPayWayName()))
                );
            } else {
                // A null order is reported at once as failure -2 with the stored purchase fields
                // and a message in extra, on the thread that delivered the event.
                Log.e("ChanImpl", "pay onCreateOrderSucc, orderInfo null");
                if (mCb != null) {
                    try {
                        JSONObject extra = new JSONObject();
                        extra.put("message", "orderInfo null");
                        String payParams = makePayCbParams(-2, sku,
                            cpOrderId, getChannelName(), payContext, extra);
                        mCb.callback(payParams);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Subscribe(event = 8)
        private void onPayUserExit(final OrderInfo orderInfo) {
            if (orderInfo != null) {
                Log.i("ChanImpl",
                        "\u2f40付界\u2faf关闭, 订单信息: callback orderInfo = "
                                + new StringBuilder()
                                .append(String.format("'orderId':'%s'", orderInfo.getOrderId()))
                                .append(String.format("'orderAmount':'%s'",
                                        orderInfo.getOrderAmount()))
                                .append(String.format("'payWay':'%s'", orderInfo.getPayWay()))
                                .append(String.format("'payWayName':'%s'",
                                        orderInfo.getPayWayName()))
                );
                // Code 3 is sent first to say the pay screen closed, with the SDK's order id in
                // the order slot instead of cpOrderId; the status poll then sends a final 0 or -2
                // for the same id.
                CtxUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCb != null) {
                            String payParams = makePayCbParams(3, sku,
                                    orderInfo.getOrderId(), getChannelName(), payContext, null);
                            mCb.callback(payParams);
                        }
                        // Up to 3 tries: if every answer is not "success", the poll runs with
                        // limits 3, 2 and 1, and the call with 0 sends -2 without a request.
                        queryForOrderStatus(orderInfo.getOrderId(), 3);
                    }
                });
            } else {
                Log.e("ChanImpl", "pay onCreateOrderSucc, orderInfo null");
                if (mCb != null) {
                    try {
                        JSONObject extra = new JSONObject();
                        extra.put("message", "orderInfo null");
                        // Same failure report as the null branch of event 7, again sent from the
                        // delivering thread.
                        String payParams = makePayCbParams(-2, sku,
                                cpOrderId, getChannelName(), payContext, extra);
                        mCb.callback(payParams);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Subscribe(event = 15)
        private void onExitSucc() {
            Log.i("ChanImpl", "SDK退出");
            CtxUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the purchase fields here means any pay callback sent after exit
                    // carries null sku and context.
                    cpOrderId = null;
                    sku = null;
                    payContext = null;
                    // Code 0 means the player confirmed exit.
                    String exitParams = makeExitCbParams(0, null);
                    if (mCb != null) {
                        mCb.callback(exitParams);
                    }
                }
            });
        }

        @Subscribe(event = 16)
        private void onExitCanceled() {
            Log.i("ChanImpl", "放弃退出，继续游戏");
            CtxUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Code -1 separates a cancelled exit from a confirmed one (0).
                    String exitParams = makeExitCbParams(-1, null);
                    if (mCb != null) {
                        mCb.callback(exitParams);
                    }
                }
            });
        }

        @Subscribe(event = 23)
        private void onAccountSwitchRequest(String message) {
            CtxUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    isLogin = false;
                    cpOrderId = null;
                    sku = null;
                    payContext = null;
                    String logoutParams;
                    try {
                        logoutParams = makeLogoutCbParams(0, null);
                        if (mCb != null) {
                            mCb.callback(logoutParams);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    };

    /**
     * Asks the game server for the payment status of tradeNo, where retryLimit counts the tries
     * left. Each status value that is not exactly "success" waits 5 seconds and calls this again
     * with one less; a "success" value posts code 0. A non-200 code, bad JSON or an HTTP error
     * posts -2 and stops.
     */
    private void queryForOrderStatus(final String tradeNo, final int retryLimit) {
        // Reached when every try is used up, or at once if a caller passes 0 or less: failure -2
        // is sent with no request.
        if (retryLimit <= 0) {
            String payParams;
            if (mCb != null) {
                payParams = makePayCbParams(-2, sku,
                        tradeNo, getChannelName(), payContext, null);
                mCb.callback(payParams);
            }
            return;
        }

        Log.d("ChanImpl", "queryForOrderStatus: retryLimit=" + retryLimit
                + " trade_no=" + tradeNo);

        JSONObject httpBody = new JSONObject();
        try {
            httpBody.put("trade_no", tradeNo);
        } catch (JSONException e) {
            e.printStackTrace();
            String payParams;
            if (mCb != null) {
                try {
                    payParams = makePayCbParams(-2, sku,
                            tradeNo, getChannelName(), payContext, null);
                    mCb.callback(payParams);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return;
        }

        // The headers match those built in openAppClient, minus X-Source and the store mark.
        Map<String, String> modHeader = new HashMap<String, String>();
        modHeader.put("X-Game-Id", ChanConfig.qcGameId);
        String packageName = CtxUtil.getAppPackageName();
        modHeader.put("X-Package-Name", packageName);
        DeviceInfo.queryNetworkState(CtxUtil.getAppContext());
        String netType = DeviceInfo.getNetworkState(CtxUtil.getAppContext());
        String gameVersion = getGameVersion(CtxUtil.getAppContext());
        String androidId = DeviceInfo.getAndroidId(CtxUtil.getAppContext());
        String imei = DeviceInfo.getImei(CtxUtil.getAppContext());
        String oaid = DeviceInfo.getInstance().getOaid();
        String md5 = CryptoUtil.getPackageJksFpMd5(CtxUtil.getAppContext());
        String channelMark = getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            modHeader.put("X-Channel-Mark", channelMark);
        }
        // The mode comes from the app's debuggable flag, so a debug build reports "debug" and any
        // other build "release".
        String envMode = CtxUtil.isDebuggable(CtxUtil.getAppContext()) ? "debug" : "release";
        modHeader.put("X-Env-Mode", envMode);
        // The game version, package, signature, IMEI and Android id are left out only when null,
        // so an empty string is still sent as an empty header.
        if (gameVersion != null) {
            modHeader.put("X-Game-Version", gameVersion);
        }
        if (packageName != null) {
            modHeader.put("X-Game-Package", packageName);
        }
        if (md5 != null) {
            modHeader.put("X-Game-Sign", md5);
        }
        // The SDK version header is a fixed literal, not read from the build.
        modHeader.put("X-Sdk-Version", "1.6.14");
        modHeader.put("X-Device-Os", "android " + android.os.Build.VERSION.RELEASE);
        if (imei != null) {
            modHeader.put("X-Device-Imei", imei);
        }
        if (!TextUtils.isEmpty(oaid)) {
            modHeader.put("X-Device-Oaid", oaid);
        }
        if (androidId != null) {
            modHeader.put("X-Device-AndroidId", androidId);
        }
        // Model, brand and SIM operator are sent base64-encoded and skipped when empty.
        if (!TextUtils.isEmpty(android.os.Build.MODEL)) {
            modHeader.put("X-Device-Terminal", Base64Util.stringToBase64(android.os.Build.MODEL));
        }
        if (!TextUtils.isEmpty(android.os.Build.BRAND)) {
            modHeader.put("X-Device-Brand", Base64Util.stringToBase64(android.os.Build.BRAND));
        }
        if (!TextUtils.isEmpty(DeviceInfo.getSimOperator())) {
            modHeader.put("X-Net-Operators",
                    Base64Util.stringToBase64(DeviceInfo.getSimOperator()));
        }
        if (!TextUtils.isEmpty(netType)) {
            modHeader.put("X-Net-Type", netType);
        }
        Log.d("ChanImpl", "HttpUtil modHeader:" + modHeader.toString());
        Log.d("ChanImpl", "HttpUtil httpBody:" + httpBody.toString());

        // The request is a POST whose JSON body holds only trade_no.
        HttpUtil.sendHttpRequest(String.format("https://sdkapi.gamevendor.example/%s/v1/pay/status",
                ChanConfig.qcGameId), modHeader, httpBody.toString(),
                HttpUtil.Method.POST, null, null,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String msg) {
                        Log.d("ChanImpl", "queryForOrderStatus: resp=" + msg);
                        try {
                            JSONObject retJsonData = new JSONObject(msg);
                            // A missing or non-integer code throws JSONException, which ends in
                            // the catch below with a toast and -2.
                            int retCode = retJsonData.getInt("code");
                            // Only 200 counts as success, so any other value, even another 2xx
                            // such as 201, reports failure with the server's message.
                            if (200 != retCode) {
                                String errMsg = "查询订单状态失败：" + retJsonData.getString("message");
                                Log.e("ChanImpl", errMsg);
                                CtxUtil.showToast(errMsg);
                                CtxUtil.runOnUIThread(new Runnable() {
                                    @Override

                                    public void run() {
                                        if (mCb != null) {
                                            try {
                                                String payParams = makePayCbParams(
                                                        -2,
                                                        sku,
                                                        tradeNo,
                                                        getChannelName(),
                                                        payContext,
                                                        null
                                                );
                                                mCb.callback(payParams);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                return;
                            }

                            // data.status must be an object; each of its keys is checked on its
                            // own.
                            JSONObject statuses = retJsonData.getJSONObject("data")
                                .getJSONObject("status");
                            Iterator<String> keys = statuses.keys();
                            while (keys.hasNext()) {
                                String k = keys.next();
                                String v = statuses.getString(k);
                                // Only the exact string "success" passes; e.g. "pending" or
                                // "SUCCESS" lead to the 5-second wait and a new query.
                                if (!"success".equals(v)) {
                                    try {
                                        Thread.sleep(5 * 1000);
                                    } catch (InterruptedException ignored) {
                                    }
                                    queryForOrderStatus(tradeNo, retryLimit - 1);
                                    continue;
                                }

                                // On success the UI thread gets code 0 with the same trade number
                                // that was queried.
                                CtxUtil.runOnUIThread(new Runnable() {
                                    @Override

                                    public void run() {
                                        if (mCb != null) {
                                            try {
                                                String payParams = makePayCbParams(
                                                        0,
                                                        sku,
                                                        tradeNo,
                                                        getChannelName(),
                                                        payContext,
                                                        null
                                                );
                                                mCb.callback(payParams);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing data or status object ends here: a toast
                            // with the parser message, then -2 sent from the current thread rather
                            // than through runOnUIThread.
                            e.printStackTrace();
                            CtxUtil.showToast("查询订单状态失败："
                                    + e.getLocalizedMessage(), true);
                            if (mCb != null) {
                                try {
                                    String payParams = makePayCbParams(-2, sku,
                                            tradeNo, getChannelName(), payContext, null);
                                    mCb.callback(payParams);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(
                            int code, final String msg, final Exception e) {
                        // The toast and log text combine the HTTP code, the message and the
                        // exception's text.
                        String errMsg = String.format(Locale.getDefault(),
                                "查询订单状态失败：HTTP error %d: %s(%s)",
                                code, msg, e.getLocalizedMessage());
                        Log.e("ChanImpl", errMsg);
                        CtxUtil.showToast(errMsg, true);
                        if (mCb != null) {
                            try {
                                String payParams = makePayCbParams(-2, sku,
                                        tradeNo, getChannelName(), payContext, null);
                                mCb.callback(payParams);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
    }

    @Override
    public String getChannelName() {
        // This fixed name appears in every callback, server URL argument and the X-Source header
        // for this channel.
        return "jiuyou";
    }

    /**
     * Posts a client-open log with no body, with app and device details carried as headers. The
     * response is only logged and never reaches mCb. A TimeoutException waits 5 seconds and
     * resends with the same arguments; there is no retry counter, so this repeats as long as each
     * try times out. Other errors are logged only.
     */
    protected void openAppClient(final String url, final String gameId,
                               final String channelName, final JSONObject jsonData) {
        try {
            Map<String, String> modHeader = new HashMap<>();
            modHeader.put("X-Game-Id", gameId);
            String packageName = CtxUtil.getAppPackageName();
            modHeader.put("X-Package-Name", packageName);
            DeviceInfo.queryNetworkState(CtxUtil.getAppContext());
            String netType = DeviceInfo.getNetworkState(CtxUtil.getAppContext());
            String gameVersion = getGameVersion(CtxUtil.getAppContext());
            String androidId = DeviceInfo.getAndroidId(CtxUtil.getAppContext());
            String imei = DeviceInfo.getImei(CtxUtil.getAppContext());
            String oaid = DeviceInfo.getInstance().getOaid();
            String md5 = CryptoUtil.getPackageJksFpMd5(CtxUtil.getAppContext());
            String channelMark = getChannelMark(CtxUtil.getAppContext());
            if (!TextUtils.isEmpty(channelMark)) {
                modHeader.put("X-Channel-Mark", channelMark);
            }
            String envMode = CtxUtil.isDebuggable(CtxUtil.getAppContext()) ? "debug" : "release";
            modHeader.put("X-Env-Mode", envMode);
            if (gameVersion != null) {
                modHeader.put("X-Game-Version", gameVersion);
            }
            if (packageName != null) {
                modHeader.put("X-Game-Package", packageName);
            }
            if (md5 != null) {
                modHeader.put("X-Game-Sign", md5);
            }
            modHeader.put("X-Sdk-Version", "1.6.14");
            modHeader.put("X-Device-Os", "android " + android.os.Build.VERSION.RELEASE);
            if (imei != null) {
                modHeader.put("X-Device-Imei", imei);
            }
            if (!TextUtils.isEmpty(oaid)) {
                modHeader.put("X-Device-Oaid", oaid);
            }
            if (androidId != null) {
                modHeader.put("X-Device-AndroidId", androidId);
            }
            if (!TextUtils.isEmpty(android.os.Build.MODEL)) {
                modHeader.put("X-Device-Terminal",
                        Base64Util.stringToBase64(android.os.Build.MODEL));
            }
            if (!TextUtils.isEmpty(android.os.Build.BRAND)) {
                modHeader.put("X-Device-Brand",
                        Base64Util.stringToBase64(android.os.Build.BRAND));
            }
            if (!TextUtils.isEmpty(DeviceInfo.getSimOperator())) {
                modHeader.put("X-Net-Operators",
                        Base64Util.stringToBase64(DeviceInfo.getSimOperator()));
            }
            if (!TextUtils.isEmpty(netType)) {
                modHeader.put("X-Net-Type", netType);
            }
            // The store mark is added only when channelName equals the literal checked here; init
            // passes this class's own channel name, which differs, so that call never adds it.
            if (!TextUtils.isEmpty(channelName) && channelName.equals("huawei")) {
                if (!TextUtils.isEmpty(getTrackid())) {
                    modHeader.put("X-Store-Mark", getTrackid());
                }
            }
            // X-Source carries the channel name given by the caller.
            modHeader.put("X-Source", channelName);
            Log.d("ChanImpl", "HttpUtil modHeader:" + modHeader.toString());
            HttpUtil.sendHttpRequest(url, modHeader, null, HttpUtil.Method.POST, null, null,
                    new HttpUtil.Callback() {
                        @Override
                        public void onSuccess(String msg) {
                            Log.d("ChanImpl", "openAppClient onSuccess msg: " + msg);
                            try {
                                JSONObject retJsonData = new JSONObject(msg);
                                int retCode = retJsonData.getInt("code");
                                // A non-200 code is logged and not retried; only a timeout in
                                // onError leads to a retry.
                                if (200 != retCode) {
                                    Log.e("ChanImpl", "openAppClient  response error : " +
                                            retJsonData.optString("message"));
                                    return;
                                }
                                Log.i("ChanImpl", "openAppClient onSuccess  finish !");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("ChanImpl", "openAppClient jsonException: "
                                        + e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onError(int code, String msg, Exception e) {
                            // 超时后等待 5 秒重试
                            if (e instanceof TimeoutException) {
                                try {
                                    Thread.sleep(5 * 1000);
                                } catch (InterruptedException ignored) {
                                }
                                openAppClient(url, gameId, channelName, jsonData);
                                return;
                            }
                            Log.e("ChanImpl", "openAppClient onError: " + String.format(Locale.getDefault(),
                                    "%d: %s", code, msg));
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
