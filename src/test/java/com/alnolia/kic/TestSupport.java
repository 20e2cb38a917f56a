package com.alnolia.kic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import server.EventServer;

/**
 * The event server on the port of the string resources, and a wait for Volley's replies, which
 * arrive on the main looper.
 */
class TestSupport {

    static EventServer startServer() throws Exception {
        return new EventServer(8085, "ABC123");
    }

    /**
     * A new process: the flags of SharedData are set again, and the stored state of AppState,
     * which outlives one test, is cleared.
     */
    static void newProcess() {
        SharedData.mainScreenJustOpened = true;
        SharedData.appHasJustOpened = true;
        AppState.getInstance().setSecret("");
        AppState.getInstance().setRegId("");
        AppState.getInstance().setConfId("");
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
