/*
 * Shows the signed-in user's tracks, search results or playlists in one list by swapping between
 * two adapters. Each edit in the search box schedules a search for 500 ms later. When it fires,
 * the scheduled runnable sets currentQuery and calls load, which sends audio.get for an empty
 * query, audio.search otherwise, or audio.getAlbums in playlist mode. Tapping a track hands it to
 * the shared Player and starts PlayerService; tapping a playlist opens PlaylistActivity with its
 * owner, id and title. A Player listener, added in onViewCreated and removed in onDestroyView,
 * refreshes the track rows when the current track or play state changes.
 */
package org.welrodor.ui.music;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.api.Session;
import org.welrodor.model.Track;
import org.welrodor.player.Player;
import org.welrodor.player.PlayerService;
import org.welrodor.settings.Settings;
import org.welrodor.ui.view.ParticlesView;

public class MusicFragment extends Fragment {
    private AudioAdapter adapter;
    private PlaylistAdapter playlistAdapter;
    private EditText etSearch;
    private TextView tvCount, tabTracks, tabPlaylists;
    /**
     * False shows tracks with the search box and count, true shows playlists; only setMode changes
     * it, and load branches on it.
     */
    private boolean playlistsMode = false;

    /**
     * Bound to the main looper, so debounced searches run load on the UI thread where the views
     * live.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the last scheduled search so the next edit can cancel it before posting a new one.
     */
    private Runnable pendingSearch;
    /**
     * Trimmed text of the last search that fired; load snapshots it, and each track response
     * compares its own snapshot against it.
     */
    private String currentQuery = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        return inflater.inflate(R.layout.fragment_music, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle s) {
        ((ParticlesView) v.findViewById(R.id.fxBackground))
                .setLight(Settings.get(requireContext()).isLight())
                .setEffect(Settings.get(requireContext()).effect);
        RecyclerView rv = v.findViewById(R.id.list);
        etSearch = v.findViewById(R.id.etSearch);
        tvCount = v.findViewById(R.id.tvCount);
        tabTracks = v.findViewById(R.id.tabTracks);
        tabPlaylists = v.findViewById(R.id.tabPlaylists);

        // Both adapters are built once and kept; setMode only swaps which one the list is attached
        // to.
        adapter = new AudioAdapter(this::onTrackClick);
        playlistAdapter = new PlaylistAdapter(this::openPlaylist);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter);

        tabTracks.setOnClickListener(x -> setMode(false));
        tabPlaylists.setOnClickListener(x -> setMode(true));

        // search: type-to-filter with debounce
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Cancelling first means only the last edit in a burst fires: typing "abc" quickly
                // posts three runnables, but only the one for "abc" runs 500 ms after the final
                // key.
                if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
                pendingSearch = () -> {
                    // currentQuery is set only when the search actually fires, so load() and its
                    // stale-response check both see the latest text.
                    currentQuery = s.toString().trim();
                    load();
                };
                handler.postDelayed(pendingSearch, 500);
            }
        });

        // Paired with the removal in onDestroyView, so a recreated view does not stack listeners
        // on the shared player.
        Player.get().addListener(playerListener);
        load();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        Player.get().removeListener(playerListener);
    }

    private final Player.Listener playerListener = new Player.Listener() {
        // isAdded guards against callbacks that arrive after the fragment has been detached.
        @Override public void onTrackChanged(Track t) { if (isAdded()) adapter.notifyDataSetChanged(); }
        @Override public void onPlayStateChanged()    { if (isAdded()) adapter.notifyDataSetChanged(); }
    };

    private void setMode(boolean pl) {
        // Tapping the tab that is already active does nothing, so it triggers no reload.
        if (playlistsMode == pl) return;
        playlistsMode = pl;
        // The active tab takes the theme's primary color and the other tab gets the muted text
        // color.
        int acc = MaterialColors
                .getColor(tabTracks, androidx.appcompat.R.attr.colorPrimary);
        tabTracks.setTextColor(playlistsMode
                ? requireContext().getColor(R.color.text_muted) : acc);
        tabPlaylists.setTextColor(playlistsMode
                ? acc : requireContext().getColor(R.color.text_muted));
        // The search box and count are hidden in playlist mode because load ignores the query
        // there.
        etSearch.setVisibility(pl ? View.GONE : View.VISIBLE);
        tvCount.setVisibility(pl ? View.GONE : View.VISIBLE);
        RecyclerView rv = requireView().findViewById(R.id.list);
        rv.setAdapter(pl ? playlistAdapter : adapter);
        load();
    }

    private void openPlaylist(JSONObject pl) {
        Intent i = new Intent(requireContext(), PlaylistActivity.class);
        // Falls back to the session user when the playlist object has no owner_id; a missing id
        // becomes 0.
        i.putExtra("owner_id", pl.optLong("owner_id", Session.get().userId));
        i.putExtra("playlist_id", pl.optLong("id"));
        i.putExtra("title", pl.optString("title", "Плейлист"));
        startActivity(i);
    }

    private void load() {
        // Captured before the request so the callback can tell whether a newer search has fired
        // meanwhile.
        final String query = currentQuery;
        Map<String, String> params = new HashMap<>();
        params.put("count", "50");

        if (playlistsMode) {
            params.put("owner_id", String.valueOf(Session.get().userId));
            OvkApi.call("audio.getAlbums", params, new OvkApi.Callback() {
                public void onSuccess(JSONObject r) {
                    if (!isAdded()) return;
                    List<JSONObject> list = new ArrayList<>();
                    JSONArray items = r.optJSONArray("items");
                    // A missing items array yields an empty list, and entries that are not objects
                    // are skipped.
                    if (items != null) for (int i = 0; i < items.length(); i++) {
                        JSONObject o = items.optJSONObject(i);
                        if (o != null) list.add(o);
                    }
                    playlistAdapter.set(list);
                    if (list.isEmpty()) Toast.makeText(requireContext(), "Плейлистов нет", Toast.LENGTH_SHORT).show();
                }
                public void onFailure(Exception e) {
                    if (isAdded()) Toast.makeText(requireContext(), "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        // An empty query lists the user's own audio by owner_id; any other text is sent as q to
        // the search method.
        if (query.isEmpty()) {
            params.put("owner_id", String.valueOf(Session.get().userId));
        } else {
            params.put("q", query);
        }
        String method = query.isEmpty() ? "audio.get" : "audio.search";
        OvkApi.call(method, params, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                if (!isAdded()) return;
                List<Track> list = new ArrayList<>();
                JSONArray items = r.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject o = items.optJSONObject(i);
                        if (o == null) continue;
                        Track t = Track.parse(o);
                        // Tracks whose title and artist are both empty are dropped.
                        if (!t.title.isEmpty() || !t.artist.isEmpty()) list.add(t);
                    }
                }
                // Example: the "ab" search is sent, then "abc" fires; if the "ab" reply arrives
                // later, its query no longer equals currentQuery and the reply is discarded.
                if (!query.equals(currentQuery)) return; // stale response
                adapter.set(list);
                // The total in count can exceed the 50 rows requested; a zero or missing count
                // clears the label.
                int count = r.optInt("count", 0);
                tvCount.setText(count > 0 ? String.valueOf(count) : "");
                if (list.isEmpty()) Toast.makeText(requireContext(), query.isEmpty() ? "Ваша музыка пуста" : "Ничего не найдено", Toast.LENGTH_SHORT).show();
            }
            @Override public void onFailure(Exception e) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Ошибка загрузки музыки: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onTrackClick(List<Track> queue, int position) {
        Track picked = queue.get(position);
        // A track without a url cannot be played, so it is reported and neither the player nor the
        // service is touched.
        if (picked.url == null) {
            Toast.makeText(requireContext(), "Аудио недоступно на этом инстансе",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Player p = Player.get();
        Track cur = p.current();
        // Identity is the owner id plus track id pair, so tapping the current track pauses or
        // resumes it instead of restarting it; the rows are refreshed at once to show the new
        // state.
        boolean same = cur != null && cur.ownerId == picked.ownerId && cur.id == picked.id;
        if (same) {
            p.toggle();
            adapter.notifyDataSetChanged();
        } else {
            // The whole displayed list becomes the play queue, starting at the tapped row.
            p.play(queue, position);
        }
        // The foreground service is started after every playable tap, toggles included.
        ContextCompat.startForegroundService(requireContext(),
                new Intent(requireContext(), PlayerService.class));
    }
}
