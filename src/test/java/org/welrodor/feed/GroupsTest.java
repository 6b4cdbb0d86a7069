/*
 * Tests the groups list reached from the drawer and a group's wall. The list shows two groups with
 * member counts, and a tap passes the group's id and name on to GroupWallActivity. The wall test
 * starts GroupWallActivity directly for group 1. It pages the wall from 20 to 25 posts and checks
 * the like, comment, repost, report and browser buttons against the server's state. Both tests
 * sign in first.
 */
package org.welrodor.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.welrodor.R;
import org.welrodor.api.Session;
import org.welrodor.ui.MainActivity;
import org.welrodor.ui.groups.GroupWallActivity;
import org.welrodor.ui.groups.GroupsActivity;
import org.welrodor.ui.msg.CommentsActivity;

/** Groups from the drawer, then a group's wall with paging, like, comments, repost, report, browser. */
public class GroupsTest extends PostsTestBase {

    @Test public void groupsListOpensAWall() throws Exception {
        signIn("anna", "anna123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drRowGroups).performClick();
        // Robolectric records the started activity without starting it, so the captured intent is
        // used to build GroupsActivity by hand.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupsActivity.class.getName(), i.getComponent().getClassName());
        GroupsActivity g = Robolectric.buildActivity(GroupsActivity.class, i).setup().get();
        RecyclerView rv = g.findViewById(R.id.list);
        idleUntil(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("Клуб любителей чая", text(row(rv, 0), R.id.tvName));
        // Member counts are shown as a worded, inflected phrase, not as a bare number.
        assertEquals("3 участника", text(row(rv, 0), R.id.tvMembers));
        assertEquals("Новости района", text(row(rv, 1), R.id.tvName));
        assertEquals("2 участника", text(row(rv, 1), R.id.tvMembers));
        row(rv, 0).performClick();
        Intent w = shadowOf(g).getNextStartedActivity();
        assertEquals(GroupWallActivity.class.getName(), w.getComponent().getClassName());
        assertEquals(1, w.getLongExtra("group_id", 0));
        assertEquals("Клуб любителей чая", w.getStringExtra("name"));
    }

    @Test public void wallPagingActionsAndBrowser() throws Exception {
        signIn("anna", "anna123");
        // group_id must be a long extra; the name given here is what the header row of each post
        // shows.
        GroupWallActivity a = Robolectric.buildActivity(GroupWallActivity.class, new Intent(app, GroupWallActivity.class)
                .putExtra("group_id", 1L).putExtra("name", "Клуб любителей чая")).setup().get();
        RecyclerView rv = a.findViewById(R.id.list);
        // At least 20 rather than exactly 20, since laying out rows may already have asked for
        // more.
        idleUntil(() -> rv.getAdapter().getItemCount() >= 20);
        View first = row(rv, 0);
        assertEquals("Клуб любителей чая", text(first, R.id.tvName));
        assertEquals("Чайная заметка №25", text(first, R.id.tvText));
        row(rv, 19);
        // The last row laid out near the end asks for the next page; 20 + 5 = 25 rows, with post
        // 25 first and post 1 last, so the wall runs newest first.
        idleUntil(() -> rv.getAdapter().getItemCount() == 25);
        assertEquals("Чайная заметка №1", text(row(rv, 24), R.id.tvText));

        // like: the server's count (gleb liked meanwhile), then a failed unlike rolled back
        as("gleb", "likes.add", "type", "post", "owner_id", "-1", "item_id", "25");
        row(rv, 0).findViewById(R.id.likeWrap).performClick();
        // The row still holds the count from loading, so the flip shows that count plus one (2);
        // likesShown then waits for the server's 3, which includes the like added meanwhile.
        assertEquals("2", text(row(rv, 0), R.id.likeCount));
        likesShown(rv, 0, "3");
        String token = Session.get().token;
        Session.get().token = "bad";
        row(rv, 0).findViewById(R.id.likeWrap).performClick();
        // With the rejected token the unlike first shows 3 − 1 = 2, then rolls back to 3.
        assertEquals("2", text(row(rv, 0), R.id.likeCount));
        likesShown(rv, 0, "3");
        Session.get().token = token;

        row(rv, 0).findViewById(R.id.commentWrap).performClick();
        Intent c = shadowOf(a).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), c.getComponent().getClassName());
        // A group post passes its negative owner id to CommentsActivity unchanged.
        assertEquals(-1, c.getLongExtra("owner_id", 0));
        assertEquals(25, c.getLongExtra("post_id", 0));

        row(rv, 1).findViewById(R.id.repostWrap).performClick();
        // The comment's surrounding spaces are trimmed before it is stored, and row 1 is post 24.
        answer(" Чай! ");
        idleUntil(() -> "Запись у тебя на стене".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject mine = api("wall.get", "owner_id", "1").getJSONArray("items").getJSONObject(0);
        assertEquals("Чай!", mine.getString("text"));
        assertEquals(24, mine.getJSONArray("copy_history").getJSONObject(0).getLong("id"));

        row(rv, 0).findViewById(R.id.headerWrap).performLongClick();
        // An empty reason still sends the report and shows the confirmation toast.
        answer("");
        idleUntil(() -> "Жалоба отправлена".equals(ShadowToast.getTextOfLatestToast()));

        a.findViewById(R.id.btnBrowser).performClick();
        Intent b = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, b.getAction());
        // The browser link is built from the server's base URL and the path club1 for group 1.
        assertEquals(server.url() + "/club1", b.getDataString());
    }
}
