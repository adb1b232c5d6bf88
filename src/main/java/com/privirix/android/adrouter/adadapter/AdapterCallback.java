package com.privirix.android.adrouter.adadapter;

/**
 * action: 1 init, 2 load, 3 show; status 0 is success and -1 failure, while show also reports
 * 2 (shown), 1 (completed) and 3 (closed). data is the adapter's JSON or message.
 */
public interface AdapterCallback {
    void callback(int action, int status, String channelName, String data);
}
