/*
 * Shows a wall post followed by its comments, and lets the user like the post and add a comment.
 * onCreate reads owner_id and post_id and starts two independent requests. loadPost (wall.getById)
 * places the post as the adapter's first row with togglePostLike as its like handler. load
 * (wall.getComments) builds CommentRow objects, resolving author names and avatars from the
 * returned profiles and groups. send posts a comment and reloads the whole list on success. The
 * adapter keeps the post and the rows separately, so the two replies may arrive in either order.
 */
package org.welrodor.ui.msg;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.model.Post;
import org.welrodor.model.User;
import org.welrodor.settings.ThemedActivity;
import org.welrodor.settings.Themes;
import org.welrodor.util.Posts;

/** Комментарии к посту: сам пост, затем имя автора + текст комментариев. */
public class CommentsActivity extends ThemedActivity {

    /**
     * Both come from intent extras and default to 0 when absent.
     */
    private long ownerId, postId;
    private CommentsAdapter adapter;
    private EditText etInput;

    @Override
    protected void onCreate(@Nullable Bundle b) {
        Themes.apply(this);
        super.onCreate(b);
        setContentView(R.layout.activity_comments);

        ownerId = getIntent().getLongExtra("owner_id", 0);
        postId = getIntent().getLongExtra("post_id", 0);
        String author = getIntent().getStringExtra("author");

        TextView tvTitle = findViewById(R.id.tvTitle);
        // The header shows the post author when given, otherwise "Комментарии".
        tvTitle.setText(author != null && !author.isEmpty() ? author : "Комментарии");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        RecyclerView rv = findViewById(R.id.list);
        adapter = new CommentsAdapter();
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        // The two requests run in parallel; neither depends on the other.
        loadPost();
        load();

        etInput = findViewById(R.id.etInput);
        ImageButton btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(v -> send());
    }

    /** Загружает пост и показывает в адаптере, чтобы лайк/картинки/текст
     *  отображались прямо в ленте комментариев. */
    private void loadPost() {
        Map<String, String> p = new HashMap<>();
        // Post key in owner_post form. Example: owner -5 and post 12 give "-5_12".
        p.put("posts", ownerId + "_" + postId);
        p.put("extended", "1");
        p.put("fields", "photo_100");
        OvkApi.call("wall.getById", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject resp) {
                if (isFinishing() || isDestroyed()) return;
                List<Post> posts = Posts.parse(resp);
                // With an empty result, as with a failure, only the comments are shown.
                if (posts.isEmpty()) return;
                adapter.setPost(posts.get(0), CommentsActivity.this::togglePostLike);
            }
            @Override public void onFailure(Exception ignored) { /* пост не подгрузился — показываем только комментарии */ }
        });
    }

    /**
     * Optimistic toggle: flips the flag, adjusts the count, redraws the post row, then calls
     * likes.delete or likes.add according to the state before the tap. Example: 10 likes, not
     * liked; a tap shows 11 liked, and a failed request restores 10 not liked.
     */
    private void togglePostLike() {
        Post post = adapter.getPost();
        if (post == null) return;
        boolean wasLiked = post.likedByMe;
        // Моментальная обратная связь до ответа сервера.
        post.likedByMe = !wasLiked;
        post.likes += wasLiked ? -1 : 1;
        adapter.refreshPost();

        Map<String, String> p = new HashMap<>();
        p.put("type", "post");
        p.put("owner_id", String.valueOf(post.ownerId));
        p.put("item_id", String.valueOf(post.id));
        OvkApi.call(wasLiked ? "likes.delete" : "likes.add", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject resp) {
                // A missing "likes" key yields -1, which keeps the optimistic count. Otherwise the
                // server's number replaces it.
                int count = resp.optInt("likes", -1);
                if (count >= 0) { post.likes = count; adapter.refreshPost(); }
            }
            @Override public void onFailure(Exception e) {
                // Откатываем оптимистичное изменение.
                post.likedByMe = wasLiked;
                post.likes += wasLiked ? 1 : -1;
                adapter.refreshPost();
            }
        });
    }

    /**
     * Fetches the first 100 comments from offset 0. extended=1 makes the reply carry the profiles
     * and groups used to name the authors.
     */
    private void load() {
        Map<String, String> p = new HashMap<>();
        p.put("owner_id", String.valueOf(ownerId));
        p.put("post_id", String.valueOf(postId));
        p.put("count", "100");
        p.put("offset", "0");
        p.put("extended", "1");
        p.put("fields", "photo_100");

        OvkApi.call("wall.getComments", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject resp) {
                if (isFinishing() || isDestroyed()) return;
                // Authors are keyed by id. Groups are stored under negated ids to match the
                // negative from_id of community comments. Example: group 42 is stored as -42, so a
                // comment with from_id -42 gets that group's name.
                Map<Long, User> users = new HashMap<>();
                JSONArray profiles = resp.optJSONArray("profiles");
                if (profiles != null) for (int i = 0; i < profiles.length(); i++) {
                    JSONObject u = profiles.optJSONObject(i);
                    if (u == null) continue;
                    User user = User.parse(u);
                    users.put(user.id, user);
                }
                JSONArray groups = resp.optJSONArray("groups");
                if (groups != null) for (int i = 0; i < groups.length(); i++) {
                    JSONObject g = groups.optJSONObject(i);
                    if (g == null) continue;
                    User user = new User();
                    user.id = -g.optLong("id");
                    user.firstName = g.optString("name", "");
                    user.avatar = User.pickPhoto(g);
                    users.put(user.id, user);
                }
                JSONArray items = resp.optJSONArray("items");
                List<CommentRow> rows = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject c = items.optJSONObject(i);
                        if (c == null) continue;
                        CommentRow row = new CommentRow();
                        row.id = c.optLong("id");
                        row.fromId = c.optLong("from_id");
                        row.date = c.optLong("date");
                        row.text = c.optString("text", "");
                        User u = users.get(row.fromId);
                        if (u != null) {
                            row.name = u.name();
                            row.avatar = u.avatar;
                        } else {
                            // Unresolved authors: a positive id shows as, for example, "id123",
                            // and zero or negative shows "сообщество".
                            row.name = row.fromId > 0 ? "id" + row.fromId : "сообщество";
                        }
                        rows.add(row);
                    }
                    // показываем от старых к новым
                    if (rows.size() > 1 && rows.get(0).date > rows.get(rows.size() - 1).date) {
                        Collections.reverse(rows);
                    }
                }
                // Replaces all rows; the post row, if any, is kept by the adapter.
                adapter.set(rows);
            }
            @Override public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(CommentsActivity.this,
                        "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The trimmed text is ignored if empty. The input is cleared at once and refilled on failure,
     * so the typed text is not lost.
     */
    private void send() {
        String text = etInput.getText().toString().trim();
        if (text.isEmpty()) return;
        etInput.setText("");

        Map<String, String> p = new HashMap<>();
        p.put("owner_id", String.valueOf(ownerId));
        p.put("post_id", String.valueOf(postId));
        p.put("message", text);

        OvkApi.call("wall.createComment", p, new OvkApi.Callback() {
            // The list is reloaded instead of appending the new comment. The reload's own callback
            // checks whether the activity is finishing.
            @Override public void onSuccess(JSONObject resp) { load(); }
            @Override public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                etInput.setText(text);
                Toast.makeText(CommentsActivity.this,
                        "Не отправилось: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Строка комментария для адаптера. */
    public static class CommentRow {
        /**
         * date is in Unix seconds, since the adapter multiplies it by 1000. avatar stays null when
         * the author was not found.
         */
        public long id, fromId, date;
        public String name = "", text = "", avatar;
    }
}
