/*
 * Builds the settings screen. onCreate wires the fixed buttons, then fills each option row with
 * generated circle or chip views and keeps them in arrays. After each click, refreshToggles,
 * refreshFx and refreshCircles use those arrays to restyle the selection. Each click writes the
 * choice through Settings before refreshing, because the refresh methods read the stored values
 * back. Changing the server and logging out both end at the login screen on a cleared task.
 */
package org.welrodor.settings;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.welrodor.R;
import org.welrodor.api.Session;
import org.welrodor.ui.LoginActivity;
import org.welrodor.util.Fmt;

public class SettingsActivity extends ThemedActivity {

    private View[] circles = new View[Settings.COLORS.length];
    private TextView[] fxButtons;
    private TextView[] playButtons, coverButtons, modeButtons, famButtons, fontButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated layout
        // picks up its resources; a later theme change therefore needs recreate().
        Themes.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tvServer)).setText("Сервер: " + Session.get().server);
        ((TextView) findViewById(R.id.tvVersion)).setText("FemboyVK " + versionName());
        findViewById(R.id.btnServer).setOnClickListener(v -> changeServer());
        findViewById(R.id.btnTelegram).setOnClickListener(v -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"))); }
            catch (Exception e) { Toast.makeText(this, "Нет приложения для ссылок", Toast.LENGTH_SHORT).show(); }
        });
        // Clearing the task on logout drops every activity behind this one, so Back cannot return
        // to screens of the old session.
        findViewById(R.id.btnLogout).setOnClickListener(v ->
                new AlertDialog.Builder(this).setTitle("Выйти из аккаунта?")
                        .setPositiveButton("Выйти", (d, w) -> {
                            Session.get().logout(this);
                            startActivity(new Intent(this, LoginActivity.class).addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            finish();
                        }).setNegativeButton("Отмена", null).show());

        LinearLayout row1 = findViewById(R.id.accRow1), row2 = findViewById(R.id.accRow2), row3 = findViewById(R.id.accRow3);
        Settings st = Settings.get(this);
        // Accent circles go five per row: indices 0–4 fill the first row, 5–9 the second, and
        // every later index the third, so index 7 lands in the second row.
        for (int i = 0; i < Settings.COLORS.length; i++) {
            final int idx = i;
            // A circle starts with the thick stroke only when its index equals the stored accent.
            View c = makeCircle(i, st.accent == i);
            c.setOnClickListener(v -> {
                // Changing the accent does not recreate the screen; refreshCircles only restrokes
                // the existing drawables.
                st.setAccent(this, idx); refreshCircles();
                Toast.makeText(this, "Акцент: " + Settings.NAMES[idx], Toast.LENGTH_SHORT).show();
            });
            circles[i] = c;
            if (i < 5) row1.addView(c); else if (i < 10) row2.addView(c); else row3.addView(c);
        }

        LinearLayout themeRow = findViewById(R.id.themeRow);
        modeButtons = new TextView[Settings.MODE_NAMES.length];
        for (int i = 0; i < Settings.MODE_NAMES.length; i++) {
            final int idx = i;
            TextView b = makeChip(Settings.MODE_NAMES[i]);
            // Theme mode is read only when an activity is created, so recreate() rebuilds this
            // screen with the new mode.
            b.setOnClickListener(v -> { st.setThemeMode(this, idx); refreshToggles(); recreate(); });
            modeButtons[i] = b; themeRow.addView(b);
        }

        LinearLayout fxRow = findViewById(R.id.fxRow);
        fxButtons = new TextView[Settings.FX_NAMES.length];
        for (int i = 0; i < Settings.FX_NAMES.length; i++) {
            final int idx = i;
            TextView b = makeChip(Settings.FX_NAMES[i]);
            b.setOnClickListener(v -> { st.setEffect(this, idx); refreshFx(); });
            fxButtons[i] = b; fxRow.addView(b);
        }

        LinearLayout playRow = findViewById(R.id.playRow);
        String[] playNames = {"Контур", "Заливка"};
        playButtons = new TextView[playNames.length];
        for (int i = 0; i < playNames.length; i++) {
            final int idx = i;
            TextView b = makeChip(playNames[i]);
            // Index 1 stores true (filled) and index 0 stores false; the cover row below uses the
            // same mapping, with index 1 meaning hidden.
            b.setOnClickListener(v -> { st.setPlayFilled(this, idx == 1); refreshToggles(); });
            playButtons[i] = b; playRow.addView(b);
        }

        LinearLayout coverRow = findViewById(R.id.coverRow);
        String[] coverNames = {"Большая", "Скрыть"};
        coverButtons = new TextView[coverNames.length];
        for (int i = 0; i < coverNames.length; i++) {
            final int idx = i;
            TextView b = makeChip(coverNames[i]);
            b.setOnClickListener(v -> { st.setCoverHidden(this, idx == 1); refreshToggles(); });
            coverButtons[i] = b; coverRow.addView(b);
        }

        LinearLayout famRow = findViewById(R.id.famRow);
        famButtons = new TextView[Settings.FAM_NAMES.length];
        for (int i = 0; i < Settings.FAM_NAMES.length; i++) {
            final int idx = i;
            TextView b = makeChip(Settings.FAM_NAMES[i]);
            b.setOnClickListener(v -> { st.setFontIdx(this, idx); refreshToggles(); });
            famButtons[i] = b; famRow.addView(b);
        }

        LinearLayout fontRow = findViewById(R.id.fontRow);
        fontButtons = new TextView[Settings.FONT_NAMES.length];
        for (int i = 0; i < Settings.FONT_NAMES.length; i++) {
            final int idx = i;
            TextView b = makeChip(Settings.FONT_NAMES[i]);
            // The value stored is the scale from FONT_SCALES, not the index, so refreshToggles has
            // to find the active chip by comparing values.
            b.setOnClickListener(v -> { st.setFontScale(this, Settings.FONT_SCALES[idx]); refreshToggles();
                Toast.makeText(this, "Шрифт применится ко всем экранам", Toast.LENGTH_SHORT).show(); });
            fontButtons[i] = b; fontRow.addView(b);
        }

        SwitchMaterial swAnim = findViewById(R.id.swAnimations);
        swAnim.setChecked(st.animations);
        // The listener is attached after setChecked, so setting the initial state does not call
        // setAnimations.
        swAnim.setOnCheckedChangeListener((b, on) -> st.setAnimations(this, on));
        // Chips are created unstyled, so both refreshes run once here, after every button array
        // exists.
        refreshFx(); refreshToggles();
    }

    /**
     * Creates an unstyled chip with 12sp text, 12dp by 6dp padding and an 8dp right gap;
     * styleToggle or refreshFx gives it its background and color later.
     */
    private TextView makeChip(String text) {
        TextView b = new TextView(this); b.setText(text); b.setTextSize(12);
        b.setPadding(Fmt.dp(this, 12), Fmt.dp(this, 6), Fmt.dp(this, 12), Fmt.dp(this, 6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, Fmt.dp(this, 8), 0); b.setLayoutParams(lp); b.setGravity(Gravity.CENTER);
        return b;
    }

    /**
     * Active chips get the chip background and primary text; inactive ones get the pill background
     * and muted text.
     */
    private void styleToggle(TextView b, boolean active) {
        b.setBackgroundResource(active ? R.drawable.bg_chip : R.drawable.bg_pill);
        b.setTextColor(getColor(active ? R.color.text_primary : R.color.text_muted));
    }

    private void refreshToggles() {
        Settings st = Settings.get(this);
        // A button is active when "is the second button" equals the stored flag: with playFilled
        // false only index 0 is active, and with true only index 1.
        for (int i = 0; i < playButtons.length; i++) styleToggle(playButtons[i], (i == 1) == st.playFilled);
        for (int i = 0; i < coverButtons.length; i++) styleToggle(coverButtons[i], (i == 1) == st.coverHidden);
        for (int i = 0; i < modeButtons.length; i++) styleToggle(modeButtons[i], i == st.themeMode);
        for (int i = 0; i < famButtons.length; i++) styleToggle(famButtons[i], i == st.fontIdx);
        // Scales are floats, so they are matched within 0.01; if no entry is that close to the
        // stored scale, no font chip shows as active.
        for (int i = 0; i < fontButtons.length; i++)
            styleToggle(fontButtons[i], Math.abs(Settings.FONT_SCALES[i] - st.fontScale) < 0.01f);
    }

    /**
     * Uses the same styling as styleToggle for the effect row; the active chip is the one whose
     * index equals the stored effect.
     */
    private void refreshFx() {
        Settings st = Settings.get(this);
        for (int i = 0; i < fxButtons.length; i++) {
            TextView b = fxButtons[i];
            if (i == st.effect) {
                b.setBackgroundResource(R.drawable.bg_chip);
                b.setTextColor(getColor(R.color.text_primary));
            } else {
                b.setBackgroundResource(R.drawable.bg_pill);
                b.setTextColor(getColor(R.color.text_muted));
            }
        }
    }

    /**
     * Builds a 46dp oval filled with the accent color. The stroke marks selection: 3dp and opaque
     * when selected, 1dp and translucent otherwise. Strokes are dark on a light theme and white on
     * a dark one.
     */
    private View makeCircle(int idx, boolean selected) {
        View v = new View(this);
        int d = Fmt.dp(this, 46);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(d, d);
        lp.setMargins(Fmt.dp(this, 10), Fmt.dp(this, 6), Fmt.dp(this, 10), Fmt.dp(this, 6));
        v.setLayoutParams(lp);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(getColor(Settings.COLORS[idx]));
        boolean light = Settings.get(this).isLight();
        if (selected) gd.setStroke(Fmt.dp(this, 3), light ? 0xFF101114 : 0xFFFFFFFF);
        else gd.setStroke(Fmt.dp(this, 1), light ? 0x33000000 : 0x33FFFFFF);
        v.setBackground(gd);
        v.setContentDescription(Settings.NAMES[idx]);
        return v;
    }

    /**
     * Changes the stroke of the drawables made by makeCircle in place; the cast holds because
     * makeCircle gives every circle a GradientDrawable background.
     */
    private void refreshCircles() {
        Settings st = Settings.get(this);
        boolean light = st.isLight();
        for (int i = 0; i < circles.length; i++) {
            // Slots that were never filled are skipped.
            if (circles[i] == null) continue;
            GradientDrawable gd = (GradientDrawable) circles[i].getBackground();
            if (st.accent == i) gd.setStroke(Fmt.dp(this, 3), light ? 0xFF101114 : 0xFFFFFFFF);
            else gd.setStroke(Fmt.dp(this, 1), light ? 0x33000000 : 0x33FFFFFF);
        }
        // refreshFx runs only when the effect row has been built.
        if (fxButtons != null) refreshFx();
    }

    private void changeServer() {
        // The field starts with the current server and the cursor at its end.
        EditText input = new EditText(this); input.setText(Session.get().server);
        input.setSelection(input.getText().length());
        FrameLayout wrap = new FrameLayout(this);
        int pad = Fmt.dp(this, 20); wrap.setPadding(pad, pad / 2, pad, 0); wrap.addView(input);
        new AlertDialog.Builder(this).setTitle("Сменить сервер")
                .setMessage("Потребуется войти заново.").setView(wrap)
                .setPositiveButton("Сменить", (d, w) -> {
                    String url = input.getText().toString().trim();
                    // Empty input closes the dialog and changes nothing.
                    if (url.isEmpty()) return;
                    if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://" + url;
                    // Clearing the token forces a fresh login against the new server, and save
                    // stores both fields before the login screen starts.
                    Session st = Session.get(); st.server = url; st.token = null; st.save(this);
                    startActivity(new Intent(this, LoginActivity.class).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish();
                }).setNegativeButton("Отмена", null).show();
    }

    private String versionName() {
        // If the package info cannot be read, the version label shows only its prefix.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }
}
