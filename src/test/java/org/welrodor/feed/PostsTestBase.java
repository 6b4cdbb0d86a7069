/*
 * Helpers shared by the feed-area tests. row forces a layout of the list at a fixed size so that
 * the wanted row is bound; text and find read views, answer fills and confirms the latest dialog,
 * and likesShown waits on a row's count. as acts as a second user by taking that user's own token
 * over HTTP and calling an API method with it. get and bytes fetch raw responses from the test
 * server.
 */
package org.welrodor.feed;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.welrodor.AppTest;

/** Helpers of the feed-area tests: list rows, dialogs and calls as another user. */
abstract class PostsTestBase extends AppTest {

    /** Lays the list out and returns the row at pos. */
    static View row(RecyclerView rv, int pos) {
        // Robolectric does not lay views out by itself; without the measure and layout the holder
        // lookup returns null and itemView throws a NullPointerException.
        rv.scrollToPosition(pos);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2400);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search in child order that includes the root itself; it returns the first match,
     * or null when there is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T t = find(((ViewGroup) root).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** Types into the latest dialog's field and presses its positive button. */
    static void answer(String input) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog must hold an EditText; otherwise find returns null and setText throws.
        find(d.getWindow().getDecorView(), EditText.class).setText(input);
        // The latest dialog may come from either the AppCompat or the framework AlertDialog class;
        // any other Dialog type fails the framework cast.
        if (d instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** The like count shown in a row once it reads the expected value. */
    static void likesShown(RecyclerView rv, int pos, String expected) {
        idleUntil(() -> text(row(rv, pos), org.welrodor.R.id.likeCount).equals(expected));
        // Asserted again after the wait so that a mismatch reports the text actually shown.
        assertEquals(expected, text(row(rv, pos), org.welrodor.R.id.likeCount));
    }

    /** An API call over HTTP as another user, with that user's own token. */
    JSONObject as(String login, String method, String... kv) throws Exception {
        // The password is the login followed by 123; for a login u the grant asks for password
        // u123.
        String token = new JSONObject(get(server.url() + "/token?grant_type=password&username=" + login
                + "&password=" + login + "123")).getString("access_token");
        StringBuilder q = new StringBuilder("access_token=" + token + "&v=5.131");
        // kv holds key, value pairs: only values are URL-encoded, and an odd length makes kv[i +
        // 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2)
            q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        return new JSONObject(get(server.url() + "/method/" + method + "?" + q));
    }

    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // For a status of 400 or more the error stream is read, so the server's error body comes
        // back as text instead of getInputStream throwing.
        try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static byte[] bytes(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) { return in.readAllBytes(); }
    }
}
