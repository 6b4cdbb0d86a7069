/*
 * Shows one user's profile: the id comes from the "user_id" extra, users.get fills a header view,
 * and wall.get pages that user's wall into a PostAdapter that carries the header above the posts.
 * The header is inflated once and kept in a field, so bindHeader can fill it whenever the user
 * data arrives, apart from the wall. Paging state (offset, loading, endReached) is shared between
 * the scroll listener and loadWall's callbacks. Post actions come back through the listener
 * methods: likes change on screen first and are rolled back on failure, comments and authors open
 * other screens, and reposts and reports go through one text dialog that builds the request.
 */
package org.welrodor.ui.profile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.img.ImageLoader;
import org.welrodor.model.Post;
import org.welrodor.model.User;
import org.welrodor.settings.ThemedActivity;
import org.welrodor.settings.Themes;
import org.welrodor.ui.feed.PostAdapter;
import org.welrodor.ui.gifts.GiftActivity;
import org.welrodor.ui.groups.GroupWallActivity;
import org.welrodor.ui.msg.ChatActivity;
import org.welrodor.ui.msg.CommentsActivity;
import org.welrodor.util.Fmt;
import org.welrodor.util.Posts;

/** Профиль пользователя ("user_id"): шапка с данными users.get и его стена (wall.get). */
public class ProfileActivity extends ThemedActivity implements PostAdapter.LikeListener,
        PostAdapter.CommentListener, PostAdapter.RepostListener, PostAdapter.ReportListener,
        PostAdapter.AuthorListener {

    /**
     * Id of the profile owner; 0 when the intent carries no "user_id".
     */
    private long userId;
    /**
     * Null until users.get succeeds; the header buttons check for null and then send an empty
     * name.
     */
    private User user;
    private View header;
    private PostAdapter adapter;
    private LinearLayoutManager lm;
    /**
     * loading blocks a second wall request while one is in flight; endReached is set once a page
     * comes back empty and stops further scroll loads.
     */
    private boolean loading, endReached;
    /**
     * Number of posts already shown, used as the offset of the next page; a fresh load resets it.
     */
    private int offset = 0;

    @Override protected void onCreate(Bundle b) {
        Themes.apply(this);
        super.onCreate(b);
        setContentView(R.layout.activity_profile);
        userId = getIntent().getLongExtra("user_id", 0);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        RecyclerView rv = findViewById(R.id.list);
        lm = new LinearLayoutManager(this);
        rv.setLayoutManager(lm); // до inflate шапки: RecyclerView даёт ей LayoutParams через менеджер
        // attachToRoot is false, so the view gets layout params for rv but is not added to it; it
        // reaches the list through adapter.setHeader.
        header = LayoutInflater.from(this).inflate(R.layout.view_profile_header, rv, false);
        // Opens the chat with this user as peer; before users.get answers, the title is empty and
        // the avatar null.
        header.findViewById(R.id.btnPrimary).setOnClickListener(v -> {
            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra("peer_id", userId);
            i.putExtra("title", user != null ? user.name() : "");
            i.putExtra("avatar", user != null ? user.avatar : null);
            startActivity(i);
        });
        header.findViewById(R.id.btnGift).setOnClickListener(v -> {
            Intent i = new Intent(this, GiftActivity.class);
            i.putExtra("user_id", userId);
            i.putExtra("name", user != null ? user.name() : "");
            startActivity(i);
        });
        // The activity is passed for every constructor argument; it implements all five
        // PostAdapter listener interfaces.
        adapter = new PostAdapter(this, this, this, this, this);
        adapter.setHeader(header);
        rv.setAdapter(adapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView r, int dx, int dy) {
                if (loading || endReached) return;
                // Loads the next page once the last visible position is within three of the end:
                // with 21 items, reaching position 18 starts it.
                if (lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) loadWall(true);
            }
        });
        // The two requests run independently, so the header and the wall fill in whichever order
        // the answers come.
        loadUser();
        loadWall(false);
    }

    private void loadUser() {
        Map<String, String> p = new HashMap<>();
        p.put("user_ids", String.valueOf(userId));
        p.put("fields", "photo_100,photo_200,status,screen_name,online,sex,relation,reg_date,nickname,"
                + "politics,email,telegram,interests,music,movies,tv,books,quotes,games,about,"
                + "city,hometown,bdate,counters");
        OvkApi.call("users.get", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                // An answer can arrive after the activity has closed; binding views or showing a
                // toast is then skipped.
                if (isFinishing() || isDestroyed()) return;
                JSONArray items = r.optJSONArray("items");
                // Only the first element of "items" is used; a missing array or an empty list
                // counts as not found and leaves the header unbound.
                JSONObject o = items != null ? items.optJSONObject(0) : null;
                if (o == null) { Toast.makeText(ProfileActivity.this, "Пользователь не найден", Toast.LENGTH_LONG).show(); return; }
                user = User.parse(o);
                bindHeader(user);
            }
            @Override public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(ProfileActivity.this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fills the header from u; it can run more than once, because the detail rows are cleared
     * before they are rebuilt.
     */
    private void bindHeader(User u) {
        ImageLoader.load(u.avatar, header.findViewById(R.id.avatar), R.drawable.ic_profile_muted);
        ((TextView) header.findViewById(R.id.tvName)).setText(u.name());
        TextView status = header.findViewById(R.id.tvStatus);
        status.setText(u.status);
        // An empty or null status hides the line instead of leaving a blank gap.
        status.setVisibility(empty(u.status) ? View.GONE : View.VISIBLE);
        ((TextView) header.findViewById(R.id.tvSub)).setText(u.online ? "в сети" : "не в сети");
        ((TextView) header.findViewById(R.id.tvCount)).setText(
                u.friends + " " + Fmt.plural(u.friends, "друг", "друга", "друзей") + " · "
                + u.followers + " " + Fmt.plural(u.followers, "подписчик", "подписчика", "подписчиков") + " · "
                + u.photos + " фото · " + u.videos + " видео");

        LinearLayout rows = header.findViewById(R.id.detailRows);
        // Clearing first keeps a second bind from duplicating rows.
        rows.removeAllViews();
        // Label and value pairs in display order; User.relationLabel turns the relation number
        // into text.
        String[][] details = {
                {"Адрес", u.screenName}, {"Город", u.city}, {"Родной город", u.hometown},
                {"День рождения", u.bdate}, {"Семейное положение", User.relationLabel(u.relation)},
                {"Интересы", u.interests}, {"Музыка", u.music}, {"Фильмы", u.movies},
                {"Передачи", u.tv}, {"Книги", u.books}, {"Цитаты", u.quotes}, {"Игры", u.games},
                {"О себе", u.about}, {"Взгляды", u.politics}};
        // Only non-empty values get a row, so a profile with no details leaves the block empty.
        for (String[] d : details) if (!empty(d[1])) rows.addView(detailRow(d[0], d[1]));

        StringBuilder social = new StringBuilder();
        if (!empty(u.email)) social.append("E-mail: ").append(u.email);
        // The newline is added only when e-mail text came before it, so one contact gives one line
        // and both give two.
        if (!empty(u.telegram)) social.append(social.length() > 0 ? "\n" : "").append("Telegram: ").append(u.telegram);
        TextView tvSocial = header.findViewById(R.id.tvSocial);
        tvSocial.setText(social);
        // With neither contact the block is hidden.
        tvSocial.setVisibility(social.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds one row in code: a muted label 130 dp wide and a value that takes the rest of the
     * width.
     */
    private View detailRow(String label, String value) {
        LinearLayout row = new LinearLayout(this);
        int pad = Fmt.dp(this, 4);
        row.setPadding(0, pad, 0, pad);
        TextView l = new TextView(this);
        l.setText(label);
        l.setTextColor(getColor(R.color.text_muted));
        row.addView(l, new LinearLayout.LayoutParams(Fmt.dp(this, 130), LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextColor(getColor(R.color.text_primary));
        // Width 0 with weight 1 lets the value fill what the label leaves and wrap inside that
        // space.
        row.addView(v, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }

    /**
     * Treats null and "" alike; text made only of spaces counts as present.
     */
    private static boolean empty(String s) { return s == null || s.isEmpty(); }

    /**
     * Fetches 20 wall posts with author photo fields; append=false starts at offset 0 and replaces
     * the list, append=true continues at offset and adds to it.
     */
    private void loadWall(boolean append) {
        // Set before the request so the scroll listener starts no other request until a callback
        // clears the flag.
        loading = true;
        Map<String, String> p = new HashMap<>();
        p.put("owner_id", String.valueOf(userId));
        p.put("count", "20"); p.put("offset", String.valueOf(append ? offset : 0));
        p.put("extended", "1"); p.put("fields", "photo_100,photo_200");
        OvkApi.call("wall.get", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                // Both callbacks clear the flag before the finishing check, so it is reset even
                // when the activity has closed.
                loading = false;
                if (isFinishing() || isDestroyed()) return;
                List<Post> posts = Posts.parse(r);
                // An empty page marks the end, and later scrolls request nothing more.
                if (posts.isEmpty()) endReached = true;
                // Example: a first load of 20 sets offset to 20, the next page of 20 asks for
                // offset 20 and makes it 40, and a last page of 7 makes it 47.
                if (append) { offset += posts.size(); adapter.addPosts(posts); }
                else { offset = posts.size(); adapter.setPosts(posts); }
            }
            @Override public void onFailure(Exception e) {
                loading = false;
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(ProfileActivity.this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override public void onLike(Post post) {
        // Оптимистично: сразу меняем, при ошибке откатываем.
        boolean was = post.likedByMe;
        // Example: 4 likes and not liked; the post shows as liked with 5 at once, and the request
        // is likes.add.
        post.likedByMe = !was; post.likes += was ? -1 : 1; adapter.refreshPost(post);
        Map<String, String> p = new HashMap<>();
        p.put("type", "post"); p.put("owner_id", String.valueOf(post.ownerId)); p.put("item_id", String.valueOf(post.id));
        OvkApi.call(was ? "likes.delete" : "likes.add", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                int l = r.optInt("likes", -1);
                // A non-negative "likes" in the answer replaces the local count; without it the
                // value set on click stays.
                if (l >= 0) { post.likes = l; adapter.refreshPost(post); }
            }
            // Restores the flag and undoes the one-step change, so 5 goes back to 4.
            @Override public void onFailure(Exception e) { post.likedByMe = was; post.likes += was ? 1 : -1; adapter.refreshPost(post); }
        });
    }

    @Override public void onComments(Post post) {
        Intent i = new Intent(this, CommentsActivity.class);
        // Passes the post's owner, its id and the author name as extras.
        i.putExtra("owner_id", post.ownerId); i.putExtra("post_id", post.id); i.putExtra("author", post.authorName);
        startActivity(i);
    }

    @Override public void onAuthor(Post post) {
        // A positive id is a user and opens a new ProfileActivity; a negative id is a group whose
        // wall gets the negated id, so -7 opens group 7; 0 opens nothing.
        long aid = post.authorId();
        if (aid > 0) {
            startActivity(new Intent(this, ProfileActivity.class).putExtra("user_id", aid));
        } else if (aid < 0) {
            Intent i = new Intent(this, GroupWallActivity.class);
            i.putExtra("group_id", -aid); i.putExtra("name", post.authorName);
            startActivity(i);
        }
    }

    @Override public void onRepost(Post post) {
        // The object string joins owner and post id, so post 2 on owner 1's wall becomes
        // "wall1_2"; the optional comment is sent as "message".
        askText("Репостнуть к себе?", "Комментарий (необязательно)", "Репост", "message", "Запись у тебя на стене",
                "wall.repost", "object", "wall" + post.ownerId + "_" + post.id);
    }

    @Override public void onReport(Post post) {
        // type, owner_id and item_id go in as fixed pairs; the typed reason, if any, is sent as
        // "comment".
        askText("Пожаловаться на запись", "Причина", "Отправить", "comment", "Жалоба отправлена",
                "reports.add", "type", "post", "owner_id", String.valueOf(post.ownerId),
                "item_id", String.valueOf(post.id));
    }

    /** Диалог с необязательным текстом: пустой текст в запрос не попадает. */
    private void askText(String title, String hint, String ok, String textKey, String done,
                         String method, String... kv) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title);
        // The input sits in a padded FrameLayout, 16 dp at the sides and 8 dp on top, so it keeps
        // clear of the dialog edges.
        final EditText input = new EditText(this); input.setHint(hint);
        FrameLayout wrap = new FrameLayout(this);
        int pad = Fmt.dp(this, 16);
        wrap.setPadding(pad, pad / 2, pad, 0); wrap.addView(input); b.setView(wrap);
        b.setPositiveButton(ok, (d, w) -> {
            Map<String, String> p = new HashMap<>();
            // kv is read as key and value pairs; the i + 1 bound drops an odd last key that has no
            // value.
            for (int i = 0; i + 1 < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
            String t = input.getText().toString().trim();
            // The text is trimmed first, so input made only of spaces is left out just like empty
            // input.
            if (!t.isEmpty()) p.put(textKey, t);
            OvkApi.call(method, p, new OvkApi.Callback() {
                // A toast is the only report of the outcome; nothing on screen is refreshed.
                @Override public void onSuccess(JSONObject r) { Toast.makeText(ProfileActivity.this, done, Toast.LENGTH_SHORT).show(); }
                @Override public void onFailure(Exception e) { Toast.makeText(ProfileActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
            });
        });
        // Cancel closes the dialog without sending a request.
        b.setNegativeButton("Отмена", null);
        b.show();
    }
}
