/*
 * Lists audio tracks in a RecyclerView and marks the one that Player reports as current. That
 * track's title takes the theme's primary color, and its icon shows pause while playing and play
 * otherwise. The marking is read from Player only during binding, so the screen changes only when
 * rows are bound again. A row tap passes the adapter's list and the tapped position to the
 * ClickListener.
 */
package org.welrodor.ui.music;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;

import java.util.ArrayList;
import java.util.List;

import org.welrodor.R;
import org.welrodor.model.Track;
import org.welrodor.player.Player;
import org.welrodor.util.Fmt;

public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.VH> {

    public interface ClickListener { void onTrackClick(List<Track> queue, int index); }

    private final List<Track> items = new ArrayList<>();
    private final ClickListener listener;

    public AudioAdapter(ClickListener l) { this.listener = l; }

    /** Заменяет весь список. */
    public void set(List<Track> list) {
        items.clear(); items.addAll(list); notifyDataSetChanged();
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_track, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Track t = items.get(position);
        Player player = Player.get();
        Track cur = player.current();
        // A track matches the current one only when both ownerId and id are equal, so equal ids
        // under different owners are not confused.
        boolean isCurrent = cur != null && cur.ownerId == t.ownerId && cur.id == t.id;
        boolean playing = isCurrent && player.isPlaying();

        // An empty title or artist is replaced by a placeholder label. Both fields must be
        // non-null, since isEmpty is called on them directly.
        h.title.setText(t.title.isEmpty() ? "Без названия" : t.title);
        h.artist.setText(t.artist.isEmpty() ? "Неизвестный исполнитель" : t.artist);
        h.duration.setText(Fmt.dur(t.duration));
        h.cover.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        h.explicit.setVisibility(t.explicit ? View.VISIBLE : View.GONE);

        // Подсветка текущей дорожки цветом акцента.
        if (isCurrent) {
            // The accent is resolved from the theme of the cover view's context, so it follows the
            // active Material theme.
            int accent = MaterialColors
                    .getColor(h.cover, androidx.appcompat.R.attr.colorPrimary);
            h.title.setTextColor(accent);
        } else {
            // Non-current rows must reset the color explicitly, because a recycled holder may
            // still carry the accent from an earlier current track.
            h.title.setTextColor(h.itemView.getContext().getColor(R.color.text_primary));
        }

        h.itemView.setOnClickListener(v -> {
            int pos = h.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                // The adapter's own list object is passed, not a copy, so a later set call changes
                // what the receiver holds.
                listener.onTrackClick(items, pos);
            }
        });
    }

    @Override public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title, artist, duration, explicit;
        VH(@NonNull View v) {
            super(v);
            cover    = v.findViewById(R.id.cover);
            title    = v.findViewById(R.id.tvTitle);
            artist   = v.findViewById(R.id.tvArtist);
            duration = v.findViewById(R.id.tvDuration);
            explicit = v.findViewById(R.id.tvExplicit);
        }
    }
}
