/*
 * Stand-in for the ad SDK (an ad service), which no registry serves: only the members the ad
 * adapter uses.
 */
package cn.sirius.nga.properties;

import android.app.Activity;

/**
 * One ad unit to load, with the listener that hears its ads.
 */
public class NGAVideoProperties {
    private NGAVideoListener mListener;

    public NGAVideoProperties(Activity activity, String appId, String adUnitId) {
    }

    public void setListener(NGAVideoListener listener) {
        mListener = listener;
    }

    public NGAVideoListener getListener() {
        return mListener;
    }
}
