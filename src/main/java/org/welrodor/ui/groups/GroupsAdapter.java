/*
 * Binds community JSON objects to rows that show an avatar, a name and a member count phrase, and
 * reports taps through GroupsActivity.ClickListener. The adapter keeps its own list, which set
 * replaces all at once.
 */
package org.welrodor.ui.groups;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.img.ImageLoader;
import org.welrodor.util.Fmt;

public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.VH> {

    private final List<JSONObject> items = new ArrayList<>();
    private final GroupsActivity.ClickListener listener;

    public GroupsAdapter(GroupsActivity.ClickListener l) { this.listener = l; }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * reach it; then it redraws every row.
     */
    public void set(List<JSONObject> list) {
        items.clear(); items.addAll(list); notifyDataSetChanged();
    }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false);
        return new VH(v);
    }

    @Override public void onBindViewHolder(@NonNull VH h, int pos) {
        JSONObject g = items.get(pos);
        // Uses photo_200 when present, then photo_100, then an empty string; ImageLoader is always
        // given the muted profile drawable as the fallback image.
        String photo = g.optString("photo_200", g.optString("photo_100", ""));
        ImageLoader.load(photo, h.avatar, R.drawable.ic_profile_muted);
        h.name.setText(g.optString("name", "Сообщество"));
        // A zero or missing members_count leaves the count text empty. A count of 5 shows "5 "
        // followed by the form Fmt.plural picks for 5.
        int mc = g.optInt("members_count");
        h.members.setText(mc > 0
                ? mc + " " + Fmt.plural(mc, "участник", "участника", "участников") : "");
        h.itemView.setOnClickListener(v -> {
            // The position is read when the click happens rather than taken from the bind-time
            // pos, so the right item opens after the list changes. Clicks on a row with
            // NO_POSITION are ignored.
            int p = h.getBindingAdapterPosition();
            if (p != RecyclerView.NO_POSITION && listener != null) listener.onOpen(items.get(p));
        });
    }

    @Override public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final ShapeableImageView avatar; final TextView name, members;
        VH(View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar); name = v.findViewById(R.id.tvName); members = v.findViewById(R.id.tvMembers);
        }
    }
}
