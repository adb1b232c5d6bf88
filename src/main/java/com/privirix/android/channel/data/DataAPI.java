/*
 * Fans analytics and attribution calls out from one process-wide object to every registered
 * DataInterface adapter. init parses a JSON config, loads by reflection the adapter class for each
 * channel key the config contains, and then either requests the runtime permissions those adapters
 * need or initializes each adapter with its own config section. If permissions are requested, init
 * stops and onRequestPermissionsResult runs it again with the saved jsonParams and mCb once all
 * are granted. Each event method copies the caller's JSON, stamps a def_event code on it, and
 * passes the resulting string to every adapter in mImplList.
 */
package com.privirix.android.channel.data;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.privirix.android.channel.data.impl.DataInterface;
import com.privirix.android.channel.data.impl.DataReporter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class DataAPI {
    private static final String TAG = "DataAPI";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share mImplList and the other fields.
     */
    private static DataAPI sInstance = new DataAPI();

    /**
     * Kept in registration order, which is the order every broadcast method visits adapters;
     * registerImpl keeps an object from being added twice.
     */
    private List<DataInterface> mImplList;
    /**
     * Union of the permissions declared by registered adapters; the set drops duplicates and is
     * never cleared, so it covers every adapter registered so far.
     */
    private Set<String> mRequiredPermissions;
    /**
     * Saved by init so the permission-result path can run init again with the same config.
     */
    private String jsonParams = null;
    private ChannelDataCallback mCb = null;

    private DataAPI() {
        mImplList = new ArrayList<>();
        mRequiredPermissions = new HashSet<>();
    }

    public static DataAPI getInstance() {
        return sInstance;
    }

    /**
     * When the code is RC_DATA_API_PERMISSION and there is at least one result, a single denial
     * shows the toast and stops for good, while full approval reruns init. Any other code, or this
     * code with a null or empty result array, is forwarded to every adapter instead.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == DataConst.RC_DATA_API_PERMISSION && grantResults != null && grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    showNeedGrantPermissonsToast(activity);
                    return;
                }
            }
            // Running init again reloads the adapter classes; an adapter object that is already in
            // mImplList is skipped by registerImpl's contains check.
            init(activity, jsonParams, mCb);
        } else {
            for (DataInterface impl : mImplList) {
                impl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
            }
            Log.d(TAG, "onRequestPermissionResult");
        }
    }

    /**
     * Full adapter list, used only by the no-argument registerDataChannelImpls; init builds a
     * narrower list with getClassNames.
     */
    private String[] classNames = {
        "com.privirix.android.channel.data.impl.adjust.AdjustAdapter",
        "com.privirix.android.channel.data.impl.appsflyer.AppsflyerAdapter",
        "com.privirix.android.channel.data.impl.firebase.FirebaseAdapter",
        "com.privirix.android.channel.data.impl.facebook.FacebookAdapter",
        "com.privirix.android.channel.data.impl.applog.AppLogAdapter",
        "com.privirix.android.channel.data.impl.gdt.GDTAdapter",
        "com.privirix.android.channel.data.impl.trackingio.TrackingIOAdapter",
        "com.privirix.android.channel.data.impl.turbolog.TurboLogAdapter",
        "com.privirix.android.channel.data.impl.privirix.PriviRixAdapter"
    };


    /**
     * Only the presence of a top-level key counts, not its value. For example
     * {"Firebase":{},"Adjust":{}} yields AdjustAdapter then FirebaseAdapter, so the load order
     * follows these checks and not the order of the JSON keys.
     */
    private String[] getClassNames(JSONObject jsonObject) {
        List<String> currentNames = new ArrayList<>();

        if (jsonObject.has(DataConst.ChannelAdjust)) {
            currentNames.add("com.privirix.android.channel.data.impl.adjust.AdjustAdapter");
        }
        if (jsonObject.has(DataConst.ChannelAppLog)) {
            currentNames.add("com.privirix.android.channel.data.impl.applog.AppLogAdapter");
        }
        if (jsonObject.has(DataConst.ChannelGDT)) {
            currentNames.add("com.privirix.android.channel.data.impl.gdt.GDTAdapter");
        }
        if (jsonObject.has(DataConst.ChannelAppsflyer)) {
            currentNames.add("com.privirix.android.channel.data.impl.appsflyer.AppsflyerAdapter");
        }
        if (jsonObject.has(DataConst.ChannelFacebook)) {
            currentNames.add("com.privirix.android.channel.data.impl.facebook.FacebookAdapter");
        }
        if (jsonObject.has(DataConst.ChannelFirebase)) {
            currentNames.add("com.privirix.android.channel.data.impl.firebase.FirebaseAdapter");
        }
        if (jsonObject.has(DataConst.ChannelTrackingIO)) {
            currentNames.add("com.privirix.android.channel.data.impl.trackingio.TrackingIOAdapter");
        }
        if (jsonObject.has(DataConst.ChannelTurboLog)) {
            currentNames.add("com.privirix.android.channel.data.impl.turbolog.TurboLogAdapter");
        }
        if (jsonObject.has(DataConst.ChannelPriviRix)) {
            currentNames.add("com.privirix.android.channel.data.impl.privirix.PriviRixAdapter");
        }
        return currentNames.toArray(new String[0]);
    }

    // Each adapter class registers itself via its static getInstance() and register() methods
    public void registerDataChannelImpls(String[] classNames) {
        // Each class needs a public static no-argument getInstance and a public no-argument
        // register. A missing class is logged as a warning and any other reflection failure is
        // printed; either way the loop goes on to the next name.
        for (String cls : classNames) {
            try {
                Class<?> clazz = Class.forName(cls);
                Method getInstance = clazz.getMethod("getInstance");
                Object instance = getInstance.invoke(null);
                // A null instance skips register for that class without counting as an error.
                if (instance != null) {
                    Method register = clazz.getMethod("register");
                    register.invoke(instance);
                }
            } catch (ClassNotFoundException e) {
                Log.w(TAG, cls + " not found");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void registerDataChannelImpls() {
        registerDataChannelImpls(classNames);
    }

    private void showNeedGrantPermissonsToast(final Activity activity) {
        // Logs and toasts the same fixed message.
        Log.e(TAG, "未授权，初始化sdk失败！");
        // Posted to the UI thread because a Toast has to be created and shown there.
        activity.runOnUiThread(() -> Toast.makeText(activity, "未授权，初始化sdk失败！", Toast.LENGTH_LONG).show());
    }

    /**
     * Wrapping the stored callback means a callback set through setChannelDataCallback before this
     * call still receives results; with none set, the wrapper does nothing.
     */
    public void init(Activity activity, String jsonParams) {
        // The callback set earlier is taken now, since init replaces mCb with this lambda.
        final ChannelDataCallback setCb = mCb;
        init(activity, jsonParams, (channel, id, code, msg) -> {
            if (setCb != null) {
                setCb.callback(channel, id, code, msg);
            }
        });
    }

    public void init(Activity activity, String jsonParams, ChannelDataCallback cb) {
        try {
            // Both values are stored before parsing so that a permission retry, and the
            // no-callback init overload, can reuse them.
            this.jsonParams = jsonParams;
            mCb = cb;
            // Null or malformed JSON throws here, which goes to the catch block and reports an
            // EVT_Init failure through cb.
            JSONObject jsonObject = new JSONObject(jsonParams);
            registerDataChannelImpls(getClassNames(jsonObject));
            // Runtime permissions exist only from API 23; on older devices the check is skipped
            // and the adapters are initialized at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> needPermissions = new ArrayList<>(mRequiredPermissions.size());
                for (String permission : mRequiredPermissions) {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        needPermissions.add(permission);
                    }
                }
                if (needPermissions.size() != 0) {
                    // Returning here leaves the adapters uninitialized until
                    // onRequestPermissionsResult calls init again; the request is posted to the UI
                    // thread, and the device logging below is not reached.
                    activity.runOnUiThread(() -> activity.requestPermissions(needPermissions.toArray(new String[0]), DataConst.RC_DATA_API_PERMISSION));
                    return;
                }
            }

            for (DataInterface impl : mImplList) {
                // optJSONObject gives null when the channel key is missing or not an object, so an
                // adapter left over from an earlier init call can receive null.
                JSONObject currentVendor = jsonObject.optJSONObject(impl.getChannelName());
                impl.init(activity, currentVendor, cb);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only failures thrown inside this method reach the callback, tagged with TAG as the
            // channel and EVT_Init as the id.
            if (cb != null) {
                cb.callback(TAG, DataConst.EVT_Init, DataConst.ResultFailed, e.getLocalizedMessage());
            }
            return;
        }

        Log.i(TAG, "init: init DataAPI over");
        Log.d(TAG, "Phone manufacturer = " + Build.MANUFACTURER);
        Log.d(TAG, "Phone hw = " + Build.HARDWARE);
        Log.d(TAG, "Phone module = " + Build.MODEL);
        Log.d(TAG, "Phone product = " + Build.PRODUCT);
        Log.d(TAG, "Phone device = " + Build.DEVICE);
        Log.d(TAG, "AndroidVersion " + Build.VERSION.RELEASE);
    }

    /**
     * Lifecycle calls are passed on in mImplList order; the empty hooks below do nothing.
     */
    public void onResume(Activity activity) {
        for (DataInterface impl : mImplList) {
            impl.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (DataInterface impl : mImplList) {
            impl.onPause(activity);
        }
    }

    public void flush() {
        for (DataInterface impl : mImplList) {
            impl.flush();
        }
    }

    public void onExit() {
    }

    public void onCreate(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onTerminate() {
        for (DataInterface impl : mImplList) {
            impl.onTerminate();
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onApplicationCreate(Application application) {
    }

    /**
     * Sends the same id to every adapter; logout sends null the same way.
     */
    public void setUserId(String userId) {
        for (DataInterface impl : mImplList) {
            impl.setUserId(userId);
        }
    }

    /**
     * getChannelName must be non-null for each adapter, or equals throws.
     */
    public void setUserId(String channelName, String userId) {
        for (DataInterface impl : mImplList) {
            if (impl.getChannelName().equals(channelName)) {
                impl.setUserId(userId);
            }
        }
    }

    /**
     * Empty or null params become an empty object, and def_event is set last so it overrides any
     * caller value. For example {"user_id":"u1"} becomes {"user_id":"u1","def_event":4}. A parse
     * failure is only printed and no adapter is called.
     */
    public void login(Activity activity, String jsonParams) {
        try {
            JSONObject jsonObject;
            if (TextUtils.isEmpty(jsonParams)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(jsonParams);
            }
            jsonObject.put(DataConst.kDefEvent, DataConst.EVT_ROLE_LOGIN);

            for (DataInterface impl : mImplList) {
                impl.logEvent(activity, jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true even if parsing or an adapter throws. Every event is tagged EVT_CUSTOM (-1),
     * and a debug line is logged for each adapter.
     */
    public boolean logEvent(Activity activity, String jsonParams) {
        try {
            JSONObject jsonObject;
            if (TextUtils.isEmpty(jsonParams)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(jsonParams);
            }
            jsonObject.put(DataConst.kDefEvent, DataConst.EVT_CUSTOM);

            for (DataInterface impl : mImplList) {
                impl.logEvent(activity, jsonObject.toString());
                Log.d(TAG, "logEvent " + impl.getChannelName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void logout(Activity activity) {
        for (DataInterface impl : mImplList) {
            impl.setUserId(null);
        }
    }

    /**
     * Tagged EVT_PURCHASE (2); purchase below uses EVT_PURCHASE_FINISHED (3) for a completed
     * payment.
     */
    public void order(Activity activity, String jsonParams) {
        try {
            JSONObject jsonObject;
            if (TextUtils.isEmpty(jsonParams)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(jsonParams);
            }
            jsonObject.put(DataConst.kDefEvent, DataConst.EVT_PURCHASE);

            for (DataInterface impl : mImplList) {
                impl.logEvent(activity, jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void purchase(Activity activity, String jsonParams) {
        try {
            JSONObject jsonObject;
            if (TextUtils.isEmpty(jsonParams)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(jsonParams);
            }
            jsonObject.put(DataConst.kDefEvent, DataConst.EVT_PURCHASE_FINISHED);

            for (DataInterface impl : mImplList) {
                impl.logEvent(activity, jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void register(Activity activity, String jsonParams) {
        try {
            JSONObject jsonObject;
            if (TextUtils.isEmpty(jsonParams)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(jsonParams);
            }
            jsonObject.put(DataConst.kDefEvent, DataConst.EVT_REGISTER);

            for (DataInterface impl : mImplList) {
                impl.logEvent(activity, jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes no caller data, so the adapters receive only {"def_event":5}.
     */
    public void activate(Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(DataConst.kDefEvent, DataConst.EVT_ACTIVATE);

            for (DataInterface impl : mImplList) {
                impl.logEvent(activity, jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The following methods differ only in the event code: create role 6, cart 7, bind account 12,
     * complete quest 16 and update level 15.
     */
    public void createRole(Activity activity, String jsonParams) {
        try {
            JSONObject jsonObject;
            if (TextUtils.isEmpty(jsonParams)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(jsonParams);
            }
            jsonObject.put(DataConst.kDefEvent, DataConst.EVT_CREATE_ROLE);

            for (DataInterface impl : mImplList) {
                impl.logEvent(activity, jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addCart(Activity activity, String jsonParams) {
        try {
            JSONObject jsonObject;
            if (TextUtils.isEmpty(jsonParams)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(jsonParams);
            }
            jsonObject.put(DataConst.kDefEvent, DataConst.EVT_PUT_CART);

            for (DataInterface impl : mImplList) {
                impl.logEvent(activity, jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindAccount(Activity activity, String jsonParams) {
        try {
            JSONObject jsonObject;
            if (TextUtils.isEmpty(jsonParams)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(jsonParams);
            }
            jsonObject.put(DataConst.kDefEvent, DataConst.EVT_BIND_ACCOUNT);

            for (DataInterface impl : mImplList) {
                impl.logEvent(activity, jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void completeQuest(Activity activity, String jsonParams) {
        try {
            JSONObject jsonObject;
            if (TextUtils.isEmpty(jsonParams)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(jsonParams);
            }
            jsonObject.put(DataConst.kDefEvent, DataConst.EVT_COMPLETE_QUEST);

            for (DataInterface impl : mImplList) {
                impl.logEvent(activity, jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateLevel(Activity activity, String jsonParams) {
        try {
            JSONObject jsonObject;
            if (TextUtils.isEmpty(jsonParams)) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(jsonParams);
            }
            jsonObject.put(DataConst.kDefEvent, DataConst.EVT_UPDATE_LEVEL);

            for (DataInterface impl : mImplList) {
                impl.logEvent(activity, jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes straight to DataReporter and does not touch mImplList.
     */
    public void reportData(String jsonParams) {
        DataReporter.getInstance().reportData(jsonParams);
    }

    public void callFunction(int methodId, Activity activity, String jsonParams) {
    }

    /**
     * Only stores the callback; it takes effect through the no-callback init overload or a
     * permission retry.
     */
    public void setChannelDataCallback(ChannelDataCallback cb) {
        mCb = cb;
    }

    public void registerImpl(DataInterface dataInterface) {
        // contains uses equals, so by default only the same object is rejected.
        // requiredPermissions must return a non-null list, or addAll throws.
        if (!mImplList.contains(dataInterface)) {
            mImplList.add(dataInterface);
            List<String> perms = dataInterface.requiredPermissions();
            mRequiredPermissions.addAll(perms);
        }
    }

    public void setChannelMark(String mark) {
        for (DataInterface impl : mImplList) {
            impl.setChannelMark(mark);
        }
    }

    /**
     * Returns the mark from the first adapter whose name matches, or null when none does.
     */
    public String getChannelMark(Activity activity, String channelName) {
        for (DataInterface impl : mImplList) {
            if (impl.getChannelName().equals(channelName)) {
                return impl.getChannelMark(activity);
            }
        }
        return null;
    }
}
