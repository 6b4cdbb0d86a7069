/*
 * Tests ChatActivity as anna against the test server: loading history, live updates, sending, and
 * the long-press message menu. Each test starts through open, which signs in, launches the chat
 * for a peer and waits for an exact row count, so later steps can find rows by position. Other
 * accounts act through as, over HTTP with their own tokens, and the screen must pick their actions
 * up through its long poll; lpRunning is read by reflection so that no such action is made before
 * the poll is running. settle is called where a poll answer or a second reload could otherwise
 * arrive in the middle of the next step.
 */
package org.welrodor.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.welrodor.R;
import org.welrodor.ui.msg.ChatActivity;

public class ChatTest extends MsgTest {
    /**
     * The activity under test, set by open and shared by all helpers.
     */
    private ChatActivity chat;
    private RecyclerView list;

    /**
     * rows must equal the history's row count exactly, service lines included, because the wait
     * checks for equality.
     */
    private void open(long peer, int rows) throws Exception {
        signIn("anna", "anna123");
        Intent i = new Intent(app, ChatActivity.class).putExtra("peer_id", peer).putExtra("title", "t");
        chat = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
        list = chat.findViewById(R.id.list);
        idleUntil(() -> count(list) == rows);
    }

    private String text(int pos, int id) { return ((TextView) row(list, pos).findViewById(id)).getText().toString(); }

    /** The row whose bubble shows this text. */
    private View bubble(String s) {
        // Rows without a bubble, such as service lines, give null and are skipped; the first row
        // whose text matches wins.
        for (int k = 0; k < count(list); k++) {
            TextView b = row(list, k).findViewById(R.id.bubble);
            if (b != null && b.getText().toString().equals(s)) return b;
        }
        // Thrown rather than returning null so that a missing message fails at once; the edit step
        // catches it to poll until the new text shows.
        throw new AssertionError("no message " + s);
    }

    /** Long press on a message and the menu item at index (reply, forward, pin/unpin, edit, delete). */
    private void menu(String msg, int item) {
        bubble(msg).performLongClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, item, item);
        pass(10);
    }

    private void confirm(String input) {
        AlertDialog d = (AlertDialog) dialog();
        // null skips the text field, as for the delete confirmation, which only needs its positive
        // button.
        if (input != null) edit(d.getWindow().getDecorView()).setText(input);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(10);
    }

    private JSONObject last(long peer) throws Exception {
        // count 1 returns only the first item, which these tests use as the newest message of the
        // conversation.
        return api("messages.getHistory", "peer_id", String.valueOf(peer), "count", "1").getJSONArray("items").getJSONObject(0);
    }

    private void send(String s) {
        ((TextView) chat.findViewById(R.id.etInput)).setText(s);
        chat.findViewById(R.id.btnSend).performClick();
    }

    /** Unread messages of the conversation on the server (opening marks it read beside loading it). */
    private int unread(long peer) {
        // Checked exceptions are wrapped so the call can sit inside an idleUntil lambda.
        try { return conv(peer).getInt("unread_count"); } catch (Exception e) { throw new RuntimeException(e); }
    }

    private boolean lpRunning() {
        // Reads the activity's private lpRunning flag so the test can wait until the long poll is
        // running.
        try { Field f = ChatActivity.class.getDeclaredField("lpRunning"); f.setAccessible(true); return f.getBoolean(chat); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test public void groupChatHistoryLivePollTypingAndRead() throws Exception {
        // 2_000_000_001 is the group chat's peer id; its history has four rows.
        open(2_000_000_001L, 4);
        // oldest first: service line, anna, boris (named), gleb with a photo
        assertEquals("Анна Смирнова создал(а) беседу", text(0, R.id.tvService));
        assertEquals("Всем привет", text(1, R.id.bubble));
        assertEquals("Привет!", text(2, R.id.bubble));
        assertEquals("Борис Петров", text(2, R.id.tvSender));
        assertEquals("Глеб Иванов", text(3, R.id.tvSender));
        assertEquals(1, ((LinearLayout) row(list, 3).findViewById(R.id.photos)).getChildCount());
        idleUntil(() -> "3 участника".equals(((TextView) chat.findViewById(R.id.tvSubtitle)).getText().toString()));
        // The unread count is read from the server, so it drops to 0 only once the read mark has
        // reached it.
        idleUntil(() -> unread(2_000_000_001L) == 0); // markAsRead is its own call: wait for it

        // boris writes and types through HTTP; the long poll brings both without reopening
        idleUntil(this::lpRunning);
        as("boris", "boris123", "messages.send", "peer_id", "2000000001", "message", "Я тут");
        idleUntil(() -> count(list) == 5);
        assertEquals("Я тут", text(4, R.id.bubble));
        as("boris", "boris123", "messages.setActivity", "peer_id", "2000000001", "type", "typing");
        TextView sub = chat.findViewById(R.id.tvSubtitle);
        idleUntil(() -> "печатает…".equals(sub.getText().toString()));
        // Once 3100 ms of looper time have passed, the typing line must give way to the member
        // count again.
        pass(3100);
        idleUntil(() -> "3 участника".equals(sub.getText().toString()));
    }

    @Test public void typingInAnotherDialogIsNotShownHere() throws Exception {
        // Peer 4 is the dialog with gleb, two rows at the start.
        open(4, 2);
        idleUntil(this::lpRunning);
        // Peer 1 is anna as seen by boris, so this typing event belongs to another dialog than the
        // open one.
        as("boris", "boris123", "messages.setActivity", "peer_id", "1", "type", "typing");
        as("gleb", "gleb123", "messages.send", "peer_id", "1", "message", "Жду");
        // gleb's message arriving shows that the poll is delivering events to this screen, so the
        // hidden subtitle that follows is not just a missed event.
        idleUntil(() -> count(list) == 3);
        View sub = chat.findViewById(R.id.tvSubtitle);
        assertEquals(View.GONE, sub.getVisibility());
        as("gleb", "gleb123", "messages.setActivity", "peer_id", "1", "type", "typing");
        idleUntil(() -> sub.getVisibility() == View.VISIBLE);
    }

    @Test public void dialogSendTextReplyAndPhoto() throws Exception {
        // Peer 2 is the dialog with boris; its first row, message id 1, is the one replied to
        // below.
        open(2, 5);
        assertEquals("Привет! Как дела?", text(0, R.id.bubble));
        idleUntil(() -> unread(2) == 0);
        send("Как ты?");
        idleUntil(() -> count(list) == 6);
        assertEquals("Как ты?", last(2).getString("text"));
        settle(); // the poll may show the message before the send's own answer arrives

        // Item 0 is reply; the bar shows the quoted text behind an arrow.
        menu("Привет! Как дела?", 0);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.replyBar).getVisibility());
        assertEquals("↩ Привет! Как дела?", ((TextView) chat.findViewById(R.id.tvReplyTo)).getText().toString());
        send("Отлично");
        // Both must hold: the reply is sent and the reply bar is cleared after the send.
        idleUntil(() -> count(list) == 7 && chat.findViewById(R.id.replyBar).getVisibility() == View.GONE);
        assertEquals(1, last(2).getJSONObject("reply_message").getLong("id"));

        // a photo from the picker is uploaded, then sent alone
        chat.findViewById(R.id.btnAttach).performClick();
        // Answers the picker started by the attach button; the hint change marks that the upload
        // finished.
        pick(chat, "picked/1");
        TextView in = chat.findViewById(R.id.etInput);
        idleUntil(() -> "Фото прикреплено ✓".contentEquals(in.getHint()));
        // Sends with an empty input, so the photo goes out alone.
        chat.findViewById(R.id.btnSend).performClick();
        idleUntil(() -> count(list) == 8);
        JSONObject photo = last(2).getJSONArray("attachments").getJSONObject(0).getJSONObject("photo");
        assertEquals(1, photo.getLong("owner_id"));
        assertEquals(1, ((LinearLayout) row(list, 7).findViewById(R.id.photos)).getChildCount());
    }

    @Test public void pinForwardEditAndDelete() throws Exception {
        open(2_000_000_001L, 4);
        // Item 2 pins; boris's "Привет!" is message 10 on the server.
        menu("Привет!", 2);
        TextView pinned = chat.findViewById(R.id.tvPinned);
        idleUntil(() -> chat.findViewById(R.id.pinnedBar).getVisibility() == View.VISIBLE);
        settle(); // the pin also reloads the chat's info: let that answer come before unpinning
        assertEquals("Закреплено: Привет!", pinned.getText().toString());
        assertEquals(10, conv(2_000_000_001L).getJSONObject("chat_settings").getJSONObject("pinned_message").getLong("id"));
        chat.findViewById(R.id.btnUnpin).performClick();
        idleUntil(() -> chat.findViewById(R.id.pinnedBar).getVisibility() == View.GONE);
        // Unpinning removes pinned_message from the chat settings entirely.
        assertTrue(!conv(2_000_000_001L).getJSONObject("chat_settings").has("pinned_message"));

        // forward boris's message into the dialog with gleb
        menu("Привет!", 1);
        // the message menu is a list dialog too: wait for the conversations' list itself
        int[] gleb = {-1};
        // The lambda cannot assign a local, so the found index is kept in the one-element array
        // gleb.
        idleUntil(() -> {
            android.widget.ListView lv = dialog() instanceof AlertDialog ? ((AlertDialog) dialog()).getListView() : null;
            for (int k = 0; lv != null && k < lv.getCount(); k++) if ("Глеб Иванов".equals(lv.getItemAtPosition(k))) gleb[0] = k;
            return gleb[0] >= 0;
        });
        ((AlertDialog) dialog()).getListView().performItemClick(null, gleb[0], gleb[0]);
        idleUntil(() -> "Переслано".equals(ShadowToast.getTextOfLatestToast()));
        // Peer 4's newest message carries message 10 as its forward.
        assertEquals(10, last(4).getJSONArray("fwd_messages").getJSONObject(0).getLong("id"));
        // the forward shows in that conversation with its line
        ActivityController<ChatActivity> target = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("peer_id", 4L).putExtra("title", "t")).setup();
        RecyclerView tl = target.get().findViewById(R.id.list);
        // A second ChatActivity on peer 4; the forward is its third row.
        idleUntil(() -> count(tl) == 3);
        assertEquals("⇥ переслано (1)", ((TextView) row(tl, 2).findViewById(R.id.tvReply)).getText().toString());
        // Finishes the second activity's lifecycle before the rest of the test runs on the first.
        target.pause().stop().destroy();

        // own message: edit, then delete
        menu("Всем привет", 3);
        confirm("Всем добрый вечер");
        idleUntil(() -> { try { bubble("Всем добрый вечер"); return true; } catch (AssertionError e) { return false; } });
        settle(); // the pin's and unpin's service lines reach the list through the poll
        // Counted after settle so that late service lines do not change the count between delete
        // and check.
        int before = count(list);
        menu("Всем добрый вечер", 4);
        confirm(null);
        // The deleted message leaves the list and, checked next, the server history too.
        idleUntil(() -> count(list) == before - 1);
        JSONArray items = api("messages.getHistory", "peer_id", "2000000001").getJSONArray("items");
        // The edited and deleted message has id 9 on the server.
        for (int k = 0; k < items.length(); k++) assertTrue(items.getJSONObject(k).getLong("id") != 9);
    }
}
