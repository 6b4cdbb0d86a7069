/*
 * Shows playlists, held as raw JSON objects, in a RecyclerView with one item_playlist row each for
 * the cover, the title and the track count, and passes the tapped playlist to a ClickListener. set
 * replaces the whole list and redraws every row. The click handler looks up the row's position
 * when it is tapped, so it opens whichever playlist that row shows at that moment.
 */
package org.welrodor.ui.music;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.img.ImageLoader;
import org.welrodor.util.Fmt;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.VH> {

    public interface ClickListener { void onOpen(JSONObject playlist); }

    private final List<JSONObject> items = new ArrayList<>();
    private final ClickListener listener;

    public PlaylistAdapter(ClickListener listener) { this.listener = listener; }

    /**
     * The elements are copied into the adapter's own list, so later changes to the caller's list
     * are not seen until set is called again.
     */
    public void set(List<JSONObject> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        JSONObject pl = items.get(pos);
        String cover = pl.optString("cover_url", "");
        // A cover_url that is missing or empty becomes null, and ic_music is given as the fallback
        // drawable.
        ImageLoader.load(cover.isEmpty() ? null : cover, h.cover, R.drawable.ic_music);
        h.title.setText(pl.optString("title", "Плейлист"));
        int size = pl.optInt("size", 0);
        // The text is blank when size is 0 or missing. For size 5 it is "5 " followed by the word
        // form that Fmt.plural picks from the three given.
        h.meta.setText(size > 0 ? size + " " + Fmt.plural(size, "трек", "трека", "треков") : "");
        h.itemView.setOnClickListener(v -> {
            // The position is read at tap time rather than kept from bind time, and it is
            // NO_POSITION while the row has no current adapter position.
            int p = h.getBindingAdapterPosition();
            if (p == RecyclerView.NO_POSITION || listener == null) return;
            listener.onOpen(items.get(p));
        });
    }

    @Override public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView cover; final TextView title, meta;
        VH(@NonNull View v) {
            super(v);
            cover = v.findViewById(R.id.cover);
            title = v.findViewById(R.id.tvTitle);
            meta = v.findViewById(R.id.tvMeta);
        }
    }
}
