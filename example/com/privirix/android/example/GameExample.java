/*
 * Drives the SDK end to end under Robolectric the way a game would. It starts the local
 * GameServer, builds a plain Activity, and then runs the channel flow, the data-report flow and
 * the rewarded-ad flow, in that order. Every callback goes through print into the shared results
 * list. Each step waits until the running count covers that step's callbacks, so later steps can
 * read results by position. waitFor idles the main Looper between checks, so work posted there
 * gets run.
 */
package com.privirix.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.gamevendor.sdkapi.GameServer;
import com.privirix.android.adrouter.adadapter.AdConsentInfo;
import com.privirix.android.adrouter.adadapter.AdapterCallback;
import com.privirix.android.adrouter.adadapter.RewardedAdAdapter;
import com.privirix.android.adrouter.impl.ad_jiuyou.JiuyouRewardedAdapterImpl;
import com.privirix.android.channel.ChannelCallback;
import com.privirix.android.channel.data.ChannelDataCallback;
import com.privirix.android.channel.data.DataAPI;
import com.privirix.android.channel.data.DataConst;
import com.privirix.android.channel.impl.ChannelAPIImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The game's part, played under Robolectric: a plain Activity stands for the Unity activity and
 * calls the SDK as the game does, printing every callback as it arrives. Not part of the test
 * suite; run it with: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * A copy-on-write list lets callbacks append while the waiting loop reads its size, with no
     * extra locking.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    private void print(String line) {
        System.out.println(line);
        results.add(line);
    }

    /** Idles the main Looper until the condition holds, for at most 30 seconds. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // When the deadline passes, waitFor just returns and throws nothing. A step that never
        // completes therefore shows up later, for example as an IndexOutOfBoundsException at
        // results.get(3).
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Robolectric runs main-Looper work only when the test idles it, so callbacks posted
            // there would never arrive without this call.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives other threads time to make progress between polls.
            Thread.sleep(20);
        }
    }

    /**
     * The count is cumulative over the whole run, not per step.
     */
    private void waitForResults(int count) throws InterruptedException {
        waitFor(() -> results.size() >= count);
    }

    @Test
    public void play() throws Exception {
        GameServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The channel: init, login, role data, QQ group key, purchase, logout, exit.
        ChannelAPIImpl channel = ChannelAPIImpl.getInstance();
        ChannelCallback channelCb = params -> print("channel: " + params);
        channel.onApplicationCreate(activity.getApplication());
        channel.onCreate(activity);
        channel.init(activity, channelCb, "{}");
        waitForResults(1);
        // Init is expected to make at least two server requests; their paths are printed after the
        // init callback.
        waitFor(() -> GameServer.requests().size() >= 2);
        for (GameServer.Request request : GameServer.requests()) {
            print("server got " + request.path);
        }
        channel.login(activity, "{}");
        waitForResults(4);
        // Index 3 is the login callback only when exactly two server lines followed the init line:
        // 1 + 2 + 1 = 4 entries.
        JSONObject login = new JSONObject(results.get(3).substring("channel: ".length()));
        // The data.account.user_id path follows loginCb's layout of {"data":{"sid","account"}},
        // with the account taken from the server's reply.
        String userId = login.getJSONObject("data").getJSONObject("account").getString("user_id");
        channel.callFunction(30, activity, "{\"roleId\":\"r1\",\"roleName\":\"Hero\","
                + "\"roleLevel\":12,\"serverId\":\"s1\",\"serverName\":\"Server 1\"}");
        channel.callFunction(23, activity, "{}");
        // Together, the two callFunction calls bring the count from 4 to 6.
        waitForResults(6);
        // The stand-in's pay screen is closed unpaid: 3, then -2 once polling gives up.
        channel.purchase(activity, "{\"sku\":\"gem_60\",\"cpOrderId\":\"cp1001\",\"userId\":\""
                + userId + "\",\"price\":\"6.00\",\"context\":\"slot=1\"}");
        // The purchase needs the userId from login, so it must come after login; it adds two
        // results, reaching 8.
        waitForResults(8);
        channel.logout(activity, "{}");
        waitForResults(9);
        channel.onExitReact(activity);
        waitForResults(10);
        channel.onDestroy(activity);

        // Data reports: init asks for the permission, the game grants it, init runs again.
        ChannelDataCallback dataCb = (chan, id, code, msg) ->
                print("data: channel=" + chan + " event=" + id + " code=" + code + " msg=" + msg);
        DataAPI data = DataAPI.getInstance();
        data.init(activity, "{\"PriviRix\":{}}", dataCb);
        // The first init asks for a permission instead of reporting, so the loop waits until
        // Robolectric records the request.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        print("data: asks for " + String.join(",", asked.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // 0 is PackageManager.PERMISSION_GRANTED.
        data.onRequestPermissionsResult(activity, asked.requestCode, asked.requestedPermissions,
                new int[]{0});
        // The count reaches 12 with the "asks for" line (11) and one data callback (12).
        waitForResults(12);
        // This snapshot of the request count lets the subList below pick out only the two requests
        // sent by logEvent and reportData.
        int sent = GameServer.requests().size();
        // The user id is set before logEvent, so an adapter that stamps it, as
        // PriviRixAdapter.logEvent does, has it in the event.
        data.setUserId(userId);
        data.logEvent(activity, "{\"" + DataConst.kCustomEvent + "\":\"open_shop\"}");
        data.reportData("{\"stage\":\"tutorial_done\"}");
        waitFor(() -> GameServer.requests().size() >= sent + 2);
        for (GameServer.Request request : GameServer.requests().subList(sent, sent + 2)) {
            print("server got " + request.path + " " + request.body);
        }

        // Rewarded ads: consent, permissions, init, load, show.
        JiuyouRewardedAdapterImpl.getInstance().register();
        // The adapter must be registered before these calls, because the router forwards only to
        // registered adapters.
        RewardedAdAdapter ads = RewardedAdAdapter.getInstance();
        AdapterCallback adCb = (action, status, chan, info) ->
                print("ad: action=" + action + " status=" + status + " channel=" + chan + " data=" + info);
        AdConsentInfo consent = new AdConsentInfo();
        consent.gdprStatus = AdConsentInfo.GDPRStatus.Approved;
        ads.setConsentInfo(activity, consent);
        // Permissions are granted directly here, so no request flow is needed for ads.
        shadowOf(activity.getApplication()).grantPermissions(
                ads.requiredPermissions().toArray(new String[0]));
        // The key in the init JSON has to equal the adapter's getChannelName, or the adapter
        // receives null.
        ads.init(activity, new JSONObject("{\"JiuyouAd\":{}}"), adCb);
        JSONObject slot = new JSONObject("{\"ad_slot_index\":1,\"ad_unit_id\":\"reward_video_1\"}");
        ads.load(activity, slot, adCb);
        // Load and show are issued back to back, and the method ends without waiting, so only ad
        // callbacks delivered before it returns get printed.
        ads.show(activity, slot, adCb);
    }
}
