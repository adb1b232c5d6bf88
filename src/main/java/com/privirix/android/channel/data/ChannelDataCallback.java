package com.privirix.android.channel.data;

/**
 * An adapter's result: its channel name, the event (DataConst.EVT_*), the result
 * (DataConst.Result*) and a message.
 */
public interface ChannelDataCallback {
    void callback(String channel, int id, int code, String msg);
}
