/*
 * Checks that starting the app installs CrashLogger as the default uncaught-exception handler. The
 * test then puts its own recording handler in place and runs onCreate again. A worker thread that
 * throws must be logged to milaria_tv_crash.txt in Downloads, and the exception must also reach
 * the handler that was in place before.
 */
package com.milaria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLoggerTest {

    @Test
    public void startLogsUncaughtExceptionsThenHandsThemOn() throws Exception {
        Thread.UncaughtExceptionHandler atStart = Thread.getDefaultUncaughtExceptionHandler();
        // Robolectric has already created the application, so its onCreate has run before this
        // check.
        assertTrue(atStart instanceof CrashLogger);
        final List<Throwable> received = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> received.add(error));
        try {
            // the host starts the app again, this time over a handler of the test's own
            RuntimeEnvironment.getApplication().onCreate();
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "crashing-worker");
            crashing.start();
            crashing.join();

            File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "milaria_tv_crash.txt");
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            // The log is expected to hold the thread name and the stack trace, each on its own
            // line after its header.
            assertTrue(text.contains("CRASH THREAD: \ncrashing-worker\nSTACK TRACE: \njava.lang.IllegalStateException: boom"));
            assertTrue(text.contains("at com.milaria.tv.CrashLoggerTest"));
            // Exactly one delivery shows the logger hands the exception on once to the previous
            // handler.
            assertEquals(1, received.size());
            assertEquals("boom", received.get(0).getMessage());
        } finally {
            // Restores the original handler so later tests still run with the logger.
            Thread.setDefaultUncaughtExceptionHandler(atStart);
        }
    }
}
