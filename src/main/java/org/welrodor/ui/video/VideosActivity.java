/*
 * Lists videos. With an empty search box it loads the signed-in user's own videos through
 * video.get, and otherwise it runs video.search for the typed text, 50 items from offset 0 in both
 * cases. Typing schedules a delayed search on the main-thread handler, while pull-to-refresh and
 * start-up call load directly. load fills in each video's author from the profiles and groups sent
 * with the response, drops empty entries, and shows the result only if the query has not changed
 * in the meantime. Tapping a row opens VideoPlayerActivity with the video's links and title.
 */
package org.welrodor.ui.video;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.api.Session;
import org.welrodor.img.ImageLoader;
import org.welrodor.model.User;
import org.welrodor.model.VideoItem;
import org.welrodor.settings.Themes;
import org.welrodor.util.Fmt;

public class VideosActivity extends AppCompatActivity {

    private VideoAdapter adapter;
    private SwipeRefreshLayout refresh;
    private EditText etSearch;
    /**
     * The query for the next load, where empty means the user's own videos. Only the delayed
     * search runnable writes it.
     */
    private String currentQuery = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the last scheduled search so that the next keystroke can cancel it before it runs.
     */
    private Runnable pendingSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Themes.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        RecyclerView rv = findViewById(R.id.list);
        adapter = new VideoAdapter();
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        refresh = findViewById(R.id.refresh);
        // Pull-to-refresh reloads the current query. The spinner is turned off in both the success
        // and the failure callback.
        refresh.setOnRefreshListener(this::load);

        etSearch = findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // search only once typing has paused for 500 ms
                if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
                // The text is trimmed, so "  cats " searches for "cats", and text made only of
                // spaces goes back to the own-videos list.
                pendingSearch = () -> { currentQuery = s.toString().trim(); load(); };
                handler.postDelayed(pendingSearch, 500);
            }
        });

        // The first load turns the spinner on here, because load itself never does.
        refresh.setRefreshing(true);
        load();
    }

    private void load() {
        // The query is copied so that the callback can later check whether currentQuery has moved
        // on.
        String q = currentQuery;
        Map<String, String> p = new HashMap<>();
        p.put("count", "50");
        p.put("extended", "1");
        p.put("fields", "photo_100");
        if (q.isEmpty()) {
            p.put("owner_id", String.valueOf(Session.get().userId));
            p.put("offset", "0");
        } else {
            p.put("q", q);
            p.put("offset", "0");
        }
        OvkApi.call(q.isEmpty() ? "video.get" : "video.search", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject resp) {
                // Once the activity is finishing or destroyed, the response is ignored and no
                // views are touched.
                if (isFinishing() || isDestroyed()) return;
                refresh.setRefreshing(false);
                List<VideoItem> videos = new ArrayList<>();
                Map<Long, String[]> users = new HashMap<>();
                JSONArray profiles = resp.optJSONArray("profiles");
                if (profiles != null) for (int i = 0; i < profiles.length(); i++) {
                    JSONObject pr = profiles.optJSONObject(i); if (pr == null) continue;
                    // Maps each user id to its trimmed full name and its photo, so a profile with
                    // no last name gets no trailing space.
                    users.put(pr.optLong("id"), new String[]{(pr.optString("first_name") + " " + pr.optString("last_name")).trim(), User.pickPhoto(pr)});
                }
                Map<Long, String> groups = new HashMap<>();
                JSONArray gs = resp.optJSONArray("groups");
                if (gs != null) for (int i = 0; i < gs.length(); i++) {
                    JSONObject g = gs.optJSONObject(i); if (g == null) continue;
                    // Groups are stored under their negated id because community-owned videos
                    // carry a negative ownerId, so group 42 is found as -42.
                    groups.put(-g.optLong("id"), g.optString("name", ""));
                }
                JSONArray items = resp.optJSONArray("items");
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i); if (o == null) continue;
                    VideoItem v = VideoItem.parse(o);
                    long aid = v.ownerId;
                    // Video owners that are users get both a name and an avatar, while group
                    // owners get only a name. Owners with no match keep whatever VideoItem.parse
                    // set.
                    if (aid > 0 && users.containsKey(aid)) { v.authorName = users.get(aid)[0]; v.authorAvatar = users.get(aid)[1]; }
                    else if (aid < 0 && groups.containsKey(aid)) v.authorName = groups.get(aid);
                    // A video is kept if it has at least one of a title, a url or a player page.
                    if (!v.title.isEmpty() || v.url != null || v.player != null) videos.add(v);
                }
                // Stale responses are dropped. If "ca" is typed and then "cat", a "ca" reply that
                // arrives after currentQuery has become "cat" is discarded, although its spinner
                // is still turned off.
                if (q.equals(currentQuery)) adapter.set(videos);
            }
            @Override public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                refresh.setRefreshing(false);
                // A failure leaves the current list as it is and only shows the message.
                Toast.makeText(VideosActivity.this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    static class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VH> {
        private final List<VideoItem> items = new ArrayList<>();
        /**
         * Replaces the whole list and redraws every row.
         */
        void set(List<VideoItem> list) { items.clear(); items.addAll(list); notifyDataSetChanged(); }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            VideoItem v = items.get(pos);
            ImageLoader.load(v.thumb, h.thumb, R.drawable.ic_video);
            h.title.setText(v.title.isEmpty() ? "Без названия" : v.title);
            h.author.setText(v.authorName.isEmpty() ? "Видео" : v.authorName);
            // The duration is left blank when it is 0 or negative.
            h.duration.setText(v.duration > 0 ? Fmt.dur(v.duration) : "");
            // The listener captures the video bound at this moment, and each rebind sets a new
            // listener for the new item.
            h.itemView.setOnClickListener(view -> {
                Intent i = new Intent(h.itemView.getContext(), VideoPlayerActivity.class);
                // The url is sent only when playableDirect() is true. Otherwise it is null, and
                // the player screen falls back to opening the player page.
                i.putExtra("url", v.playableDirect() ? v.url : null);
                i.putExtra("player", v.player);
                i.putExtra("title", v.title);
                h.itemView.getContext().startActivity(i);
            });
        }

        @Override public int getItemCount() { return items.size(); }

        static class VH extends RecyclerView.ViewHolder {
            final ImageView thumb; final TextView title, author, duration;
            VH(@NonNull View v) {
                super(v);
                thumb = v.findViewById(R.id.thumb);
                title = v.findViewById(R.id.tvTitle);
                author = v.findViewById(R.id.tvAuthor);
                duration = v.findViewById(R.id.tvDuration);
            }
        }
    }
}
