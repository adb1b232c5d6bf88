/*
 * Exercises the DataAPI singleton under Robolectric against GameServer. It checks init callbacks,
 * handling of the phone-state permission, and the JSON events posted to /renxin1/v1/log/data. The
 * server's request list keeps growing across tests, so each test records its size in setUp and
 * reads only requests made after that point. Events arrive asynchronously, so events(count) polls
 * until enough have arrived before parsing their bodies.
 */
package com.privirix.android.channel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.gamevendor.sdkapi.GameServer;
import com.privirix.android.Await;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataAPITest {
    private final DataAPI data = DataAPI.getInstance();
    private final List<String> results = new ArrayList<>();
    /**
     * Only channel, id and code are kept and msg is dropped, so expected results read like
     * "PriviRix 0 0".
     */
    private final ChannelDataCallback callback = (channel, id, code, msg) ->
            results.add(channel + " " + id + " " + code);
    private Activity activity;
    private int start;

    @Before
    public void setUp() throws Exception {
        GameServer.start();
        // Offset into GameServer's shared request log; Await.requests skips everything recorded
        // before it.
        start = GameServer.requests().size();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void initGranted() {
        // Granting READ_PHONE_STATE before init lets init succeed at once. Without it, init first
        // requests the permission, as the first test shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        data.init(activity, "{\"PriviRix\":{}}", callback);
    }

    /** The events the server got, in the order sent, once count of them arrived. */
    private List<JSONObject> events(int count) throws Exception {
        // Waits until at least count matching requests exist, then parses all of them, so the list
        // can hold more than count.
        Await.until(() -> Await.requests(start, "/renxin1/v1/log/data").size() >= count);
        List<JSONObject> events = new ArrayList<>();
        for (GameServer.Request request : Await.requests(start, "/renxin1/v1/log/data")) {
            events.add(new JSONObject(request.body));
        }
        return events;
    }

    @Test
    public void initAsksForThePermissionAndInitsOnceGranted() {
        data.init(activity, "{\"PriviRix\":{}}", callback);
        // Idles the main Looper so that a permission request posted there is actually made before
        // the shadow is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(DataConst.RC_DATA_API_PERMISSION, asked.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        // No callback is expected until the permission answer comes back.
        assertTrue(results.isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // Robolectric does not deliver the answer by itself, so the grant is passed in through
        // onRequestPermissionsResult using the request code the shadow saw.
        data.onRequestPermissionsResult(activity, asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("PriviRix 0 0"), results);
    }

    @Test
    public void deniedPermissionShowsTheToastAndInitsNothing() {
        data.init(activity, "{\"PriviRix\":{}}", callback);
        data.onRequestPermissionsResult(activity, DataConst.RC_DATA_API_PERMISSION,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Idles so that a toast posted to the main thread is shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未授权，初始化sdk失败！", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void unknownKeysAreSkippedAndInvalidJsonInitsNothing() {
        initGranted();
        data.init(activity, "{\"Adjust\":{}}", callback);
        data.init(activity, "not json", callback);
        // Expected order: the granted init succeeds; the init with only an unknown key gives -1
        // under PriviRix; the unparsable string gives -1 under DataAPI.
        assertEquals(List.of("PriviRix 0 0", "PriviRix 0 -1", "DataAPI 0 -1"), results);
    }

    @Test
    public void initWithoutCallbackAnswersTheOneSetBefore() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        data.setChannelDataCallback(callback);
        // The two-argument init reports to the callback registered just before it.
        data.init(activity, "{\"PriviRix\":{}}");
        assertEquals(List.of("PriviRix 0 0"), results);
    }

    @Test
    public void eventsReachTheServerWithTheirCodes() throws Exception {
        initGranted();
        // The def_event of 99 in this payload does not appear among the sent codes, so the code
        // each method sets replaces it. Null, empty and "{}" payloads all still produce an event.
        data.login(activity, "{\"def_event\":99}");
        data.logEvent(activity, null);
        data.order(activity, "");
        data.purchase(activity, "{}");
        data.register(activity, "{}");
        data.activate(activity);
        data.createRole(activity, "{}");
        data.addCart(activity, "{}");
        data.bindAccount(activity, "{}");
        data.completeQuest(activity, "{}");
        data.updateLevel(activity, "{}");
        List<Integer> codes = new ArrayList<>();
        for (JSONObject event : events(11)) {
            codes.add(event.getInt(DataConst.kDefEvent));
        }
        // Sorting makes the check independent of the order in which the eleven events arrive.
        codes.sort(null);
        assertEquals(List.of(-1, 1, 2, 3, 4, 5, 6, 7, 12, 15, 16), codes);
    }

    @Test
    public void userIdAndChannelMarkGoWithEachEvent() throws Exception {
        initGranted();
        data.setUserId("u1");
        // A user id set for the Adjust channel does not touch the PriviRix one, so the event still
        // carries u1.
        data.setUserId("Adjust", "u2");
        data.setChannelMark("mark_a");
        assertEquals("mark_a", data.getChannelMark(activity, DataConst.ChannelPriviRix));
        assertNull(data.getChannelMark(activity, DataConst.ChannelAdjust));
        data.logEvent(activity, "{}");
        JSONObject event = events(1).get(0);
        assertEquals("u1", event.getString(DataConst.kUserId));
        assertEquals("mark_a", event.getString("channel_mark"));

        // A user id set for the PriviRix channel by name replaces the one set without a channel,
        // so the second event carries u3.
        data.setUserId(DataConst.ChannelPriviRix, "u3");
        data.logEvent(activity, "{}");
        assertEquals("u3", events(2).get(1).getString(DataConst.kUserId));
        data.logout(activity);
        data.onResume(activity);
        data.onPause(activity);
        data.flush();
        data.onTerminate();
        // An unrelated request code with empty arrays is expected to be accepted without error.
        data.onRequestPermissionsResult(activity, DataConst.RC_QC_PLAY_PERMISSION, new String[0], new int[0]);
        data.logEvent(activity, "{}");
        // After the logout and the lifecycle calls above, the third event carries no user id at
        // all.
        assertFalse(events(3).get(2).has(DataConst.kUserId));
    }

    @Test
    public void reportDataReachesTheServer() throws Exception {
        initGranted();
        data.reportData("{\"stage\":\"tutorial_done\"}");
        assertEquals("tutorial_done", events(1).get(0).getString("stage"));
        // The shorter suffix also matches /renxin1/v1/log/data; the game id is sent in the
        // X-Game-Id header.
        GameServer.Request request = Await.requests(start, "/v1/log/data").get(0);
        assertEquals("renxin1", request.headers.getFirst("X-Game-Id"));
    }
}
