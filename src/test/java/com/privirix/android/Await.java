package com.privirix.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gamevendor.sdkapi.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waiting for background work under Robolectric, and reading what the server stand-in saw. */
public final class Await {
    private Await() {}

    /** Idles the main Looper until the condition holds, failing after 30 seconds. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The requests from index from on whose path ends with suffix. */
    public static List<GameServer.Request> requests(int from, String suffix) {
        List<GameServer.Request> found = new ArrayList<>();
        List<GameServer.Request> all = GameServer.requests();
        for (GameServer.Request request : all.subList(from, all.size())) {
            if (request.path.endsWith(suffix)) {
                found.add(request);
            }
        }
        return found;
    }
}
