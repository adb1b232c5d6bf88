/*
 * Checks that HttpUtil reports a read time-out as a TimeoutException, using a loopback socket that
 * accepts connections into its backlog but never answers.
 */
package com.privirix.android.channel.util;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class HttpUtilTest {

    /** openAppClient retries only on a TimeoutException, so a silent server must give one. */
    @Test
    public void readTimeOutReachesOnErrorAsTimeoutException() throws Exception {
        // Port 0 picks a free port. With a backlog of 1 the connect succeeds, but accept is never
        // called, so no response byte ever arrives.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Exception> error = new CompletableFuture<>();
            // Read time-out of 300 ms; the null connect time-out keeps the default.
            HttpUtil.sendHttpRequest("http://127.0.0.1:" + silent.getLocalPort() + "/", null, null,
                    HttpUtil.Method.POST, null, 300, new HttpUtil.Callback() {
                        @Override
                        public void onSuccess(String msg) {
                            // Completing with null makes the instanceof check fail, so an
                            // unexpected success fails the test.
                            error.complete(null);
                        }

                        @Override
                        public void onError(int code, String msg, Exception e) {
                            error.complete(e);
                        }
                    });
            // The 10-second wait is far longer than the 300 ms read time-out.
            assertTrue(error.get(10, TimeUnit.SECONDS) instanceof TimeoutException);
        }
    }
}
