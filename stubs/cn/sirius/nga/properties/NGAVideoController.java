/*
 * Stand-in for the ad SDK (an ad service), which no registry serves: only the members the ad
 * adapter uses.
 */
package cn.sirius.nga.properties;

/**
 * Plays its ad once through: shown, watched to the end, closed.
 */
public class NGAVideoController implements NGAdController {
    private final NGAVideoListener mListener;
    private boolean mCached = true;

    public NGAVideoController(NGAVideoListener listener) {
        mListener = listener;
    }

    public boolean hasCacheAd() {
        return mCached;
    }

    public void showAd() {
        mCached = false;
        mListener.onShowAd();
        mListener.onCompletedAd();
        mListener.onCloseAd();
    }
}
