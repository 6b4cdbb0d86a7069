/*
 * Robolectric tests of the friends list and the gift screen against the test API server. Friend
 * requests are accepted and declined, including when friends.* calls are relayed with their field
 * parameters removed. The long-press menu's four actions are checked, an empty server must produce
 * a message, and a gift purchase is followed from categories to payment. Lists are read by laying
 * the RecyclerView out at a fixed size so every row has a view holder, turning each row into a
 * string, and polling with idleUntil until the asynchronous loads give the expected strings.
 */
package org.welrodor.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welrodor.AppTest;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.api.Session;
import org.welrodor.ui.MainActivity;
import org.welrodor.ui.gifts.GiftActivity;
import org.welrodor.ui.msg.ChatActivity;
import org.welrodor.ui.profile.ProfileActivity;

public class FriendsGiftsTest extends AppTest {

    /**
     * Measures and lays the list out at exactly 1080 by 4000 so the short lists here bind every
     * row. A row still off screen would have no view holder, and the callers would throw
     * NullPointerException. Returns its argument so calls can be chained.
     */
    public static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /** The names shown in the list, requests marked with "+". */
    static List<String> rows(RecyclerView rv) {
        laidOut(rv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = rv.findViewHolderForAdapterPosition(i).itemView;
            // A row holding an accept button is counted as a request and gets the plus sign: a
            // request row for X yields "+X".
            out.add((v.findViewById(R.id.btnAccept) != null ? "+" : "")
                    + ((TextView) v.findViewById(R.id.tvName)).getText());
        }
        return out;
    }

    /** The Friends tab's list, opened through the drawer row. */
    static RecyclerView friendsList(MainActivity a) {
        // The idle lets the fragment change started by the drawer click commit before its view is
        // looked up. requireView throws if the fragment has no view yet.
        a.findViewById(R.id.drRowFriends).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(R.id.list);
    }

    /**
     * Arrays.asList gives a fixed-size list, compared with the output of rows() or titles() by
     * equals.
     */
    private static List<String> expect(String... s) { return Arrays.asList(s); }

    @Test public void friendsFromBareIdsAcceptDecline() throws Exception {
        // without fields/extended on friends.* calls the stand-in answers with bare ids
        HttpServer relay = relay((method, body) ->
                method.startsWith("friends.") ? body.replaceAll("(fields|extended)=[^&]*", "") : body);
        signIn("anna", "anna123");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = friendsList(a);
        // both lists come as bare ids: the names come through users.get
        List<String> want = expect("+Вера Кузнецова", "Борис Петров", "Глеб Иванов");
        // Names can appear only after the separate users.get lookup, so idleUntil polls until that
        // second round has filled the rows.
        idleUntil(() -> rows(rv).equals(want));

        // Row 0 is the request; accepting it must move that person into the plain friend rows.
        laidOut(rv).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnAccept).performClick();
        List<String> accepted = expect("Борис Петров", "Вера Кузнецова", "Глеб Иванов");
        idleUntil(() -> rows(rv).equals(accepted));
        assertEquals("Теперь вы друзья", ShadowToast.getTextOfLatestToast());
        // Three friends afterwards shows the accept reached the server, not only the list.
        assertEquals(3, api("friends.get").getInt("count"));

        // boris, no longer a friend, asks again: decline it
        api("friends.delete", "user_id", "2");
        otherCall("boris", "boris123", "friends.add", "user_id=1");
        // Switching to the feed and back builds a new friends fragment, so the list loads again
        // and shows the new request.
        a.findViewById(R.id.drRowFeed).performClick();
        RecyclerView rv2 = friendsList(a);
        List<String> req = expect("+Борис Петров", "Вера Кузнецова", "Глеб Иванов");
        idleUntil(() -> rows(rv2).equals(req));
        rv2.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDecline).performClick();
        List<String> declined = expect("Вера Кузнецова", "Глеб Иванов");
        idleUntil(() -> rows(rv2).equals(declined));
        // The declined request must be gone on the server as well.
        assertEquals(0, api("friends.getRequests").getInt("count"));
        relay.stop(0);
    }

    @Test public void friendLongPressMenu() throws Exception {
        signIn("anna", "anna123");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = friendsList(a);
        // Three rows means the first load is done before the menu is used.
        idleUntil(() -> rows(rv).size() == 3);
        String[] cls = {ProfileActivity.class.getName(), ChatActivity.class.getName(), GiftActivity.class.getName()};
        // Items 0 to 2 open the profile, chat and gift screens for row 1. Item 3 removes that
        // friend and is checked after the loop.
        for (int which = 0; which < 4; which++) {
            laidOut(rv).findViewHolderForAdapterPosition(1).itemView.performLongClick();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            // The position and the id passed are both which.
            d.getListView().performItemClick(null, which, which);
            if (which < 3) {
                Intent i = shadowOf(a).getNextStartedActivity();
                assertEquals(cls[which], i.getComponent().getClassName());
                // The chat screen takes the peer under peer_id and a title; the other two take
                // user_id and name. The profile intent's name is not checked.
                assertEquals(2L, i.getLongExtra(which == 1 ? "peer_id" : "user_id", 0));
                if (which > 0) assertEquals("Борис Петров", i.getStringExtra(which == 1 ? "title" : "name"));
            }
        }
        List<String> left = expect("+Вера Кузнецова", "Глеб Иванов");
        idleUntil(() -> rows(rv).equals(left));
        assertEquals("Удалён из друзей", ShadowToast.getTextOfLatestToast());
        // One friend left shows the removal reached the server.
        assertEquals(1, api("friends.get").getInt("count"));
    }

    @Test public void noGiftCategoriesSaysSo() throws Exception {
        // a server that has no gift categories: every call answers an empty list
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            // Every path gets the same empty-list body, sent with its byte length as the fixed
            // content length.
            byte[] out = "{\"response\":{\"count\":0,\"items\":[]}}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        empty.start();
        // No sign-in is done; the screen is pointed straight at this server.
        Session.get().server = "http://127.0.0.1:" + empty.getAddress().getPort();
        Robolectric.buildActivity(GiftActivity.class, new Intent(app, GiftActivity.class).putExtra("user_id", 2L)).setup();
        idleUntil(() -> "Категорий подарков нет".equals(ShadowToast.getTextOfLatestToast()));
        empty.stop(0);
    }

    @Test public void giftShop() throws Exception {
        signIn("anna", "anna123");
        GiftActivity a = Robolectric.buildActivity(GiftActivity.class,
                new Intent(app, GiftActivity.class).putExtra("user_id", 2L).putExtra("name", "Борис")).setup().get();
        assertEquals("Подарок для Борис", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        RecyclerView rv = a.findViewById(R.id.list);
        // Categories come first. Tapping index 1 opens that category's gifts, whose rows also show
        // a price.
        idleUntil(() -> titles(rv).equals(expect("Праздники", "Цветы")));
        laidOut(rv).findViewHolderForAdapterPosition(1).itemView.performClick();
        idleUntil(() -> titles(rv).equals(expect("Роза 3 голосов", "Огромный букет 150 голосов")));
        // Back inside a category returns to the categories
        a.findViewById(R.id.btnBack).performClick();
        idleUntil(() -> titles(rv).equals(expect("Праздники", "Цветы")));
        // Back while a category is open must return to the category list, not close the screen.
        assertFalse(a.isFinishing());
        laidOut(rv).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Both lists have two rows, so size alone cannot tell the gifts from the categories still
        // shown; the first title settles it.
        idleUntil(() -> titles(rv).size() == 2 && titles(rv).get(0).startsWith("Роза"));

        // the dear gift: error, screen stays
        laidOut(rv).findViewHolderForAdapterPosition(1).itemView.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "Не вышло: Not enough votes".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());

        laidOut(rv).findViewHolderForAdapterPosition(0).itemView.performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the gift and its price before anything is sent.
        assertEquals("Отправить «Роза» (3 голосов)?",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A paid gift closes the screen.
        idleUntil(a::isFinishing);
        assertEquals("Подарок отправлен", ShadowToast.getTextOfLatestToast());
        // 100 - 3 votes left: a third Роза for 33 users no longer fits
        try {
            // At 3 votes per recipient, 33 recipients cost 99. That would have fit in 100 before
            // the purchase, but only 97 remain, so the server must refuse.
            api("gifts.send", "gift_id", "3", "user_ids", String.join(",", Collections.nCopies(33, "2")));
            fail("the gift was not paid for");
        } catch (OvkApi.ApiException e) {
            assertEquals("Not enough votes", e.getMessage());
        }
    }

    /**
     * Each row gives its title, followed by a space and the subtitle when the subtitle is visible.
     * Every row must have a tvSub view or this throws.
     */
    static List<String> titles(RecyclerView rv) {
        laidOut(rv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = rv.findViewHolderForAdapterPosition(i).itemView;
            TextView sub = v.findViewById(R.id.tvSub);
            out.add(((TextView) v.findViewById(R.id.tvTitle)).getText()
                    + (sub.getVisibility() == View.VISIBLE ? " " + sub.getText() : ""));
        }
        return out;
    }

    /** An API call as another user, through HTTP with their own token. */
    private void otherCall(String login, String pass, String method, String query) throws Exception {
        // Login, password and query go into the URLs without encoding, so they must already be
        // URL-safe. The method call's response is read and dropped.
        String tok = new JSONObject(get(server.url() + "/token?grant_type=password&username=" + login
                + "&password=" + pass)).getString("access_token");
        get(server.url() + "/method/" + method + "?" + query + "&v=5.131&access_token=" + tok);
    }

    private static String get(String url) throws Exception {
        // Reads the whole response as UTF-8. An HTTP error status makes openStream throw an
        // IOException instead.
        try (InputStream in = new URL(url).openStream()) { return new String(in.readAllBytes(), "UTF-8"); }
    }
}
