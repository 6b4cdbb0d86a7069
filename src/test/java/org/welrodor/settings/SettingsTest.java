/*
 * Robolectric tests of the settings screen and what its choices do elsewhere. Chip taps are
 * checked for their toast, for being saved (a newly built Settings reads them back) and for their
 * effect on the player screen. Server change, logout and the link button are driven through their
 * dialogs. Every layout is inflated in each theme mode, and the compiled R constants are compared
 * with the ids the resources resolve to at run time. AppCompat's static night-mode state is reset
 * around each test, because one test changes the mode and recreation would otherwise reach
 * activities from earlier tests.
 */
package org.welrodor.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.color.MaterialColors;

import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welrodor.AppTest;
import org.welrodor.R;
import org.welrodor.api.Session;
import org.welrodor.ui.LoginActivity;
import org.welrodor.ui.music.PlayerActivity;
import org.welrodor.ui.view.ParticlesView;

public class SettingsTest extends AppTest {

    /**
     * AppCompat keeps the activities earlier tests left open and recreates them when the night
     * mode changes: forget them, and leave the night mode unset as a fresh process has it.
     */
    @Before @After public void forgetOpenActivities() throws Exception {
        // Both field names are AppCompat internals read by reflection. If a library update renames
        // either one, getDeclaredField throws NoSuchFieldException and every test in the class
        // fails before it starts.
        Field f = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        f.setAccessible(true);
        ((Collection<?>) f.get(null)).clear();
        f = AppCompatDelegate.class.getDeclaredField("sDefaultNightMode");
        f.setAccessible(true);
        // Writing the field directly skips the work setDefaultNightMode would do, such as applying
        // the mode to live activities, so the reset itself recreates nothing.
        f.setInt(null, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    /**
     * Clicks the i-th direct child of the row with the given id, so the index must match the order
     * in which the row's choices were added. An index past the end gives a null child and a
     * NullPointerException.
     */
    private static void tap(Activity a, int row, int i) {
        ((LinearLayout) a.findViewById(row)).getChildAt(i).performClick();
    }

    @Test public void choicesPersistAndTakeEffect() throws Exception {
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // the chip rows exist and take clicks.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        tap(s, R.id.accRow3, 1);
        assertEquals("Акцент: Розовый", ShadowToast.getTextOfLatestToast());
        // Choosing a theme mode queues a recreation on the main looper. idle() runs it, after
        // which the controller hands back the new instance.
        tap(s, R.id.themeRow, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(s, c.get()); // the screen is recreated in the new mode
        s = c.get();
        TextView light = (TextView) ((LinearLayout) s.findViewById(R.id.themeRow)).getChildAt(2);
        // The chip just chosen is found again on the new instance and must carry the bg_chip
        // background, read back through the resource it was created from.
        assertEquals(R.drawable.bg_chip, shadowOf(light.getBackground()).getCreatedFromResId());
        // The effect constant doubles as the child index, so this holds only while the rain chip
        // sits at that position in its row.
        tap(s, R.id.fxRow, ParticlesView.FX_RAIN);
        tap(s, R.id.playRow, 1);
        tap(s, R.id.coverRow, 1);
        tap(s, R.id.famRow, 3);
        tap(s, R.id.fontRow, 2);
        // One click flips the switch, so the later assertion that animations are off needs them to
        // start on.
        s.findViewById(R.id.swAnimations).performClick();

        // stored: a fresh Settings reads the same values
        Field f = Settings.class.getDeclaredField("inst");
        f.setAccessible(true);
        // Nulling the static inst field drops the instance the screen edited, so Settings.get
        // below must build one from what was saved.
        f.set(null, null);
        Settings st = Settings.get(app);
        assertEquals(11, st.accent);
        assertEquals(2, st.themeMode);
        assertEquals(ParticlesView.FX_RAIN, st.effect);
        assertTrue(st.playFilled && st.coverHidden && !st.animations);
        assertEquals(3, st.fontIdx);
        assertEquals(1.15f, st.fontScale, 0.001f);

        // the next screen: light mode, pink accent, mono font, larger text, rain, hidden cover, filled play
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        View play = p.findViewById(R.id.btnPlay);
        // Theme mode 2, chosen above, must leave the process-wide default night mode at
        // MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // bgPrimary is resolved from the play button's themed context, so it shows which palette
        // the new screen was built with.
        assertEquals(app.getColor(R.color.lg_primary), MaterialColors.getColor(play, R.attr.bgPrimary));
        int accent = app.getColor(R.color.accent_pink_dark);
        // In this mode the accent must resolve to the dark pink colour resource, the same value
        // the play icon's tint is compared with at the end.
        assertEquals(accent, MaterialColors.getColor(play, androidx.appcompat.R.attr.colorPrimary));
        TypedValue tv = new TypedValue();
        // resolveRefs is true, so a fontFamily given as a reference is followed to its final
        // string.
        p.getTheme().resolveAttribute(android.R.attr.fontFamily, tv, true);
        assertEquals("monospace", tv.string.toString());
        assertEquals(1.15f, p.getResources().getConfiguration().fontScale, 0.001f);
        // ParticlesView keeps its effect in a private field, so it is read by reflection from the
        // background view of the player screen.
        Field fx = ParticlesView.class.getDeclaredField("effect");
        fx.setAccessible(true);
        assertEquals(ParticlesView.FX_RAIN, fx.getInt(p.findViewById(R.id.fxBackground)));
        assertEquals(View.GONE, p.findViewById(R.id.cover).getVisibility());
        assertEquals(accent, ((android.widget.ImageButton) play).getImageTintList().getDefaultColor());
    }

    /** The gradient effect spans the view: its colour still changes far below the centre. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void gradientSpansTheView() {
        // Native graphics mode is what makes draw() write real pixels into the bitmap that is
        // sampled below.
        ParticlesView p = new ParticlesView(app);
        p.setEffect(ParticlesView.FX_GRADIENT);
        p.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        p.layout(0, 0, 1080, 1920);
        Bitmap b = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        p.draw(new Canvas(b));
        // Column 540 is the horizontal middle. Row 1000 is just below the vertical centre at 960,
        // and row 1900 is near the bottom, so a gradient that stopped at the centre would give the
        // same colour at both.
        assertNotEquals(b.getPixel(540, 1000), b.getPixel(540, 1900));
    }

    /**
     * Depth-first search that returns the first EditText in v's subtree, or null if there is none.
     * It finds the dialog's input without knowing its id.
     */
    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /**
     * Opens the server dialog, types the text and confirms. The idle lets work posted by the
     * confirmation, such as starting another screen, run before the caller checks.
     */
    private static void changeServer(Activity s, String text) {
        s.findViewById(R.id.btnServer).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText under the decor view is taken as the input; a dialog without one
        // makes this throw NullPointerException.
        field(d.getWindow().getDecorView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void serverLogoutLinkVersion() throws Exception {
        signIn("anna", "anna123");
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((TextView) s.findViewById(R.id.tvVersion)).getText().toString().endsWith(" 1.0"));
        s.findViewById(R.id.btnTelegram).performClick();
        Intent tg = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tg.getAction());
        assertEquals("https://t.me/example_channel", tg.getDataString());

        // A blank entry must change nothing: same server, still signed in, and no screen started.
        changeServer(s, "  ");
        assertEquals(server.url(), Session.get().server);
        assertTrue(Session.get().loggedIn());
        assertNull(shadowOf(s).getNextStartedActivity());

        changeServer(s, "ovk.example.org");
        Session.get().load(app);
        assertEquals("https://ovk.example.org", Session.get().server);
        assertFalse(Session.get().loggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.isFinishing());

        // The server is set back in memory so the second sign-in and the logout run against the
        // test server.
        Session.get().server = server.url();
        signIn("anna", "anna123");
        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Session.get().load(app);
        assertFalse(Session.get().loggedIn());
        assertEquals(0, Session.get().userId);
        // Logging out clears the user but keeps the chosen server.
        assertEquals(server.url(), Session.get().server);
        assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    /** The buttons that once showed a bare shape, each with the word it shows. */
    private static final int[][] WORDS = {{R.id.btnBack, R.string.a11y_back}, {R.id.btnMenu, R.string.a11y_menu},
            {R.id.btnCompose, R.string.a11y_compose}, {R.id.miniNext, R.string.a11y_next}, {R.id.btnPrev, R.string.a11y_prev},
            {R.id.btnNext, R.string.a11y_next}, {R.id.btnAttach, R.string.a11y_attach}, {R.id.btnSend, R.string.a11y_send},
            {R.id.btnBrowser, R.string.login_reg_browser}, {R.id.railChats, R.string.rail_dialogs}, {R.id.railNew, R.string.rail_new},
            {R.id.likeWrap, R.string.a11y_like}, {R.id.commentWrap, R.string.a11y_comment},
            {R.id.repostWrap, R.string.a11y_repost}, {R.id.pLikeWrap, R.string.a11y_like}};

    /**
     * Returns true when v is a TextView whose whole text equals word, or when any descendant does.
     * The loop guard re-checks instanceof, so a plain View falls through to false.
     */
    private static boolean shows(View v, String word) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().equals(word);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), word)) return true;
        return false;
    }

    /**
     * Every layout inflates in each theme mode, each button above shows its word (send's on its
     * frame), and the committed R's ids name their own resources.
     */
    @Test public void layoutsInflateInEveryModeAndIdsMatch() throws Exception {
        Settings st = Settings.get(app);
        int buttons = 0;
        // Each mode index is put on the Settings instance only so that themeRes() gives the theme
        // to wrap the context in.
        for (int mode = 0; mode < Settings.MODE_NAMES.length; mode++) {
            st.themeMode = mode;
            Context ctx = new ContextThemeWrapper(app, st.themeRes());
            for (Field f : R.layout.class.getFields()) {
                View root;
                try {
                    // A FrameLayout parent lets the root's layout params resolve, while
                    // attachToRoot false keeps that parent out of the result.
                    root = LayoutInflater.from(ctx).inflate(f.getInt(null), new FrameLayout(ctx), false);
                } catch (RuntimeException e) {
                    // The layout name and mode are added so a failing inflation says which of the
                    // many layouts broke.
                    throw new AssertionError(f.getName() + " in mode " + mode, e);
                }
                for (int[] w : WORDS) {
                    View b = root.findViewById(w[0]);
                    if (b == null) continue;
                    assertTrue(f.getName() + ": " + ctx.getString(w[1]),
                            shows(b.getId() == R.id.btnSend ? (View) b.getParent() : b, ctx.getString(w[1])));
                    buttons++;
                }
            }
        }
        // 29 is the number of WORDS matches found across all layouts in one mode. Adding a layout
        // that holds one of these ids, or a new pair, changes it.
        assertEquals(29 * Settings.MODE_NAMES.length, buttons);
        int n = 0;
        for (Class<?> k : new Class<?>[] {R.layout.class, R.id.class, R.string.class, R.color.class, R.drawable.class, R.style.class, R.attr.class})
            for (Field f : k.getFields()) {
                String type = k.getSimpleName();
                // Style resources are named with dots while their R fields use underscores, so
                // style names are converted back before the lookup.
                int id = app.getResources().getIdentifier(
                        type.equals("style") ? f.getName().replace('_', '.') : f.getName(), type, app.getPackageName());
                if (id == 0) continue; // a name no job uses is not in this build
                // A compiled constant that differs from the id in the resource table would make
                // code built against this R find the wrong resource.
                assertEquals(type + "/" + f.getName(), f.getInt(null), id);
                n++;
            }
        // The lower bound catches a loop that silently skipped nearly everything, for example if
        // getIdentifier stopped finding names.
        assertTrue(n + " ids checked", n > 400); // public.xml pins about 450
    }
}
