/*
 * Displays the crash trace stored in crash.txt under the app's files directory, or a placeholder
 * if the file is missing or unreadable, and offers two buttons: one copies that same text to the
 * clipboard, the other deletes the file and closes every activity in the task. The trace is read
 * once in onCreate and shared by the text view and the copy handler, so what is copied is exactly
 * what is shown.
 */
package org.welrodor.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.welrodor.WelrodorApp;
import org.welrodor.R;
import org.welrodor.settings.ThemedActivity;
import org.welrodor.settings.Themes;

/** Shows the saved crash trace and lets the user copy it to the clipboard. */
public class CrashReporterActivity extends ThemedActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        Themes.apply(this);
        // The app-wide flag is raised before super.onCreate and layout inflation, so it is already
        // set if either of those throws.
        WelrodorApp.crashHandlerDisabled = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);

        TextView tvTrace = findViewById(R.id.tvTrace);
        String text = readCrash();
        tvTrace.setText(text);

        findViewById(R.id.btnCopy).setOnClickListener(v -> {
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("Welrodor crash", text));
                Toast.makeText(this, "Скопировано", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "Не вышло: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(v -> {
            // Deleting the file first means a later launch of this screen shows the no-data
            // message instead of the old trace.
            new File(getFilesDir(), "crash.txt").delete();
            finishAffinity();
        });
    }

    private String readCrash() {
        File crashFile = new File(getFilesDir(), "crash.txt");
        // A missing file is not an error; it yields a fixed message that is then shown and copied
        // like a trace.
        if (!crashFile.exists()) return "Нет данных о падении.";
        try (InputStream in = new FileInputStream(crashFile)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The file is read in 8 KB chunks into memory and decoded as UTF-8 only at the end, so
            // a multi-byte character split across chunks stays intact; any read failure returns
            // the error message instead.
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "Ошибка чтения: " + e.getMessage();
        }
    }
}
