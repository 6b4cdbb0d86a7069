/*
 * Applies the stored appearance settings to every subclass. attachBaseContext sets the global
 * night mode and, before resources load, swaps in a context with the chosen font scale. onCreate
 * then overlays the chosen font family style on the theme. Any failure while reading settings
 * leaves the defaults in place.
 */
package org.welrodor.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

/** База для всех активити: тема и шрифт. */
public abstract class ThemedActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        Context ctx = newBase;
        try {
            Settings st = Settings.get(newBase);
            // Theme modes 2 and above force light mode; lower modes force night mode.
            AppCompatDelegate.setDefaultNightMode(
                    st.themeMode >= 2
                            ? AppCompatDelegate.MODE_NIGHT_NO
                            : AppCompatDelegate.MODE_NIGHT_YES);
            // A scale within 0.001 of 1 keeps the original context.
            if (Math.abs(st.fontScale - 1f) > 0.001f) {
                Configuration cfg =
                        new Configuration(newBase.getResources().getConfiguration());
                cfg.fontScale = st.fontScale;
                ctx = newBase.createConfigurationContext(cfg);
            }
        } catch (Exception ignored) {}
        super.attachBaseContext(ctx);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Settings st = Settings.get(this);
            if (Settings.FAM_STYLES[st.fontIdx] != 0)
                getTheme().applyStyle(Settings.FAM_STYLES[st.fontIdx], true);
        } catch (Exception ignored) {}
    }
}
