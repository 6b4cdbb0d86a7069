/*
 * Installs a process-wide uncaught exception handler at startup that writes a crash report to
 * crash.txt in the files directory, opens CrashReporterActivity in a new task, then ends the
 * process. Setting crashHandlerDisabled makes it pass errors to the handler that was installed
 * before onCreate instead.
 */
package org.welrodor;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.welrodor.ui.CrashReporterActivity;

public class WelrodorApp extends Application {

    private Thread.UncaughtExceptionHandler defaultHandler;

    /** When true, crashes go straight to the default handler without the crash report screen. */
    public static boolean crashHandlerDisabled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.init(this);
        // Saved before replacement so the disabled path and getDefaultHandler can reach it; may be
        // null.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if (crashHandlerDisabled) {
                // Let the default handler decide — don't intercept, don't show overlay
                if (defaultHandler != null) defaultHandler.uncaughtException(t, e);
                return;
            }
            // Failures while writing the report or starting the activity are swallowed so the
            // process still ends below.
            try {
                // Gather app version
                String appVer = "unknown";
                try {
                    appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (Exception ignored) {}
                // Build crash report
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String report = "FemboyVK " + appVer + "\nAndroid " + Build.VERSION.SDK_INT
                        + " (" + Build.VERSION.RELEASE + ")\n"
                        + Build.MANUFACTURER + " " + Build.MODEL + "\n\n"
                        + sw;
                // Save to file
                File f = new File(getFilesDir(), "crash.txt");
                // Overwrites any earlier report.
                try (FileWriter w = new FileWriter(f)) { w.write(report); }
                // Show crash overlay — no auto-restart
                Intent i = new Intent(this, CrashReporterActivity.class);
                // NEW_TASK is required when starting from an application context; CLEAR_TASK
                // leaves the report screen alone in its task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            } catch (Exception ignored) {}
            // The earlier handler is never called on this path.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        });
    }

    public Thread.UncaughtExceptionHandler getDefaultHandler() { return defaultHandler; }
}
