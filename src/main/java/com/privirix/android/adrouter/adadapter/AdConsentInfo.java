package com.privirix.android.adrouter.adadapter;

/**
 * The user's answer to the ad consent request.
 */
public class AdConsentInfo {
    public enum GDPRStatus {
        Unknown,
        Approved,
        Denied
    }

    public GDPRStatus gdprStatus = GDPRStatus.Unknown;
}
