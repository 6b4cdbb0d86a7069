/*
 * Sets an activity's theme to the theme resource chosen in Settings.
 */
package org.welrodor.settings;

import androidx.appcompat.app.AppCompatActivity;

/** Применяет выбранную в настройках тему. */
public final class Themes {
    private Themes() {}
    public static void apply(AppCompatActivity a) {
        a.setTheme(Settings.get(a).themeRes());
    }
}
