/*
 * Lists the tracks of one playlist. The playlist is named by the owner_id and playlist_id extras
 * that MusicFragment.openPlaylist sets, and the title extra becomes the header. A single audio.get
 * request with album_id loads up to 200 tracks. Tapping a track plays or toggles it through the
 * shared Player, the same way the music tab does, and starts PlayerService.
 */
package org.welrodor.ui.music;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.model.Track;
import org.welrodor.player.Player;
import org.welrodor.player.PlayerService;
import org.welrodor.settings.ThemedActivity;
import org.welrodor.settings.Themes;

public class PlaylistActivity extends ThemedActivity {
    private AudioAdapter adapter;
    private long ownerId, playlistId;

    @Override
    protected void onCreate(Bundle b) {
        Themes.apply(this);
        super.onCreate(b);
        setContentView(R.layout.activity_playlist);
        // Missing extras default to 0 and are sent as-is in the request.
        ownerId = getIntent().getLongExtra("owner_id", 0);
        playlistId = getIntent().getLongExtra("playlist_id", 0);
        String title = getIntent().getStringExtra("title");
        findViewById(R.id.btnBack).setOnClickListener(x -> finish());
        TextView tv = findViewById(R.id.tvTitle);
        // A null or empty title falls back to the default header.
        tv.setText(title != null && !title.isEmpty() ? title : "Плейлист");

        RecyclerView rv = findViewById(R.id.list);
        adapter = new AudioAdapter((queue, position) -> {
            Track picked = queue.get(position);
            if (picked.url == null) {
                Toast.makeText(this, "Аудио недоступно на этом инстансе", Toast.LENGTH_SHORT).show();
                return;
            }
            Player p = Player.get();
            Track cur = p.current();
            // Same identity test as the music tab: matching owner and track id toggles playback
            // instead of restarting.
            boolean same = cur != null && cur.ownerId == picked.ownerId && cur.id == picked.id;
            if (same) { p.toggle(); adapter.notifyDataSetChanged(); }
            else p.play(queue, position);
            ContextCompat.startForegroundService(this,
                    new Intent(this, PlayerService.class));
        });
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        load();
    }

    private void load() {
        Map<String, String> p = new HashMap<>();
        p.put("owner_id", String.valueOf(ownerId));
        p.put("album_id", String.valueOf(playlistId));
        p.put("count", "200");
        OvkApi.call("audio.get", p, new OvkApi.Callback() {
            public void onSuccess(JSONObject r) {
                // The reply can arrive after the activity is closing, in which case it is ignored.
                if (isFinishing() || isDestroyed()) return;
                List<Track> list = new ArrayList<>();
                JSONArray items = r.optJSONArray("items");
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o == null) continue;
                    Track t = Track.parse(o);
                    // Entries that are not objects, or whose title and artist are both empty, are
                    // skipped.
                    if (!t.title.isEmpty() || !t.artist.isEmpty()) list.add(t);
                }
                adapter.set(list);
                if (list.isEmpty()) Toast.makeText(PlaylistActivity.this, "Плейлист пуст", Toast.LENGTH_SHORT).show();
            }
            public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(PlaylistActivity.this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
