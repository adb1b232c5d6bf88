/*
 * Runs HTTP requests on a shared thread pool and reports each outcome through a Callback.
 * sendHttpRequest builds the connection and sets time-outs and headers, writes the body as UTF-8,
 * then reads the response through readAll. A 2xx status goes to onSuccess; any other status, and
 * any exception, goes to onError. Callbacks run on the pool thread, not the main thread, so a
 * caller that touches UI must switch threads itself.
 */
package com.privirix.android.channel.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

/**
 * Sends each request on a background thread and calls the callback on that thread.
 */
public class HttpUtil {
    /**
     * 10 * 1000 = 10,000 ms, used for both the connect and the read time-out whenever the caller
     * passes null.
     */
    private static final int DEFAULT_TIMEOUT_MS = 10 * 1000;
    /**
     * A cached pool starts threads as needed and reuses idle ones, so a slow request does not hold
     * up later ones; nothing in this class shuts it down.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    /**
     * The constant's name() is passed straight to setRequestMethod, so any constant added here
     * must be a valid HTTP verb name.
     */
    public enum Method {
        POST
    }

    public interface Callback {
        void onSuccess(String msg);

        /**
         * code is the HTTP status, or -1 when no response came; a connect or read time-out comes
         * as a TimeoutException.
         */
        void onError(int code, String msg, Exception e);
    }

    /**
     * A null body sends an empty one. A null time-out keeps the default of 10 seconds.
     */
    public static void sendHttpRequest(final String url, final Map<String, String> headers,
                                       final String body, final Method method,
                                       final Integer connectTimeoutMs, final Integer readTimeoutMs,
                                       final Callback callback) {
        // Everything, including URL parsing, runs inside the task, so a malformed URL reaches
        // onError with code -1 instead of throwing to the caller.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method.name());
                    conn.setConnectTimeout(connectTimeoutMs != null ? connectTimeoutMs : DEFAULT_TIMEOUT_MS);
                    conn.setReadTimeout(readTimeoutMs != null ? readTimeoutMs : DEFAULT_TIMEOUT_MS);
                    // Set before the caller's headers, so a Content-Type in headers replaces this
                    // default, because setRequestProperty overwrites an earlier value.
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // The body is always written, even when empty, so every request carries a
                    // request body.
                    conn.setDoOutput(true);
                    // Closing the stream in try-with-resources finishes the body before
                    // getResponseCode sends the request and waits.
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
                    }
                    // Blocks until the status line arrives; the read time-out applies here, and
                    // when it runs out the wait ends in a SocketTimeoutException.
                    int code = conn.getResponseCode();
                    if (code >= 200 && code < 300) {
                        callback.onSuccess(readAll(conn.getInputStream()));
                    } else {
                        // getErrorStream can be null, and readAll then returns ""; an empty error
                        // body falls back to the status line's reason phrase as the message.
                        String msg = readAll(conn.getErrorStream());
                        callback.onError(code, msg.isEmpty() ? conn.getResponseMessage() : msg,
                                new IOException("HTTP " + code));
                    }
                } catch (SocketTimeoutException e) {
                    // Connect and read time-outs both arrive as SocketTimeoutException. Wrapping
                    // them in a TimeoutException, with the original kept as its cause, lets
                    // callers test instanceof TimeoutException. This catch comes before the
                    // general one, so time-outs never reach it.
                    TimeoutException timeout = new TimeoutException(e.getMessage());
                    timeout.initCause(e);
                    callback.onError(-1, e.getMessage(), timeout);
                } catch (Exception e) {
                    // Other failures, such as a refused connection or an unknown host, pass on the
                    // original exception with code -1.
                    callback.onError(-1, e.getMessage(), e);
                } finally {
                    // conn stays null only when URL parsing or openConnection failed, so there is
                    // nothing to disconnect.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Reads the stream to its end, closes it, and decodes the bytes as UTF-8. A null stream gives
     * "" instead of throwing.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // The last read may fill less than the 4096-byte chunk, so only the n bytes actually
            // read are copied.
            while ((n = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        }
    }
}
