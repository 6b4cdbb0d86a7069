/*
 * Shows one community's wall as a paged post list and handles the like, comment, repost and report
 * actions that PostAdapter sends back to it. onCreate reads the group id and title from the
 * launching intent, wires up the list and a scroll listener, and requests the first page. The
 * scroll listener requests more pages as the user nears the end. The loading, endReached and
 * offset fields are shared between that listener and the wall.get callbacks, so no second page is
 * requested while one is pending and each append starts where the last one ended.
 */
package org.welrodor.ui.groups;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.api.Session;
import org.welrodor.model.Post;
import org.welrodor.settings.ThemedActivity;
import org.welrodor.settings.Themes;
import org.welrodor.ui.feed.PostAdapter;
import org.welrodor.ui.msg.CommentsActivity;
import org.welrodor.util.Posts;

/**
 * Serves as all four PostAdapter listeners, which is why the adapter is built with this activity
 * passed in every slot.
 */
public class GroupWallActivity extends ThemedActivity implements PostAdapter.LikeListener,
        PostAdapter.CommentListener, PostAdapter.RepostListener, PostAdapter.ReportListener {

    /**
     * Community id from the "group_id" extra; it is 0 when the extra is missing.
     */
    private long groupId;
    private PostAdapter adapter;
    private LinearLayoutManager lm;
    /**
     * loading is set by loadWall and cleared in both callbacks; endReached turns true on an empty
     * first page or an empty appended page, and then the scroll listener stops asking for more.
     */
    private boolean loading, endReached;
    /**
     * Number of posts received so far, used as the offset of the next appended page.
     */
    private int offset = 0;

    @Override protected void onCreate(Bundle b) {
        Themes.apply(this);
        super.onCreate(b);
        setContentView(R.layout.activity_group_wall);
        groupId = getIntent().getLongExtra("group_id", 0);
        String name = getIntent().getStringExtra("name");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tvTitle)).setText(name != null && !name.isEmpty() ? name : "Группа");
        // Builds the community page address from the session's server base, so group 42 gives
        // server + "/club42". Any failure to start a viewer is swallowed, for example when no app
        // handles the intent.
        findViewById(R.id.btnBrowser).setOnClickListener(v -> {
            String url = Session.get().server + "/club" + groupId;
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
        });
        RecyclerView rv = findViewById(R.id.list);
        lm = new LinearLayoutManager(this);
        adapter = new PostAdapter(this, this, this, this);
        rv.setLayoutManager(lm); rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView r, int dx, int dy) {
                if (loading || endReached) return;
                // Triggers an append once the last visible row is within three of the end. With 20
                // items loaded, reaching position 17 loads the next page. The total > 0 check
                // keeps this from firing on an empty list.
                int last = lm.findLastVisibleItemPosition(), total = adapter.getItemCount();
                if (total > 0 && last >= total - 3) loadWall(true);
            }
        });
        // The first load starts at offset 0 and replaces the adapter contents.
        loadWall(false);
    }

    /**
     * With append true it asks for 20 posts at the current offset and adds them to the list. With
     * append false it reloads from 0 and replaces the list.
     */
    private void loadWall(boolean append) {
        loading = true;
        Map<String, String> p = new HashMap<>();
        // для сообщества owner_id = -groupId (на OVK сообществу соответствует отрицательный owner_id)
        p.put("owner_id", String.valueOf(-groupId));
        p.put("count", "20"); p.put("offset", String.valueOf(append ? offset : 0));
        p.put("extended", "1"); p.put("fields", "photo_100");
        OvkApi.call("wall.get", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                // The flag is cleared before the finishing check, so it is reset even when the
                // result is then dropped.
                loading = false;
                // Results that arrive after the activity is finishing or destroyed are ignored, so
                // no adapter or toast work is done on a dead screen.
                if (isFinishing() || isDestroyed()) return;
                List<Post> posts = Posts.parse(r);
                if (append) {
                    // Offset grows by the number of posts actually parsed, not by 20. After pages
                    // of 20 and 7 posts the next request uses offset 27.
                    offset += posts.size();
                    if (posts.isEmpty()) endReached = true;
                    adapter.addPosts(posts);
                } else {
                    // A reload resets offset to the size of the first page, and endReached is true
                    // only if that page came back empty.
                    offset = posts.size(); endReached = posts.isEmpty();
                    adapter.setPosts(posts);
                    if (posts.isEmpty()) Toast.makeText(GroupWallActivity.this, "В группе пока нет записей", Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Exception e) {
                loading = false;
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(GroupWallActivity.this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Flips likedByMe and moves the count by one before the request, then calls likes.delete if
     * the post was liked and likes.add otherwise. On success a non-negative "likes" value in the
     * reply overwrites the local count. On failure both changes are reverted. For example, 5 likes
     * not yet liked shows 6 right away, then 7 if the reply says 7, or 5 again if the call fails.
     */
    @Override public void onLike(Post post) {
        boolean was = post.likedByMe;
        post.likedByMe = !was; post.likes += was ? -1 : 1; adapter.refreshPost(post);
        Map<String, String> p = new HashMap<>();
        p.put("type", "post"); p.put("owner_id", String.valueOf(post.ownerId)); p.put("item_id", String.valueOf(post.id));
        OvkApi.call(was ? "likes.delete" : "likes.add", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                // The default of -1 means a reply without "likes" keeps the count set before the
                // request.
                int l = r.optInt("likes", -1);
                if (l >= 0) { post.likes = l; adapter.refreshPost(post); }
            }
            @Override public void onFailure(Exception e) { post.likedByMe = was; post.likes += was ? 1 : -1; adapter.refreshPost(post); }
        });
    }

    /**
     * Opens the comment screen for this post, passing the owner id, post id and author name as
     * extras.
     */
    @Override public void onComments(Post post) {
        Intent i = new Intent(this, CommentsActivity.class);
        i.putExtra("owner_id", post.ownerId); i.putExtra("post_id", post.id); i.putExtra("author", post.authorName);
        startActivity(i);
    }

    /**
     * Asks for an optional comment in a dialog, then the positive button calls wall.repost and
     * reports the result in a toast.
     */
    @Override public void onRepost(Post post) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Репостнуть к себе?");
        final EditText input = new EditText(this); input.setHint("Комментарий (необязательно)");
        FrameLayout wrap = new FrameLayout(this);
        // Converts 16dp to pixels. At density 2.0 the sides get 32px and the top gets 16px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad / 2, pad, 0); wrap.addView(input); b.setView(wrap);
        b.setPositiveButton("Репост", (d, w) -> {
            Map<String, String> p = new HashMap<>();
            // The post is referenced as "wall" plus owner and id, so owner -5 and post 10 give
            // "wall-5_10".
            p.put("object", "wall" + post.ownerId + "_" + post.id);
            String msg = input.getText().toString().trim();
            // Blank or whitespace-only input sends no message parameter at all.
            if (!msg.isEmpty()) p.put("message", msg);
            OvkApi.call("wall.repost", p, new OvkApi.Callback() {
                @Override public void onSuccess(JSONObject r) { Toast.makeText(GroupWallActivity.this, "Запись у тебя на стене", Toast.LENGTH_SHORT).show(); }
                @Override public void onFailure(Exception e) { Toast.makeText(GroupWallActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
            });
        });
        b.setNegativeButton("Отмена", null);
        b.show();
    }

    /**
     * Uses the same dialog layout as the repost dialog. It sends reports.add with type "post", the
     * owner and item ids, and the trimmed reason only when it is non-empty.
     */
    @Override public void onReport(Post post) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Пожаловаться на запись");
        final EditText input = new EditText(this); input.setHint("Причина");
        FrameLayout wrap = new FrameLayout(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad / 2, pad, 0); wrap.addView(input); b.setView(wrap);
        b.setPositiveButton("Отправить", (d, w) -> {
            Map<String, String> p = new HashMap<>();
            p.put("type", "post"); p.put("owner_id", String.valueOf(post.ownerId)); p.put("item_id", String.valueOf(post.id));
            String c = input.getText().toString().trim();
            if (!c.isEmpty()) p.put("comment", c);
            OvkApi.call("reports.add", p, new OvkApi.Callback() {
                @Override public void onSuccess(JSONObject r) { Toast.makeText(GroupWallActivity.this, "Жалоба отправлена", Toast.LENGTH_SHORT).show(); }
                @Override public void onFailure(Exception e) { Toast.makeText(GroupWallActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
            });
        });
        b.setNegativeButton("Отмена", null); b.show();
    }
}
