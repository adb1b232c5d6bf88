package com.privirix.android.channel;

/**
 * How channel results reach the game: one JSON string per result, built by the make*CbParams
 * methods of ChannelAPIBaseImpl.
 */
public interface ChannelCallback {
    void callback(String params);
}
