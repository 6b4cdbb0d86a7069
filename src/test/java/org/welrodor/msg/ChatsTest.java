/*
 * Tests the chats tab of MainActivity, signed in as anna: the dialog list, the rail of group
 * chats, search, and creating a chat from the friends list. openChatsTab opens the tab from the
 * drawer and waits for two dialogs and the given number of rail chats, and every test starts from
 * it. Server state is prepared beforehand with api calls as anna or as calls by boris. Taps are
 * checked through the intents they start, read by started, and private fields are reached by
 * reflection where the views offer no public access: a rail circle's tint and the refresh
 * listener.
 */
package org.welrodor.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.ui.MainActivity;
import org.welrodor.ui.msg.ChatActivity;

public class ChatsTest extends MsgTest {
    private MainActivity main;
    private View tab;
    private RecyclerView list, rail;

    /**
     * The dialog list is always expected to hold 2 rows; chats is the rail's count, which depends
     * on the chats the test has made.
     */
    private void openChatsTab(int chats) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drRowChats).performClick();
        // The fragment's view is created after the drawer tap, so the lookup waits for it before
        // reading views from it.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container).getView() != null);
        tab = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        list = tab.findViewById(R.id.list);
        rail = tab.findViewById(R.id.railList);
        idleUntil(() -> count(list) == 2 && count(rail) == chats);
    }

    private static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    /** The tint set on a rail letter's circle. */
    private static int tint(View row) throws Exception {
        // GradientDrawable keeps its tint in a private state object, so both levels are read by
        // reflection and the default colour of that list is returned.
        Field f = GradientDrawable.class.getDeclaredField("mGradientState");
        f.setAccessible(true);
        Object state = f.get(row.findViewById(R.id.letter).getBackground());
        Field t = state.getClass().getDeclaredField("mTint");
        t.setAccessible(true);
        return ((ColorStateList) t.get(state)).getDefaultColor();
    }

    private Intent started() {
        // Waits for the start without consuming it, then takes it, so each call returns the next
        // started activity.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test public void chatsTabShowsDialogsRailAndRefreshes() throws Exception {
        signIn("anna", "anna123");
        // A second chat, "бег" with user 4, puts two chats on the rail.
        api("messages.createChat", "user_ids", "4", "title", "бег");
        String up = api("photos.getChatUploadServer", "chat_id", "1").getString("upload_url");
        // Uploads a PNG to chat 1's upload URL and sets the returned file as the chat photo, so
        // "Друзья" shows an image on the rail.
        api("messages.setChatPhoto", "file", new JSONObject(OvkApi.postMultipart(up, "file", "c.png", png("g1"))).getString("file"));
        // boris's message to the group gives the "Друзья" rail entry its unread dot.
        as("boris", "boris123", "messages.send", "peer_id", "2000000001", "message", "Фото есть");
        openChatsTab(2);
        // dialogs newest first: gleb (message 7), then boris (5, three unread)
        View gleb = row(list, 0), boris = row(list, 1);
        assertEquals("Глеб Иванов", text(gleb, R.id.tvTitle));
        assertEquals(server.url() + "/img/u4.png", gleb.findViewById(R.id.avatar).getTag());
        assertEquals("Борис Петров", text(boris, R.id.tvTitle));
        assertEquals("3", text(boris, R.id.badge));
        // rail: "Друзья" with its new photo and boris's unread message, then "бег" by its letter
        View chat = row(rail, 0), run = row(rail, 1);
        assertEquals("Д", text(chat, R.id.letter));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.unreadDot).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.avatar).getVisibility());
        assertTrue(((String) chat.findViewById(R.id.avatar).getTag()).startsWith(server.url() + "/img/chat1_"));
        assertEquals("Б", text(run, R.id.letter));
        assertEquals(View.GONE, run.findViewById(R.id.unreadDot).getVisibility());
        // Without a photo the avatar is INVISIBLE, not GONE, so the letter still shows.
        assertEquals(View.INVISIBLE, run.findViewById(R.id.avatar).getVisibility());
        // each chat keeps its own colour (peer id % 10 of the palette)
        assertEquals(-10983950, tint(chat));
        assertEquals(-11628576, tint(run));

        chat.performClick();
        Intent i = started();
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(2_000_000_001L, i.getLongExtra("peer_id", 0));
        assertEquals("Друзья", i.getStringExtra("title"));
        boris.performClick();
        i = started();
        assertEquals(2L, i.getLongExtra("peer_id", 0));
        assertEquals(server.url() + "/img/u2.png", i.getStringExtra("avatar"));

        // pull to refresh picks up a message boris sent meanwhile
        as("boris", "boris123", "messages.send", "peer_id", "1", "message", "Ещё одно");
        // The refresh gesture is not driven; its private listener is taken from SwipeRefreshLayout
        // and called directly.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(tab.findViewById(R.id.refresh))).onRefresh();
        idleUntil(() -> text(row(list, 0), R.id.tvTitle).equals("Борис Петров"));
        assertEquals("Ещё одно", text(row(list, 0), R.id.tvPreview));
        // Three unread before plus the new message makes 4, and boris moves ahead of gleb.
        assertEquals("4", text(row(list, 0), R.id.badge));
    }

    @Test public void searchFindsConversationsAndMessagesAndClears() throws Exception {
        signIn("anna", "anna123");
        openChatsTab(1);
        RecyclerView found = tab.findViewById(R.id.rvMessages);
        ((TextView) tab.findViewById(R.id.etSearch)).setText("ри");
        // Lets the search's delay run out on the looper clock before the answers are awaited.
        pass(600);
        // "Борис Петров" among the conversations; "...ри..." messages in the dialog and the chat
        idleUntil(() -> count(list) == 1 && count(found) == 5);
        assertEquals("Борис Петров", text(row(list, 0), R.id.tvTitle));
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tvMsgLabel).getVisibility());
        View hit = null;
        for (int k = 0; k < 5; k++) if (text(row(found, k), R.id.bubble).equals("Смотри фото")) hit = row(found, k);
        // Tapping a found message opens its conversation with the peer's id and title.
        hit.performClick();
        Intent i = started();
        assertEquals(2L, i.getLongExtra("peer_id", 0));
        assertEquals("Борис Петров", i.getStringExtra("title"));

        ((TextView) tab.findViewById(R.id.etSearch)).setText("");
        pass(600);
        // Clearing the text brings back both dialogs and hides the message results.
        idleUntil(() -> count(list) == 2 && found.getVisibility() == View.GONE);
        assertEquals("Глеб Иванов", text(row(list, 0), R.id.tvTitle));
    }

    @Test public void newChatWithAFriend() throws Exception {
        signIn("anna", "anna123");
        openChatsTab(1);
        // Switches the list to friends; their rows have tvName, which tells them from dialog rows.
        tab.findViewById(R.id.railNew).performClick();
        idleUntil(() -> count(list) == 2 && row(list, 0).findViewById(R.id.tvName) != null);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.btnCreate).getVisibility());
        // without "create" a friend opens the dialog with them
        row(list, 1).performClick();
        // Row 1 is the friend with user id 4.
        assertEquals(4L, started().getLongExtra("peer_id", 0));

        tab.findViewById(R.id.btnCreate).performClick();
        AlertDialog d = (AlertDialog) dialog();
        edit(d.getWindow().getDecorView()).setText("Чайный клуб");
        // The name typed into the dialog's first text field becomes the chat title.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(10);
        row(list, 0).performClick();
        Intent i = started();
        assertEquals(ChatActivity.class.getName(), i.getComponent().getClassName());
        // The tap after naming creates the chat instead of opening a dialog; its peer id comes
        // after the existing chat's 2_000_000_001.
        assertEquals(2_000_000_002L, i.getLongExtra("peer_id", 0));
        assertEquals("Чайный клуб", i.getStringExtra("title"));
        // Two members: anna and the chosen friend.
        assertEquals(2, api("messages.getConversationMembers", "peer_id", "2000000002").getInt("count"));
        assertEquals("Чайный клуб", conv(2_000_000_002L).getJSONObject("chat_settings").getString("title"));
        // creation mode ends: the next tap opens a dialog again
        row(list, 0).performClick();
        // Row 0 is the friend with user id 2; a plain dialog opens, so creation mode ended with
        // the chat.
        assertEquals(2L, started().getLongExtra("peer_id", 0));

        // the chat's answer comes after the tab was left: no chat screen, and no crash
        tab.findViewById(R.id.btnCreate).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(10);
        CountDownLatch gate = new CountDownLatch(1);
        // The relay holds the createChat answer until the gate is opened.
        HttpServer relay = hold("messages.createChat", gate);
        row(list, 0).performClick();
        main.findViewById(R.id.drRowFeed).performClick();
        // Waits until the feed's view has replaced the chats tab in the container.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container).getView() != tab);
        open(gate, "messages.createChat");
        // Nothing was started by the late answer, yet the server did create chat 2000000003.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(2, api("messages.getConversationMembers", "peer_id", "2000000003").getInt("count"));
        relay.stop(0);
    }
}
