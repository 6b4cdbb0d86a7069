/*
 * Drives a chat's media screen through its three tabs against the test server, signed in as anna.
 * One message with 61 links goes to peer 2 first, so with one older link the links tab holds 62
 * entries and needs a second page. ChatActivity's media button starts ChatMediaActivity, which is
 * then built from that intent. The photo attachments request is held by a relay while the docs tab
 * loads, and is let through afterwards to show that the late answer does not replace the docs
 * rows.
 */
package org.welrodor.msg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.welrodor.R;
import org.welrodor.ui.PhotoViewerActivity;
import org.welrodor.ui.msg.ChatActivity;
import org.welrodor.ui.msg.ChatMediaActivity;

public class ChatMediaTest extends MsgTest {

    /**
     * Text of the row's android.R.id.text1 view, the label each media row shows.
     */
    private static String title(RecyclerView rv, int i) {
        return ((TextView) row(rv, i).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test public void photosDocsLinksWithPaging() throws Exception {
        signIn("anna", "anna123");
        // one message with 61 links: more than the screen's page of 60
        StringBuilder many = new StringBuilder();
        for (int k = 1; k <= 61; k++) many.append(" https://example.org/p").append(k);
        // trim drops the leading space the loop puts before the first link.
        api("messages.send", "peer_id", "2", "message", many.toString().trim());

        Intent i = new Intent(app, ChatActivity.class).putExtra("peer_id", 2L).putExtra("title", "Борис Петров");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
        chat.findViewById(R.id.btnMedia).performClick();
        // the photos' reply is held: the docs tab still loads, and the late photos stay out of it
        CountDownLatch gate = new CountDownLatch(1);
        // Matches the photo tab's request by its query part; the returned relay is stopped at the
        // end of the test.
        HttpServer relay = hold("media_type=photo", gate);
        ChatMediaActivity media = Robolectric.buildActivity(ChatMediaActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        assertEquals("Борис Петров", ((TextView) media.findViewById(R.id.tvTitle)).getText().toString());
        RecyclerView rv = media.findViewById(R.id.rvMedia);
        View more = media.findViewById(R.id.btnMore);
        media.findViewById(R.id.tabDocs).performClick();
        idleUntil(() -> count(rv) == 1);
        open(gate, "messages.getHistoryAttachments");
        // The photo answer is let through only after the docs rows are in, so a count still at one
        // shows it was kept out of the docs tab.
        assertEquals(1, count(rv));
        assertEquals("Расписание.txt", title(rv, 0));
        row(rv, 0).performClick();
        assertEquals(server.url() + "/files/doc1.txt", shadowOf(media).getNextStartedActivity().getDataString());

        media.findViewById(R.id.tabPhotos).performClick();
        idleUntil(() -> count(rv) == 1);
        row(rv, 0).performClick();
        Intent photo = shadowOf(media).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), photo.getComponent().getClassName());
        // The expected URL comes from the same API call the screen makes (photo_1280 of the first
        // item), so the test does not write it out.
        assertEquals(api("messages.getHistoryAttachments", "peer_id", "2", "media_type", "photo").getJSONArray("items")
                .getJSONObject(0).getJSONObject("attachment").getJSONObject("photo").getString("photo_1280"), photo.getStringExtra("url"));
        // One photo is less than a page, so the "more" button stays hidden.
        assertEquals(View.GONE, more.getVisibility());

        media.findViewById(R.id.tabLinks).performClick();
        // The first page stops at 60 of the 62 links.
        idleUntil(() -> count(rv) == 60);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // 61 new links plus the older one: the second page adds the last 2, and with nothing left
        // the button hides.
        idleUntil(() -> count(rv) == 62);
        assertEquals(View.GONE, more.getVisibility());
        // The older link sorts last, at index 61, after all 61 new ones.
        assertEquals("О чае", title(rv, 61));
        row(rv, 61).performClick();
        Intent view = shadowOf(media).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/tea", view.getDataString());
        relay.stop(0);
    }
}
