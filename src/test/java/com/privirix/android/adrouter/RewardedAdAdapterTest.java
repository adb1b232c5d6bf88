/*
 * Drives the rewarded-ad adapter under Robolectric and checks the callback results that init, load
 * and show record. Each callback becomes one "action status channel data" string, and the expected
 * strings use action 1 for init, 2 for load and 3 for show. Error data is JSON that follows a
 * 14-character prefix such as "2 -1 JiuyouAd ", which the tests cut off before parsing.
 */
package com.privirix.android.adrouter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.privirix.android.adrouter.adadapter.AdConsentInfo;
import com.privirix.android.adrouter.adadapter.AdapterCallback;
import com.privirix.android.adrouter.adadapter.RewardedAdAdapter;
import com.privirix.android.adrouter.impl.ad_jiuyou.JiuyouRewardedAdapterImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdAdapterTest {
    private final RewardedAdAdapter ads = RewardedAdAdapter.getInstance();
    private final List<String> results = new ArrayList<>();
    /**
     * Data is joined as text, so an empty data leaves only a trailing space, as in "1 0 JiuyouAd
     * ".
     */
    private final AdapterCallback callback = (action, status, channel, data) ->
            results.add(action + " " + status + " " + channel + " " + data);
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers the implementation whose channel name, JiuyouAd, appears in every expected
        // result.
        JiuyouRewardedAdapterImpl.getInstance().register();
    }

    private void consent(AdConsentInfo.GDPRStatus status) {
        AdConsentInfo info = new AdConsentInfo();
        info.gdprStatus = status;
        ads.setConsentInfo(activity, info);
    }

    private void grantPermissions() {
        // Grants exactly the permissions the adapter says it requires, so load and show get past
        // the permission check.
        shadowOf(activity.getApplication()).grantPermissions(
                ads.requiredPermissions().toArray(new String[0]));
    }

    private JSONObject slot(String adUnitId) throws Exception {
        // echo spells out the same two fields as text, in the form the tests expect to see echoed
        // back as load and show data.
        return new JSONObject().put("ad_slot_index", 1).put("ad_unit_id", adUnitId);
    }

    private String echo(String adUnitId) {
        return "{\"ad_slot_index\":1,\"ad_unit_id\":\"" + adUnitId + "\"}";
    }

    @Test
    public void initUsesTheManifestAppIdBeforeTheParameter() throws Exception {
        consent(AdConsentInfo.GDPRStatus.Approved);
        ads.init(activity, new JSONObject("{\"JiuyouAd\":{\"app_id\":\"\"}}"), callback);
        // Status 0 despite an empty app_id parameter shows that the manifest value was used.
        assertEquals("1 0 JiuyouAd ", results.get(0));
    }

    @Test
    public void initFallsBackToTheParameterAndFailsWithoutEither() throws Exception {
        // Removes the manifest meta-data entry from Robolectric's package info, so the parameter
        // is the only place an app id can come from.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("QCChan_Ad_adAppId");
        ads.init(activity, new JSONObject("{\"JiuyouAd\":{\"app_id\":\"1000731\"}}"), callback);
        // This second init has neither a manifest value nor a parameter, so it is expected to
        // fail.
        ads.init(activity, new JSONObject("{}"), callback);
        assertEquals("1 0 JiuyouAd ", results.get(0));
        // Only the 14-character prefix "1 -1 JiuyouAd " is compared, because error data follows
        // it.
        assertEquals("1 -1 JiuyouAd ", results.get(1).substring(0, 14));
    }

    @Test
    public void loadEchoesTheSlotAndUnit() throws Exception {
        consent(AdConsentInfo.GDPRStatus.Approved);
        grantPermissions();
        ads.load(activity, slot("unit_load"), callback);
        assertEquals("2 0 JiuyouAd " + echo("unit_load"), results.get(0));
    }

    @Test
    public void loadWithoutConsentFailsWithTheStringResource() throws Exception {
        consent(AdConsentInfo.GDPRStatus.Denied);
        grantPermissions();
        ads.load(activity, slot("unit_denied"), callback);
        // Cuts off the prefix and parses the rest as the error object with err_code and err_msg.
        JSONObject error = new JSONObject(results.get(0).substring("2 -1 JiuyouAd ".length()));
        assertEquals(-1000, error.getInt("err_code"));
        // The expected message is read from the same string resource, so the check holds in any
        // locale.
        assertEquals(activity.getString(com.daltelio.privirix.renxin1.aligames.R.string
                .qcad_em_gdpr_status_not_approved), error.getString("err_msg"));
    }

    @Test
    public void loadWithoutPermissionsOrUnitFails() throws Exception {
        consent(AdConsentInfo.GDPRStatus.Approved);
        // No permissions have been granted yet, so load fails with -1001. Consent is checked
        // first, and denied consent gives -1000 instead.
        ads.load(activity, slot("unit_perm"), callback);
        assertEquals(-1001, new JSONObject(results.get(0).substring(14)).getInt("err_code"));
        grantPermissions();
        ads.load(activity, new JSONObject("{\"ad_slot_index\":1}"), callback);
        // A missing ad_unit_id gives plain-text error data rather than JSON.
        assertEquals("2 -1 JiuyouAd Can't load ad without ad_unit_id", results.get(1));
    }

    @Test
    public void showPlaysTheLoadedAdOnce() throws Exception {
        consent(AdConsentInfo.GDPRStatus.Approved);
        grantPermissions();
        // The order is show before load, then load, then two shows. The first show fails with -2.
        // One show after a load emits statuses 2, 1, 0 and 3 in that order. The last show fails
        // with -2 again, so each loaded ad plays only once.
        ads.show(activity, slot("unit_show"), callback);
        ads.load(activity, slot("unit_show"), callback);
        ads.show(activity, slot("unit_show"), callback);
        ads.show(activity, slot("unit_show"), callback);
        String ad = echo("unit_show");
        assertEquals(-2, new JSONObject(results.get(0).substring(14)).getInt("err_code"));
        assertEquals("2 0 JiuyouAd " + ad, results.get(1));
        assertEquals("3 2 JiuyouAd " + ad, results.get(2));
        assertEquals("3 1 JiuyouAd " + ad, results.get(3));
        assertEquals("3 0 JiuyouAd " + ad, results.get(4));
        assertEquals("3 3 JiuyouAd " + ad, results.get(5));
        assertEquals(-2, new JSONObject(results.get(6).substring(14)).getInt("err_code"));
    }
}
