/*
 * Runs ChannelAPIImpl through its lifecycle against GameServer and the channel SDK class. It
 * checks the JSON results the channel callback gets and the requests the server sees. Each result
 * is a JSON string with action, code and data. results is a CopyOnWriteArrayList because callbacks
 * can arrive off the test thread while the test polls the list. initChannel waits for both the
 * init result and the activation flag in shared preferences before a test goes on. SDK-side events
 * such as a sid, an account switch or a pay result are fed in through defaultSdk().dispatch.
 */
package com.privirix.android.channel.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import cn.uc.gamesdk.UCGameSdk;

import com.gamevendor.sdkapi.GameServer;
import com.privirix.android.Await;
import com.privirix.android.channel.ChannelCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelAPIImplTest {
    /**
     * Left without its closing brace, so each test appends either "}" or a price field plus "}".
     * Without a price the server refuses the order.
     */
    private static final String PURCHASE =
            "{\"sku\":\"gem_60\",\"cpOrderId\":\"cp1\",\"userId\":\"jy1\",\"context\":\"slot=1\"";

    private final ChannelAPIImpl channel = ChannelAPIImpl.getInstance();
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final ChannelCallback callback = results::add;
    private Activity activity;
    private int start;

    @Before
    public void setUp() throws Exception {
        GameServer.start();
        // Offset into GameServer's shared request log, so each test counts only its own requests.
        start = GameServer.requests().size();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the channel as the game does and waits for init, client-open and activation. */
    private void initChannel() throws Exception {
        // Same order as a game start-up: application create, then activity create, then init.
        channel.onApplicationCreate(activity.getApplication());
        channel.onCreate(activity);
        channel.init(activity, callback, "{}");
        // Waits for one result more than were already there, so initChannel still waits correctly
        // when results already holds entries.
        awaitResults(results.size() + 1);
        // The preferences file and the key are both named activation_uuid; the flag turns true
        // once activation has been reported.
        Await.until(() -> activity.getSharedPreferences("activation_uuid", Context.MODE_PRIVATE)
                .getBoolean("activation_uuid", false));
    }

    private void awaitResults(int count) throws InterruptedException {
        // Uses >=, so results arriving beyond count cannot make the wait hang.
        Await.until(() -> results.size() >= count);
    }

    private JSONObject result(int index) throws JSONException {
        return new JSONObject(results.get(index));
    }

    private void assertResult(int index, String action, int code) throws JSONException {
        assertEquals(action, result(index).getString("action"));
        assertEquals(code, result(index).getInt("code"));
    }

    @Test
    public void initReportsClientOpenAndActivationOnlyOnce() throws Exception {
        initChannel();
        assertResult(0, "init", 0);
        GameServer.Request client = Await.requests(start, "/renxin1/v1/log/client").get(0);
        assertEquals("renxin1", client.headers.getFirst("X-Game-Id"));
        // X-Source carries the channel name, next to the game id in X-Game-Id.
        assertEquals("jiuyou", client.headers.getFirst("X-Source"));
        assertEquals(1, Await.requests(start, "/renxin1/v1/log/activation").size());

        // A second init gives a second init result and a second client-open request.
        channel.init(activity, callback, "{}");
        awaitResults(2);
        Await.until(() -> Await.requests(start, "/v1/log/client").size() == 2);
        // The 300 ms pause gives a late duplicate activation request time to appear before the
        // test asserts there is only one.
        Thread.sleep(300);
        assertEquals(1, Await.requests(start, "/v1/log/activation").size());
    }

    @Test
    public void laterLaunchWithoutRecordedActivationReportsIt() throws Exception {
        // Marks the launch as not the first, while no activation has been recorded, so activation
        // must still be reported.
        activity.getSharedPreferences("qc_channel", Context.MODE_PRIVATE).edit()
                .putBoolean("first_launch", false).commit();
        initChannel();
        assertEquals(1, Await.requests(start, "/v1/log/activation").size());
    }

    @Test
    public void loginIsVerifiedByTheServer() throws Exception {
        initChannel();
        channel.login(activity, "{}");
        awaitResults(2);
        assertResult(1, "login", 0);
        JSONObject data = result(1).getJSONObject("data");
        GameServer.Request verify = Await.requests(start, "/v1/login/jiuyou").get(0);
        // The sid sent to the server for verification must be the same one handed back to the
        // game.
        assertEquals(data.getString("sid"), new JSONObject(verify.body).getString("sid"));
        assertTrue(data.getJSONObject("account").getString("user_id").startsWith("jy"));
    }

    @Test
    public void emptySidFailsWithoutAskingTheServer() throws Exception {
        initChannel();
        // Dispatches event 4 with an empty sid directly; login is expected to fail with -2 and
        // make no verify request.
        UCGameSdk.defaultSdk().dispatch(4, "");
        awaitResults(2);
        assertResult(1, "login", -2);
        assertTrue(Await.requests(start, "/v1/login/jiuyou").isEmpty());
    }

    @Test
    public void logoutAndAccountSwitchLogOutAndSwitchClearsTheOrder() throws Exception {
        initChannel();
        channel.logout(activity, "{}");
        awaitResults(2);
        assertResult(1, "logout", 0);

        // A purchase without a price produces the third result. Event 23 then gives a logout
        // result at index 3. Event 7 with null then gives pay -2, and its data no longer holds the
        // order's sku.
        channel.purchase(activity, PURCHASE + "}");
        awaitResults(3);
        UCGameSdk.defaultSdk().dispatch(23, "switch");
        awaitResults(4);
        assertResult(3, "logout", 0);
        UCGameSdk.defaultSdk().dispatch(7, (Object) null);
        awaitResults(5);
        assertResult(4, "pay", -2);
        assertFalse(result(4).getJSONObject("data").has("sku"));
    }

    @Test
    public void paidOrderEndsInSuccess() throws Exception {
        initChannel();
        channel.purchase(activity, PURCHASE + ",\"price\":\"6.00\"}");
        awaitResults(2);
        // Code 3 comes first. markPaid makes the server report the order as paid, and the next
        // result is 0.
        assertResult(1, "pay", 3);
        String orderId = result(1).getJSONObject("data").getString("order_id");
        GameServer.markPaid(orderId);
        awaitResults(3);
        assertResult(2, "pay", 0);
        JSONObject order = new JSONObject(Await.requests(start, "/v1/pay/jiuyou").get(0).body);
        assertEquals("gem_60", order.getString("sku"));
        GameServer.Request status = Await.requests(start, "/v1/pay/status").get(0);
        // The status query sends the order_id that the game received, as trade_no.
        assertEquals(orderId, new JSONObject(status.body).getString("trade_no"));
    }

    @Test
    public void unpaidOrderFailsAfterThreeStatusQueries() throws Exception {
        initChannel();
        channel.purchase(activity, PURCHASE + ",\"price\":\"6.00\"}");
        // Three results arrive: init, pay 3, then pay -2, after exactly three status queries for
        // the unpaid order.
        awaitResults(3);
        assertResult(1, "pay", 3);
        assertResult(2, "pay", -2);
        assertEquals(3, Await.requests(start, "/v1/pay/status").size());
    }

    @Test
    public void purchaseRefusedByTheServerFails() throws Exception {
        initChannel();
        channel.purchase(activity, PURCHASE + "}");
        awaitResults(2);
        assertResult(1, "pay", -2);
        JSONObject data = result(1).getJSONObject("data");
        // The failure data falls back to the game's cpOrderId, and the server's refusal text is
        // placed in extra.message.
        assertEquals("cp1", data.getString("order_id"));
        assertEquals("price is required", data.getJSONObject("extra").getString("message"));
    }

    @Test
    public void qqGroupKeyComesFromTheServer() throws Exception {
        initChannel();
        // Function 23 is handled and returns true; its result holds a 32-character key from the
        // server.
        assertTrue(channel.callFunction(23, activity, "{}"));
        awaitResults(2);
        assertResult(1, "extend", 0);
        JSONObject data = result(1).getJSONObject("data");
        assertEquals(23, data.getInt("func_id"));
        assertEquals(32, data.getJSONObject("result").getString("key").length());
    }

    @Test
    public void roleDataIsSubmittedAndUnknownFunctionsRefused() throws Exception {
        initChannel();
        assertTrue(channel.callFunction(30, activity, "{\"roleId\":\"r1\",\"roleName\":\"Hero\"}"));
        awaitResults(2);
        assertResult(1, "extend", 0);
        assertEquals(30, result(1).getJSONObject("data").getInt("func_id"));
        // An unknown function id returns false at once and produces no result.
        assertFalse(channel.callFunction(99, activity, "{}"));
    }

    @Test
    public void exitIsReportedAndACancelledExitToo() throws Exception {
        initChannel();
        channel.onExitReact(activity);
        awaitResults(2);
        assertResult(1, "exit", 0);
        // Makes the next exit cancelled, which is reported as exit -1.
        UCGameSdk.defaultSdk().cancelNextExit();
        channel.onExitReact(activity);
        awaitResults(3);
        assertResult(2, "exit", -1);
    }

    @Test
    public void destroyStopsTheChannelEvents() throws Exception {
        // Attaches the base context first, before the rest of start-up.
        channel.onApplicationAttachBaseContext(activity.getApplication(), activity.getBaseContext());
        initChannel();
        channel.onResume(activity);
        channel.onPause(activity);
        channel.onDestroy(activity);
        channel.onExitReact(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the init result exists, so no exit result is produced after onDestroy.
        assertEquals(1, results.size());
    }
}
