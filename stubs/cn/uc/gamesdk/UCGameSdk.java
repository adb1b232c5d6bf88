/*
 * Stand-in for the channel SDK (sign-in and billing service), which no registry serves: only the
 * members the SDK's callers use. It answers every call with the events a real user would cause:
 * a new sid on login, an order that stays unpaid because its pay screen is closed, a confirmed
 * exit unless a test's own call asks for a cancel.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class UCGameSdk {
    private static UCGameSdk sInstance = new UCGameSdk();

    private final Set<SDKEventReceiver> mReceivers = new LinkedHashSet<>();
    private boolean mInited = false;
    private boolean mCancelNextExit = false;

    public static UCGameSdk defaultSdk() {
        return sInstance;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        mReceivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        mReceivers.remove(receiver);
    }

    /**
     * Event 1 for a positive game id in "gameParams", else event 2 with the reason.
     */
    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        Object game = params.get("gameParams");
        mInited = game instanceof ParamInfo && ((ParamInfo) game).getGameId() > 0;
        if (mInited) {
            dispatch(1);
        } else {
            dispatch(2, "invalid game id");
        }
    }

    /** Event 4 with a new sid. */
    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkReady(activity);
        dispatch(4, UUID.randomUUID().toString().replace("-", ""));
    }

    /** Event 13. */
    public void logout(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkReady(activity);
        dispatch(13);
    }

    /** Event 15, or 16 when cancelNextExit was called. */
    public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkReady(activity);
        dispatch(mCancelNextExit ? 16 : 15);
        mCancelNextExit = false;
    }

    /** Makes the next exit a cancelled one, as a user who stays in the game. */
    public void cancelNextExit() {
        mCancelNextExit = true;
    }

    public void submitRoleData(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkReady(activity);
        require(params, "roleId", "roleName", "roleLevel", "roleCTime", "zoneId", "zoneName");
    }

    /**
     * Creates the order (event 7); the user then closes the pay screen without paying (event 8).
     */
    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        checkReady(activity);
        require(params, "amount", "notifyUrl", "cpOrderId", "accountId", "signType", "sign");
        OrderInfo order = new OrderInfo("UC" + UUID.randomUUID().toString().replace("-", ""),
                Float.parseFloat((String) params.get("amount")), 0, "");
        dispatch(7, order);
        dispatch(8, order);
    }

    /**
     * Calls the @Subscribe(event = event) methods of every registered receiver on the main thread.
     */
    public void dispatch(final int event, final Object... args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (SDKEventReceiver receiver : new ArrayList<>(mReceivers)) {
                    for (Method method : receiver.getClass().getDeclaredMethods()) {
                        Subscribe subscribe = method.getAnnotation(Subscribe.class);
                        if (subscribe == null || subscribe.event() != event) {
                            continue;
                        }
                        try {
                            method.setAccessible(true);
                            method.invoke(receiver, args);
                        } catch (Exception e) {
                            throw new IllegalStateException("event " + event, e);
                        }
                    }
                }
            }
        });
    }

    private void checkReady(Activity activity) throws AliLackActivityException, AliNotInitException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
        if (!mInited) {
            throw new AliNotInitException();
        }
    }

    private static void require(SDKParams params, String... keys) {
        for (String key : keys) {
            Object value = params.get(key);
            if (value == null || value.toString().isEmpty()) {
                throw new IllegalArgumentException(key + " is required");
            }
        }
    }
}
