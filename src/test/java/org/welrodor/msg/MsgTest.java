package org.welrodor.msg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.welrodor.AppTest;
import org.welrodor.api.OvkApi;

/** Helpers of the chat tests: list rows, dialogs, and another user acting through HTTP. */
abstract class MsgTest extends AppTest {

    /** Lays the list out tall enough and gives row i's view. */
    static View row(RecyclerView rv, int i) {
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(8000, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 8000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    static int count(RecyclerView rv) { return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount(); }

    /** Lets the main looper's clock run (debounces, delayed reloads). */
    static void pass(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    /** Lets answers already on their way arrive: no API call left in flight, then ~300 ms more. */
    static void settle() throws Exception {
        Field f = OvkApi.class.getDeclaredField("POOL");
        f.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) f.get(null);
        idleUntil(() -> pool.getActiveCount() == 0);
        for (int k = 0; k < 10; k++) { idleUntil(() -> true); Thread.sleep(30); }
    }

    static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** The conversation as the signed-in user sees it now. */
    JSONObject conv(long peer) throws Exception {
        return api("messages.getConversationsById", "peer_ids", String.valueOf(peer)).getJSONArray("items").getJSONObject(0);
    }

    /** A PNG the stand-in serves. */
    byte[] png(String name) throws Exception {
        try (InputStream in = new URL(server.url() + "/img/" + name + ".png").openStream()) { return in.readAllBytes(); }
    }

    /** Answers the image picker the activity has just started with a picked PNG. */
    void pick(Activity a, String path) throws Exception {
        Uri uri = Uri.parse("content://org.welrodor.test/" + path);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png("u3")));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** An API call made by another account with its own token. */
    JSONObject as(String login, String pass, String method, String... kv) throws Exception {
        JSONObject t = new JSONObject(get(server.url() + "/token?grant_type=password&username=" + login + "&password=" + pass, null));
        StringBuilder b = new StringBuilder("v=5.131&access_token=" + t.getString("access_token"));
        for (int i = 0; i < kv.length; i += 2) b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        return new JSONObject(get(server.url() + "/method/" + method, b.toString()));
    }

    private static String get(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
