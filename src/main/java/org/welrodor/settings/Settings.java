/*
 * Holds the app's appearance choices as public fields of one process-wide instance. The fields are
 * filled from SharedPreferences on the first get, and each setter writes its value back together
 * with the field. Most of the values are indices into the parallel arrays here: accent into COLORS
 * and NAMES, themeMode into MODE_NAMES and the THEMES rows, effect into FX_NAMES, and fontIdx into
 * FAM_NAMES and FAM_STYLES. fontScale is stored as the float itself. themeRes maps the two stored
 * indices to a single theme style.
 */
package org.welrodor.settings;

import android.content.Context;
import android.content.SharedPreferences;

import org.welrodor.R;
import org.welrodor.ui.view.ParticlesView;

/** Настройки оформления, хранятся в SharedPreferences. */
public class Settings {
    /**
     * Every read and write uses this one private preferences file, reached through the application
     * context.
     */
    private static final String PREFS = "welrodor_settings";
    private static Settings inst;

    /** Accent colours, five per row on the settings screen; NAMES in the same order. */
    public static final int[] COLORS = {
            R.color.accent_blurple, R.color.accent_blue, R.color.accent_sky, R.color.accent_cyan, R.color.accent_mint,
            R.color.accent_green, R.color.accent_lime, R.color.accent_gold, R.color.accent_orange, R.color.accent_coral,
            R.color.accent_red, R.color.accent_pink, R.color.accent_purple, R.color.accent_lavender, R.color.accent_white};
    /**
     * Fifteen entries, the same count and order as COLORS.
     */
    public static final String[] NAMES = {
            "Блёрпл", "Синий", "Небесный", "Бирюзовый", "Мятный",
            "Зелёный", "Лайм", "Золотой", "Оранжевый", "Коралловый",
            "Красный", "Розовый", "Фиолетовый", "Лавандовый", "Белый"};
    /** Modes 2 and up are light. */
    public static final String[] MODE_NAMES = {"Тёмная", "AMOLED", "Светлая", "Снежная"};
    /** Indexed by ParticlesView.FX_OFF, FX_SNOW, FX_RAIN, FX_GRADIENT. */
    public static final String[] FX_NAMES = {"Нет", "Снег", "Дождь", "Градиент"};
    /** 0 keeps the theme's own font family. */
    public static final String[] FAM_NAMES = {"Обычный", "Округлый", "С засечками", "Моно", "Узкий"};
    /**
     * Parallel to FAM_NAMES, index for index.
     */
    public static final int[] FAM_STYLES = {0, R.style.Font_Rounded, R.style.Font_Serif, R.style.Font_Mono, R.style.Font_Condensed};
    /**
     * FONT_NAMES and FONT_SCALES are parallel; the second entry pairs with 1f, which matches the
     * fontScale default.
     */
    public static final String[] FONT_NAMES = {"Мелкий", "Обычный", "Крупный", "Огромный"};
    public static final float[] FONT_SCALES = {0.85f, 1f, 1.15f, 1.3f};

    /** [mode][accent], in the order of MODE_NAMES and COLORS. */
    private static final int[][] THEMES = {
            {R.style.Theme_Welrodor_Blurple, R.style.Theme_Welrodor_Blue, R.style.Theme_Welrodor_Sky,
                    R.style.Theme_Welrodor_Cyan, R.style.Theme_Welrodor_Mint, R.style.Theme_Welrodor_Green,
                    R.style.Theme_Welrodor_Lime, R.style.Theme_Welrodor_Gold, R.style.Theme_Welrodor_Orange,
                    R.style.Theme_Welrodor_Coral, R.style.Theme_Welrodor_Red, R.style.Theme_Welrodor_Pink,
                    R.style.Theme_Welrodor_Purple, R.style.Theme_Welrodor_Lavender, R.style.Theme_Welrodor_White},
            {R.style.Theme_Welrodor_Amoled_Blurple, R.style.Theme_Welrodor_Amoled_Blue, R.style.Theme_Welrodor_Amoled_Sky,
                    R.style.Theme_Welrodor_Amoled_Cyan, R.style.Theme_Welrodor_Amoled_Mint, R.style.Theme_Welrodor_Amoled_Green,
                    R.style.Theme_Welrodor_Amoled_Lime, R.style.Theme_Welrodor_Amoled_Gold, R.style.Theme_Welrodor_Amoled_Orange,
                    R.style.Theme_Welrodor_Amoled_Coral, R.style.Theme_Welrodor_Amoled_Red, R.style.Theme_Welrodor_Amoled_Pink,
                    R.style.Theme_Welrodor_Amoled_Purple, R.style.Theme_Welrodor_Amoled_Lavender, R.style.Theme_Welrodor_Amoled_White},
            {R.style.Theme_Welrodor_Light_Blurple, R.style.Theme_Welrodor_Light_Blue, R.style.Theme_Welrodor_Light_Sky,
                    R.style.Theme_Welrodor_Light_Cyan, R.style.Theme_Welrodor_Light_Mint, R.style.Theme_Welrodor_Light_Green,
                    R.style.Theme_Welrodor_Light_Lime, R.style.Theme_Welrodor_Light_Gold, R.style.Theme_Welrodor_Light_Orange,
                    R.style.Theme_Welrodor_Light_Coral, R.style.Theme_Welrodor_Light_Red, R.style.Theme_Welrodor_Light_Pink,
                    R.style.Theme_Welrodor_Light_Purple, R.style.Theme_Welrodor_Light_Lavender, R.style.Theme_Welrodor_Light_White},
            {R.style.Theme_Welrodor_Snow_Blurple, R.style.Theme_Welrodor_Snow_Blue, R.style.Theme_Welrodor_Snow_Sky,
                    R.style.Theme_Welrodor_Snow_Cyan, R.style.Theme_Welrodor_Snow_Mint, R.style.Theme_Welrodor_Snow_Green,
                    R.style.Theme_Welrodor_Snow_Lime, R.style.Theme_Welrodor_Snow_Gold, R.style.Theme_Welrodor_Snow_Orange,
                    R.style.Theme_Welrodor_Snow_Coral, R.style.Theme_Welrodor_Snow_Red, R.style.Theme_Welrodor_Snow_Pink,
                    R.style.Theme_Welrodor_Snow_Purple, R.style.Theme_Welrodor_Snow_Lavender, R.style.Theme_Welrodor_Snow_White}};

    /**
     * Defaults: accent 0 is the first colour, themeMode 0 the first, dark mode, fontIdx 0 the
     * theme's own font, and effect is snow. The same values are the fallbacks for keys that were
     * never saved.
     */
    public int accent, themeMode, effect = ParticlesView.FX_SNOW, fontIdx;
    /**
     * animations defaults to on; the other two flags default to off.
     */
    public boolean playFilled, coverHidden, animations = true;
    public float fontScale = 1f;

    /** One instance for the process, loaded from the preferences on first use. */
    public static synchronized Settings get(Context ctx) {
        // Only the first call's context is used to load the values; later calls return the cached
        // instance whatever context they pass.
        if (inst == null) {
            inst = new Settings();
            SharedPreferences p = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Each getter passes the field's initial value as its default, so a fresh install
            // reads back those values.
            inst.accent = p.getInt("accent", inst.accent);
            inst.themeMode = p.getInt("theme_mode", inst.themeMode);
            inst.effect = p.getInt("effect", inst.effect);
            inst.fontIdx = p.getInt("font_idx", inst.fontIdx);
            inst.playFilled = p.getBoolean("play_filled", inst.playFilled);
            inst.coverHidden = p.getBoolean("cover_hidden", inst.coverHidden);
            inst.animations = p.getBoolean("animations", inst.animations);
            inst.fontScale = p.getFloat("font_scale", inst.fontScale);
        }
        return inst;
    }

    /**
     * Each setter opens a new editor, and apply writes asynchronously, so the field changes at
     * once while the disk write follows.
     */
    private SharedPreferences.Editor edit(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
    }

    /**
     * Setters store indices without range checks; themeRes indexes THEMES with accent and
     * themeMode directly, so accent stays below 15 and themeMode below 4.
     */
    public void setAccent(Context ctx, int v) { accent = v; edit(ctx).putInt("accent", v).apply(); }
    public void setThemeMode(Context ctx, int v) { themeMode = v; edit(ctx).putInt("theme_mode", v).apply(); }
    public void setEffect(Context ctx, int v) { effect = v; edit(ctx).putInt("effect", v).apply(); }
    public void setFontIdx(Context ctx, int v) { fontIdx = v; edit(ctx).putInt("font_idx", v).apply(); }
    public void setPlayFilled(Context ctx, boolean v) { playFilled = v; edit(ctx).putBoolean("play_filled", v).apply(); }
    public void setCoverHidden(Context ctx, boolean v) { coverHidden = v; edit(ctx).putBoolean("cover_hidden", v).apply(); }
    public void setAnimations(Context ctx, boolean v) { animations = v; edit(ctx).putBoolean("animations", v).apply(); }
    public void setFontScale(Context ctx, float v) { fontScale = v; edit(ctx).putFloat("font_scale", v).apply(); }

    /** Theme.Welrodor style for the stored mode and accent. */
    public int themeRes() { return THEMES[themeMode][accent]; }

    /**
     * This follows the order of MODE_NAMES: with four modes it covers indices 2 and 3.
     */
    public boolean isLight() { return themeMode >= 2; }
}
