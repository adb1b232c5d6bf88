/*
 * Stand-in for the ad SDK (an ad service), which no registry serves: only the members the ad
 * adapter uses.
 */
package cn.sirius.nga;

import android.app.Activity;

import cn.sirius.nga.properties.NGAVideoController;
import cn.sirius.nga.properties.NGAVideoProperties;

import java.util.Map;

public class NGASDK {
    public interface InitCallback {
        void success();

        void fail(Throwable throwable);
    }

    NGASDK() {}

    /**
     * Succeeds for a non-empty "appId" and fails otherwise.
     */
    public void init(Activity activity, Map<String, Object> params, InitCallback callback) {
        Object appId = params.get("appId");
        if (appId == null || appId.toString().isEmpty()) {
            callback.fail(new IllegalArgumentException("appId is empty"));
            return;
        }
        callback.success();
    }

    /**
     * Requests an ad for the unit and hands its listener a ready player.
     */
    public void loadAd(NGAVideoProperties properties) {
        properties.getListener().onRequestAd();
        properties.getListener().onReadyAd(new NGAVideoController(properties.getListener()));
    }
}
