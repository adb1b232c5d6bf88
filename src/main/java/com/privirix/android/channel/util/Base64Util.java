package com.privirix.android.channel.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Util {

    /**
     * Encodes the UTF-8 bytes of the text on one line, so that the result fits in a header value.
     */
    public static String stringToBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
