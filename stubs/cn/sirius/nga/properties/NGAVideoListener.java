/*
 * Stand-in for the ad SDK (an ad service), which no registry serves: only the members the ad
 * adapter uses.
 */
package cn.sirius.nga.properties;

public interface NGAVideoListener {
    void onRequestAd();

    void onErrorAd(int code, String message);

    void onShowAd();

    void onClickAd();

    void onCloseAd();

    void onCompletedAd();

    <T extends NGAdController> void onReadyAd(T controller);
}
