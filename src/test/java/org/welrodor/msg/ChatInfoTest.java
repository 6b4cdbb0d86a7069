/*
 * Tests ChatInfoActivity, reached by tapping the chat header, for the group chat 2_000_000_001 and
 * the one-to-one dialog with peer 2. open sets the info field that subtitle, ask and yes use, so
 * each test calls it first, and again once a screen has finished. ask presses a button, types into
 * the dialog that opens and confirms it, and yes confirms a dialog that has no field. Each change
 * is then checked on the server through api and conv.
 */
package org.welrodor.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.ui.msg.ChatActivity;
import org.welrodor.ui.msg.ChatInfoActivity;
import org.welrodor.ui.profile.ProfileActivity;

public class ChatInfoTest extends MsgTest {
    /**
     * Replaced on each open call, so after a screen finishes, the helpers act on the reopened one.
     */
    private ChatInfoActivity info;

    /** Opens the chat, then its info screen through the header, as the user does. */
    private void open(long peer) throws Exception {
        signIn("anna", "anna123");
        Intent i = new Intent(app, ChatActivity.class).putExtra("peer_id", peer).putExtra("title", "t");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
        chat.findViewById(R.id.headerRow).performClick();
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatInfoActivity.class.getName(), next.getComponent().getClassName());
        info = Robolectric.buildActivity(ChatInfoActivity.class, next).setup().get();
    }

    private String subtitle() { return ((TextView) info.findViewById(R.id.tvSubtitle)).getText().toString(); }

    private void ask(int button, String input) {
        info.findViewById(button).performClick();
        // Assumes the AppCompat AlertDialog; a framework dialog here would fail the cast.
        AlertDialog d = (AlertDialog) dialog();
        edit(d.getWindow().getDecorView()).setText(input);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(10);
    }

    private void yes() { ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); pass(10); }

    /**
     * Settings of the group chat, read again from the server on each call.
     */
    private JSONObject settings() throws Exception { return conv(2_000_000_001L).getJSONObject("chat_settings"); }

    @Test public void chatMembersRenameAddAndKick() throws Exception {
        open(2_000_000_001L);
        RecyclerView rv = info.findViewById(R.id.rvMembers);
        idleUntil(() -> count(rv) == 3);
        assertEquals("3 участника", subtitle());
        // The first member row carries a star after the name.
        assertEquals("Анна Смирнова ★", ((TextView) row(rv, 0).findViewById(R.id.tvName)).getText().toString());

        ask(R.id.btnRename, "Подруги");
        idleUntil(() -> "Название обновлено".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Подруги", settings().getString("title"));

        // A non-numeric id must add no one, so the history count read before stays the same.
        int history = api("messages.getHistory", "peer_id", "2000000001").getInt("count");
        ask(R.id.btnAddUser, "три");
        pass(100);
        assertEquals(history, api("messages.getHistory", "peer_id", "2000000001").getInt("count"));
        // A numeric id adds user 3, which moves both the list and the subtitle to 4.
        ask(R.id.btnAddUser, "3");
        idleUntil(() -> count(rv) == 4 && subtitle().equals("4 участника"));
        assertEquals("Вера Кузнецова", ((TextView) row(rv, 3).findViewById(R.id.tvName)).getText().toString());

        // A long press on the added member, then a confirm, removes them and brings the count back
        // to 3 on the server.
        row(rv, 3).performLongClick();
        yes();
        idleUntil(() -> count(rv) == 3 && subtitle().equals("3 участника"));
        assertEquals(3, settings().getInt("members_count"));
    }

    @Test public void chatInviteLinkPhotoAndLeave() throws Exception {
        open(2_000_000_001L);
        info.findViewById(R.id.btnInvite).performClick();
        // The invite dialog shows only once the link has arrived, so the wait checks that it is
        // showing.
        idleUntil(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        AlertDialog d = (AlertDialog) dialog();
        String link = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        assertTrue(link.startsWith(server.url() + "/join/"));
        // The positive button copies the link, read back from the clipboard below.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(10);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, cm.getPrimaryClip().getItemAt(0).getText().toString());

        info.findViewById(R.id.btnInvite).performClick();
        // A second dialog instance must appear; its neutral button asks for a new link, which
        // opens yet another dialog.
        idleUntil(() -> dialog() != d && dialog().isShowing());
        AlertDialog second = (AlertDialog) dialog();
        second.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleUntil(() -> dialog() != second && dialog().isShowing());
        String fresh = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        // The new link differs from the old one and matches what the server now returns.
        assertNotEquals(link, fresh);
        assertEquals(fresh, api("messages.getInviteLink", "peer_id", "2000000001").getString("link"));
        dialog().dismiss();

        // new chat photo from the picker
        info.findViewById(R.id.btnPhoto).performClick();
        pick(info, "chat/1");
        // Picking the image finishes the info screen, after which the chat's photo_100 URL is
        // expected to start with the server's chat1_ path.
        idleUntil(info::isFinishing);
        assertTrue(settings().getJSONObject("photo").getString("photo_100").startsWith(server.url() + "/img/chat1_"));

        // Reopened because the previous screen finished.
        open(2_000_000_001L);
        info.findViewById(R.id.btnLeave).performClick();
        yes();
        idleUntil(info::isFinishing);
        // After leaving, the members call must fail; an AssertionError is thrown if it succeeds,
        // and the caught ApiException must carry code 917.
        try {
            api("messages.getConversationMembers", "peer_id", "2000000001");
            throw new AssertionError("still a member");
        } catch (OvkApi.ApiException e) {
            assertEquals(917, e.code);
        }
    }

    @Test public void dialogProfileImportantAndDelete() throws Exception {
        open(2);
        info.findViewById(R.id.btnOpenProfile).performClick();
        Intent p = shadowOf(info).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), p.getComponent().getClassName());
        assertEquals(2L, p.getLongExtra("user_id", 0));

        settle(); // the screen reads the current flag first
        // Two presses toggle the important flag on and then off, each shown by its own toast and
        // checked on the server.
        info.findViewById(R.id.btnImportant).performClick();
        idleUntil(() -> "Помечен важным".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(conv(2).getBoolean("important"));
        info.findViewById(R.id.btnImportant).performClick();
        idleUntil(() -> "Больше не важный".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(conv(2).getBoolean("important"));

        info.findViewById(R.id.btnDeleteConv).performClick();
        yes();
        idleUntil(info::isFinishing);
        // Deleting the conversation leaves no messages in its history.
        assertEquals(0, api("messages.getHistory", "peer_id", "2").getInt("count"));
    }
}
