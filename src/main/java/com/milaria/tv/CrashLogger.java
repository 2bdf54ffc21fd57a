/*
 * Installs a process-wide default handler for uncaught exceptions that appends each crash's thread
 * name and stack trace to a text file in the public Downloads directory, then hands the crash to
 * the handler that was installed before. Calling init twice chains a second logger in front of the
 * first, so each crash is written twice.
 */
package com.milaria.tv;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class CrashLogger implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public CrashLogger(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    public static void init(Context context) {
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(context, defaultHandler));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloadsDir, "milaria_tv_crash.txt");
            // true opens the file for appending, so reports build up across crashes. A write
            // failure, such as missing storage access, is dropped so the crash still reaches the
            // earlier handler.
            FileWriter writer = new FileWriter(file, true);
            PrintWriter printWriter = new PrintWriter(writer);
            printWriter.println("CRASH THREAD: ");
            printWriter.println(thread.getName());
            printWriter.println("STACK TRACE: ");
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            printWriter.close();
            writer.close();
        } catch (Exception e) {
            // Silently fail
        }

        // Passing the crash on keeps the platform's usual crash handling; with no earlier handler,
        // the thread simply ends after logging.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
