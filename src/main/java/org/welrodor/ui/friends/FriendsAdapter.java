/*
 * Shows incoming friend requests and friends in one list, with every request placed before every
 * friend. Requests and friends are stored apart, and setRequests or setFriends rebuilds the
 * combined list of entries, each marked with whether it is a request. That flag picks the row
 * layout: request rows get accept and decline buttons, and friend rows show online status and
 * react to tap and long press. All user actions go to a single optional Listener.
 */
package org.welrodor.ui.friends;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;
import java.util.List;

import org.welrodor.R;
import org.welrodor.img.ImageLoader;
import org.welrodor.model.User;

/**
 * Список друзей + входящие заявки (заявки идут первыми).
 */
public class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Элемент списка: пользователь и признак входящей заявки. */
    public static class Entry {
        /**
         * A user paired with a flag that is true for an incoming request and false for a friend.
         */
        public final User user;
        public final boolean request;
        public Entry(User u, boolean request) { this.user = u; this.request = request; }
    }

    /**
     * Receives the user of the row acted on: accept and decline come from request rows, open and
     * long press from friend rows.
     */
    public interface Listener {
        void onAccept(User u);
        void onDecline(User u);
        void onOpen(User u);
        void onFriendLong(User u);
    }

    private static final int TYPE_REQUEST = 0;
    private static final int TYPE_FRIEND = 1;

    /**
     * Built only by rebuild() from the two source lists below, and read for every position.
     */
    private final List<Entry> items = new ArrayList<>();
    private final List<User> requests = new ArrayList<>();
    private final List<User> friends = new ArrayList<>();
    private final Listener listener;

    public FriendsAdapter(Listener listener) { this.listener = listener; }

    /**
     * Rebuilds the whole list and redraws it. With 2 requests and 3 friends, positions 0–1 are
     * requests and 2–4 are friends.
     */
    private void rebuild() {
        items.clear();
        for (User u : requests) items.add(new Entry(u, true));
        for (User u : friends) items.add(new Entry(u, false));
        notifyDataSetChanged();
    }

    /**
     * Either setter replaces only its own source list and keeps the other, then rebuilds.
     */
    public void setRequests(List<User> list) { requests.clear(); requests.addAll(list); rebuild(); }
    public void setFriends(List<User> list) { friends.clear(); friends.addAll(list); rebuild(); }

    @Override
    public int getItemViewType(int position) {
        // The row type comes from the entry's request flag.
        return items.get(position).request ? TYPE_REQUEST : TYPE_FRIEND;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (type == TYPE_REQUEST) {
            return new ReqVH(inf.inflate(R.layout.item_friend_request, parent, false));
        } else {
            return new VH(inf.inflate(R.layout.item_friend, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
        Entry e = items.get(position);
        User u = e.user;
        // Picks the binding by holder class, which matches the layout chosen in onCreateViewHolder
        // for this position's type.
        if (h instanceof ReqVH) {
            ReqVH vh = (ReqVH) h;
            ImageLoader.load(u.avatar, vh.avatar, R.drawable.ic_profile_muted);
            // A user with an empty name is shown as "id" followed by the user id.
            vh.name.setText(u.name().isEmpty() ? "id" + u.id : u.name());
            vh.accept.setOnClickListener(v -> { if (listener != null) listener.onAccept(u); });
            vh.decline.setOnClickListener(v -> { if (listener != null) listener.onDecline(u); });
        } else {
            VH vh = (VH) h;
            ImageLoader.load(u.avatar, vh.avatar, R.drawable.ic_profile_muted);
            vh.name.setText(u.name().isEmpty() ? "id" + u.id : u.name());
            // Text and colour are set in both branches because a recycled row may still show the
            // previous user's status.
            if (u.online) {
                vh.status.setText("онлайн");
                vh.status.setTextColor(vh.itemView.getContext().getColor(R.color.green));
            } else {
                // Uses the user's own status text when it is present and not empty, and a
                // "recently online" text otherwise.
                vh.status.setText(u.status != null && !u.status.isEmpty() ? u.status : "был(а) недавно");
                vh.status.setTextColor(vh.itemView.getContext().getColor(R.color.text_secondary));
            }
            vh.itemView.setOnClickListener(v -> { if (listener != null) listener.onOpen(u); });
            // Returning true consumes the long press.
            vh.itemView.setOnLongClickListener(v -> {
                if (listener != null) listener.onFriendLong(u);
                return true;
            });
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Friend row: avatar, name and status line.
     */
    static class VH extends RecyclerView.ViewHolder {
        final ShapeableImageView avatar;
        final TextView name, status;

        VH(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            name = v.findViewById(R.id.tvName);
            status = v.findViewById(R.id.tvStatus);
        }
    }

    /**
     * Request row: avatar, name and the accept and decline buttons.
     */
    static class ReqVH extends RecyclerView.ViewHolder {
        final ShapeableImageView avatar;
        final TextView name;
        final View accept, decline;

        ReqVH(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            name = v.findViewById(R.id.tvName);
            accept = v.findViewById(R.id.btnAccept);
            decline = v.findViewById(R.id.btnDecline);
        }
    }
}
