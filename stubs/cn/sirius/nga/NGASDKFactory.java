/*
 * Stand-in for the ad SDK (an ad service), which no registry serves: only the members the ad
 * adapter uses.
 */
package cn.sirius.nga;

public class NGASDKFactory {
    private static final NGASDK sSdk = new NGASDK();

    public static NGASDK getNGASDK() {
        return sSdk;
    }
}
