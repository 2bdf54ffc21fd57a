package br.melmedor.rrhdsm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import stubs.MilariaStubServer;

/** Starts the stand-in servers for the tests and waits for the app's own worker threads. */
public final class StubSupport {

    private static MilariaStubServer stub;

    /** Starts the stand-in once and points the app's settings at it. */
    public static MilariaStubServer stub() throws IOException {
        if (stub == null) {
            stub = new MilariaStubServer(0, new File("stubs"));
            System.setProperty("milaria.mac_auth_url", stub.baseUrl());
            System.setProperty("milaria.media_sync_url", stub.baseUrl());
        }
        return stub;
    }

    public static Set<Thread> threads() {
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /** Joins the worker threads started since the snapshot, then runs what they posted to the UI thread. */
    public static void finish(Set<Thread> before) throws InterruptedException {
        for (Thread thread : threads()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
