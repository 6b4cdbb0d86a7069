/*
 * Tests the app's default uncaught-exception handler in both states of the static
 * crashHandlerDisabled flag. When enabled, the handler writes the trace to crash.txt, starts the
 * reporter screen, kills the process and calls System.exit. The reporter then shows, copies and,
 * on close, deletes that file. Each test sets the flag itself, since the flag is shared across
 * tests and opening the reporter turns it on.
 */
package org.welrodor.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.welrodor.AppTest;
import org.welrodor.R;
import org.welrodor.WelrodorApp;
import org.welrodor.ui.CrashReporterActivity;

/** J1: an uncaught exception -> crash.txt -> CrashReporterActivity shows, copies, closes. */
public class CrashReportTest extends AppTest {

    @Test public void crashWritesReportAndReporterShowsCopiesCloses() throws Exception {
        // The flag is static and opening the reporter sets it, so a value left by another test
        // cannot be relied on.
        WelrodorApp.crashHandlerDisabled = false;
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // The handler ends in System.exit(10): a security manager vetoes only that call, so the
        // real handler runs to its end without ending the test JVM (Java 17 allows it).
        SecurityManager sm = new SecurityManager() {
            // Allowing every other check lets the test, and the removal of the manager in the
            // finally block, run as usual.
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        };
        System.setSecurityManager(sm);
        String exit = null;
        // The vetoed exit comes out here as a SecurityException whose message records the status;
        // finally always removes the manager.
        try { h.uncaughtException(Thread.currentThread(), new IllegalStateException("boom-42")); }
        catch (SecurityException e) { exit = e.getMessage(); }
        finally { System.setSecurityManager(null); }
        assertEquals("exit 10", exit);
        // Under Robolectric the kill is only recorded by ShadowProcess, which is why the test goes
        // on running.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        File f = new File(app.getFilesDir(), "crash.txt");
        String report = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom-42"));
        // The handler starts the screen from the application context, so the intent is recorded on
        // the Application's shadow.
        Intent started = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(CrashReporterActivity.class.getName(), started.getComponent().getClassName());

        CrashReporterActivity a = Robolectric.buildActivity(CrashReporterActivity.class, started).setup().get();
        assertTrue(WelrodorApp.crashHandlerDisabled);
        assertEquals(report, ((TextView) a.findViewById(R.id.tvTrace)).getText().toString());
        a.findViewById(R.id.btnCopy).performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Скопировано", ShadowToast.getTextOfLatestToast());
        assertTrue(f.exists());
        a.findViewById(R.id.btnClose).performClick();
        // Closing deletes the report, so the next launch finds none and shows the placeholder
        // checked below.
        assertFalse(f.exists());
        assertTrue(a.isFinishing());

        // Reopened without a report: the placeholder.
        a = Robolectric.buildActivity(CrashReporterActivity.class).setup().get();
        assertEquals("Нет данных о падении.", ((TextView) a.findViewById(R.id.tvTrace)).getText().toString());
    }

    @Test public void disabledHandlerWritesNothing() {
        WelrodorApp.crashHandlerDisabled = true;
        // No security manager is set here: the disabled handler must return without exiting,
        // writing a file or starting a screen.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("x"));
        assertFalse(new File(app.getFilesDir(), "crash.txt").exists());
        assertNull(shadowOf((Application) app).getNextStartedActivity());
    }
}
