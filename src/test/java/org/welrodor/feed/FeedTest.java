/*
 * Robolectric tests that sign in, start MainActivity and drive its post list through the shared
 * row helper. They cover the first page, paging to the end, the all and own tabs, pull-to-refresh
 * success and failure, likes, comments, reposts, reports, author taps, and the parsing of empty
 * photo sizes. openFeed must run first in each UI test because it sets main and rv, which heart
 * and pagesIn read. Server state is changed outside the app through api and as calls. Some steps
 * swap the session token for a rejected one to force a failure and put it back afterwards.
 */
package org.welrodor.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.welrodor.R;
import org.welrodor.api.Session;
import org.welrodor.model.Message;
import org.welrodor.model.Post;
import org.welrodor.ui.MainActivity;
import org.welrodor.ui.feed.FeedFragment;
import org.welrodor.ui.groups.GroupWallActivity;
import org.welrodor.ui.msg.CommentsActivity;
import org.welrodor.ui.profile.ProfileActivity;

/** The feed tab of MainActivity: tabs, paging, refresh and the actions on a post. */
public class FeedTest extends PostsTestBase {

    /**
     * Set by openFeed; heart and pagesIn read it, so they need openFeed to have run first.
     */
    private MainActivity main;
    /**
     * The feed list in main; its adapter count is what almost every wait in this class polls.
     */
    private RecyclerView rv;

    /**
     * Signs in, builds the activity through setup (create, start, resume) and waits for the first
     * page of exactly 20 posts, which the index-based checks below rely on.
     */
    private void openFeed() throws Exception {
        signIn("anna", "anna123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        rv = main.findViewById(R.id.list);
        idleUntil(() -> rv.getAdapter().getItemCount() == 20);
    }

    /**
     * Returns the resource id that the like icon's drawable in row 0 was created from, as recorded
     * by the Robolectric shadow, so tests compare it with ic_heart_full or ic_heart instead of
     * inspecting pixels.
     */
    private int heart() {
        return shadowOf(((ImageView) row(rv, 0).findViewById(R.id.likeIcon)).getDrawable()).getCreatedFromResId();
    }

    /** Waits until no page request is in flight (laying out the rows near the end asks for the next page). */
    private void pagesIn() throws Exception {
        // Reads the fragment's private loading flag by reflection, so renaming that field fails
        // here at run time with NoSuchFieldException, not at compile time.
        Field f = FeedFragment.class.getDeclaredField("loading");
        f.setAccessible(true);
        Object feed = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The poll's lambda cannot throw a checked exception, so IllegalAccessException is
        // rethrown unchecked.
        idleUntil(() -> { try { return !f.getBoolean(feed); } catch (IllegalAccessException e) { throw new RuntimeException(e); } });
    }

    @Test public void tabsPagingAndRefresh() throws Exception {
        openFeed();
        View first = row(rv, 0);
        assertEquals("Борис Петров", text(first, R.id.tvName));
        assertEquals("Вторая запись Бориса", text(first, R.id.tvText));
        assertEquals("Новости района", text(row(rv, 5), R.id.tvName));
        // the end of the list asks for the page after next_from, then an empty page ends paging
        row(rv, 19);
        // 20 rows from the first page plus 13 from the next give 33; the pagesIn call and the
        // repeated 33 show that the empty page after it added nothing.
        idleUntil(() -> rv.getAdapter().getItemCount() == 33);
        assertEquals("Чайная заметка №1", text(row(rv, 32), R.id.tvText));
        pagesIn();
        assertEquals(33, rv.getAdapter().getItemCount());

        main.findViewById(R.id.tabMy).performClick();
        // The own tab replaces the list, so the count drops to the 2 posts on the signed-in user's
        // wall.
        idleUntil(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("Анна Смирнова", text(row(rv, 1), R.id.tvName));
        assertEquals("Моя первая запись", text(row(rv, 1), R.id.tvText));
        pagesIn(); // the next page, asked by the rows above, must not pick up the post below

        // The post is made directly on the server, so only a refresh can bring it in, which moves
        // the own tab from 2 to 3.
        api("wall.post", "owner_id", "1", "message", "Свежая запись");
        SwipeRefreshLayout srl = main.findViewById(R.id.refresh);
        // The refresh listener sits in the private mListener field; calling it directly triggers a
        // refresh without simulating a drag gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) f.get(srl);
        pull.onRefresh();
        idleUntil(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals("Свежая запись", text(row(rv, 0), R.id.tvText));
        assertFalse(srl.isRefreshing());
        pagesIn(); // nor go out with the bad token below
        // a failed refresh tells so, stops the spinner and keeps the list
        String token = Session.get().token;
        // The server rejects this token, so the refresh fails; the real token is put back once the
        // failure has been checked.
        Session.get().token = "bad";
        // Turns the spinner on as a pull would, so the assertFalse below shows that the failure
        // path turns it off.
        srl.setRefreshing(true);
        pull.onRefresh();
        // Waits for any toast, then checks only the prefix, because the error text that follows it
        // is not fixed.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось загрузить ленту: "));
        assertFalse(srl.isRefreshing());
        assertEquals(3, rv.getAdapter().getItemCount());
        Session.get().token = token;

        main.findViewById(R.id.tabAll).performClick();
        // Waiting on both the full page of 20 and the fresh post at the top keeps the check from
        // passing on the previous tab's rows.
        idleUntil(() -> rv.getAdapter().getItemCount() == 20
                && text(row(rv, 0), R.id.tvText).equals("Свежая запись"));

        // a next page still on its way when the tab changes is not added to the other tab
        pagesIn();
        // One count, so the held newsfeed.get response can come through only after the gate is
        // opened below, which is after the tab switch.
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer relay = hold("newsfeed.get", gate);
        // Laying out the row near the end asks for the next all-tab page, which the gate keeps
        // from arriving.
        row(rv, 19);
        main.findViewById(R.id.tabMy).performClick();
        // The own tab now shows its 2 earlier posts plus the fresh one.
        idleUntil(() -> rv.getAdapter().getItemCount() == 3);
        open(gate, "newsfeed.get");
        relay.stop(0);
        // Still 3 after the held page was let through, so that page was not added to the own tab.
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    @Test public void likeFlipsAdoptsServerCountAndRollsBack() throws Exception {
        openFeed();
        // Another user likes the post before this user's first tap, so the server count will be
        // one higher than the row shows.
        as("gleb", "likes.add", "type", "post", "owner_id", "2", "item_id", "2");
        View r = row(rv, 0);
        // A post with no likes shows an empty count rather than 0.
        assertEquals("", text(r, R.id.likeCount));
        r.findViewById(R.id.likeWrap).performClick();
        // Right after the tap the row shows the flipped count it computed itself (0 + 1);
        // likesShown then waits for the server's 2.
        assertEquals("1", text(row(rv, 0), R.id.likeCount));
        likesShown(rv, 0, "2");
        assertEquals(R.drawable.ic_heart_full, heart());

        String token = Session.get().token;
        Session.get().token = "bad";
        row(rv, 0).findViewById(R.id.likeWrap).performClick();
        // The unlike first shows 2 − 1 = 1 at once, then rolls back to 2 when the call fails with
        // the rejected token.
        assertEquals("1", text(row(rv, 0), R.id.likeCount));
        likesShown(rv, 0, "2");
        Session.get().token = token;
        // The server still holds 2 likes including this user's, so the failed unlike changed
        // nothing there.
        JSONObject likes = api("wall.getById", "posts", "2_2").getJSONArray("items").getJSONObject(0).getJSONObject("likes");
        assertEquals(2, likes.getInt("count"));
        assertEquals(1, likes.getInt("user_likes"));

        row(rv, 0).findViewById(R.id.likeWrap).performClick();
        likesShown(rv, 0, "1");
        assertEquals(R.drawable.ic_heart, heart());
    }

    @Test public void commentsRepostReportAndAuthors() throws Exception {
        openFeed();
        // Row 1 is post 2 on the wall of owner 1, and both ids reach CommentsActivity as long
        // extras.
        row(rv, 1).findViewById(R.id.commentWrap).performClick();
        Intent c = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), c.getComponent().getClassName());
        assertEquals(1, c.getLongExtra("owner_id", 0));
        assertEquals(2, c.getLongExtra("post_id", 0));

        // repost of gleb's post with a comment, then one with a blank comment
        row(rv, 3).findViewById(R.id.repostWrap).performClick();
        // The newest item on the signed-in user's wall must then be the repost: its text is the
        // typed comment and its copy_history points at post 1 of owner 4, the post in row 3.
        answer("Смотрите");
        idleUntil(() -> "Запись у тебя на стене".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject mine = api("wall.get", "owner_id", "1").getJSONArray("items").getJSONObject(0);
        assertEquals("Смотрите", mine.getString("text"));
        JSONObject orig = mine.getJSONArray("copy_history").getJSONObject(0);
        assertEquals(4, orig.getLong("owner_id"));
        assertEquals(1, orig.getLong("id"));
        // Cleared so that the next wait needs a new toast and cannot pass on the one already
        // shown.
        ShadowToast.reset();
        row(rv, 3).findViewById(R.id.repostWrap).performClick();
        answer("   ");
        idleUntil(() -> "Запись у тебя на стене".equals(ShadowToast.getTextOfLatestToast()));
        // A comment of only spaces is stored as empty text.
        assertEquals("", api("wall.get", "owner_id", "1").getJSONArray("items").getJSONObject(0).getString("text"));

        // a long press on the header reports the post and opens nothing; a blank reason is not sent
        List<String> calls = new CopyOnWriteArrayList<>();
        // Records each call as method?decoded body; a copy-on-write list is used because the
        // callback may run off the test thread while the test reads it.
        HttpServer relay = relay((method, body) -> {
            calls.add(method + "?" + URLDecoder.decode(body, StandardCharsets.UTF_8));
            return body;
        });
        // One real reason and one blank one; each pass clears the toast so that its wait needs a
        // fresh confirmation.
        for (String reason : new String[] {"Спам", " "}) {
            ShadowToast.reset();
            row(rv, 0).findViewById(R.id.headerWrap).performLongClick();
            answer(reason);
            idleUntil(() -> "Жалоба отправлена".equals(ShadowToast.getTextOfLatestToast()));
        }
        relay.stop(0);
        // Null means the long presses started no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        List<String> reports = calls.stream().filter(call -> call.startsWith("reports.add?")).collect(Collectors.toList());
        assertEquals(2, reports.size());
        assertTrue(reports.get(0), reports.get(0).contains("comment=Спам"));
        // A blank reason is sent without any comment parameter at all.
        assertFalse(reports.get(1), reports.get(1).contains("comment="));

        row(rv, 0).findViewById(R.id.headerWrap).performClick();
        // A tap on the header of a user's post opens that author's profile with user_id 2.
        Intent p = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), p.getComponent().getClassName());
        assertEquals(2, p.getLongExtra("user_id", 0));
        row(rv, 5).findViewById(R.id.headerWrap).performClick();
        // Row 5 is a group's post, so its header opens the group wall with the group id and name.
        Intent g = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupWallActivity.class.getName(), g.getComponent().getClassName());
        assertEquals(2, g.getLongExtra("group_id", 0));
        assertEquals("Новости района", g.getStringExtra("name"));
    }

    /** A photo whose sizes are all empty adds no photo, in a post as in a message. */
    @Test public void emptyPhotoSizesAddNoPhoto() throws Exception {
        // A photo attachment whose only size URLs are empty strings; both parsers must leave it
        // out of photos.
        JSONObject o = new JSONObject("{\"attachments\":[{\"type\":\"photo\",\"photo\":{\"photo_604\":\"\",\"photo_130\":\"\"}}]}");
        assertTrue(Post.parse(o).photos.isEmpty());
        assertTrue(Message.parse(o, 1).photos.isEmpty());
    }
}
