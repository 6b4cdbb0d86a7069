/*
 * Opens CommentsActivity for anna's post 2 the way the feed does, and checks what it shows and
 * sends against the stub server. Row 0 is the post itself and the comment rows follow in server
 * order. serverComments reads the count back from the server to show what was really stored.
 */
package org.welrodor.feed;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.welrodor.R;
import org.welrodor.api.Session;
import org.welrodor.ui.msg.CommentsActivity;

/** CommentsActivity as the feed opens it: the post on top, comments oldest first, sending, liking. */
public class CommentsTest extends PostsTestBase {

    private CommentsActivity a;
    private RecyclerView rv;

    private void open() throws Exception {
        signIn("anna", "anna123");
        Intent i = new Intent(app, CommentsActivity.class)
                .putExtra("owner_id", 1L).putExtra("post_id", 2L).putExtra("author", "Анна Смирнова");
        a = Robolectric.buildActivity(CommentsActivity.class, i).setup().get();
        rv = a.findViewById(R.id.list);
        // Three items means the post plus its two comments; the post text being set means its row
        // is bound.
        idleUntil(() -> rv.getAdapter().getItemCount() == 3 && text(row(rv, 0), R.id.pText).length() > 0);
    }

    private int serverComments() throws Exception {
        return api("wall.getComments", "owner_id", "1", "post_id", "2").getInt("count");
    }

    @Test public void postOnTopOldestFirstAndSending() throws Exception {
        open();
        assertEquals("Анна Смирнова", ((android.widget.TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Фото с прогулки", text(row(rv, 0), R.id.pText));
        assertEquals("Классно!", text(row(rv, 1), R.id.tvText));
        assertEquals("Борис Петров", text(row(rv, 1), R.id.tvName));
        assertEquals("Согласен", text(row(rv, 2), R.id.tvText));

        EditText input = a.findViewById(R.id.etInput);
        // Input made only of spaces and a newline is not sent: after one idle the server still
        // holds 2 comments.
        input.setText("  \n ");
        a.findViewById(R.id.btnSend).performClick();
        idleUntil(() -> true);
        assertEquals(2, serverComments());

        input.setText("Красиво");
        a.findViewById(R.id.btnSend).performClick();
        // The field is cleared on click, before the server answers.
        assertEquals("", input.getText().toString());
        idleUntil(() -> rv.getAdapter().getItemCount() == 4);
        assertEquals("Красиво", text(row(rv, 3), R.id.tvText));
        assertEquals("Анна Смирнова", text(row(rv, 3), R.id.tvName));
        assertEquals(3, serverComments());

        // a failed send gives the text back
        Session.get().token = "bad";
        // The text must come back after the click cleared it; that is the only sign of failure
        // this test checks.
        input.setText("Не дойдёт");
        a.findViewById(R.id.btnSend).performClick();
        idleUntil(() -> input.getText().toString().equals("Не дойдёт"));
    }

    @Test public void likeOnThePost() throws Exception {
        open();
        as("boris", "likes.delete", "type", "post", "owner_id", "1", "item_id", "2");
        // The row still shows 2, the count it loaded with.
        assertEquals("2", text(row(rv, 0), R.id.pLikeCount));
        row(rv, 0).findViewById(R.id.pLikeWrap).performClick();
        // The click raises the count at once, before any answer arrives.
        assertEquals("3", text(row(rv, 0), R.id.pLikeCount));
        idleUntil(() -> text(row(rv, 0), R.id.pLikeCount).equals("2")); // the server's count: boris took his back

        String token = Session.get().token;
        Session.get().token = "bad";
        row(rv, 0).findViewById(R.id.pLikeWrap).performClick();
        // The second click unlikes: the row shows 1 at once, then the failed request restores 2.
        assertEquals("1", text(row(rv, 0), R.id.pLikeCount));
        idleUntil(() -> text(row(rv, 0), R.id.pLikeCount).equals("2"));
        Session.get().token = token;
        // With the real token back, the server shows anna's like is still there.
        assertEquals(1, api("wall.getById", "posts", "1_2").getJSONArray("items").getJSONObject(0)
                .getJSONObject("likes").getInt("user_likes"));
    }
}
