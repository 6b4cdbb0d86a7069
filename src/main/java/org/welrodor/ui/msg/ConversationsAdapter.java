/*
 * Shows conversations in a RecyclerView, one inflated row per Conversation with an avatar, a
 * title, a one-line preview of the last message and an unread badge. Callers replace the whole
 * list through set, which redraws every row. A tap on a row hands the Conversation at that row's
 * current position to the ClickListener given at construction.
 */
package org.welrodor.ui.msg;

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
import org.welrodor.model.Conversation;

public class ConversationsAdapter extends RecyclerView.Adapter<ConversationsAdapter.VH> {

    public interface ClickListener { void onOpen(Conversation c); }

    private final List<Conversation> items = new ArrayList<>();
    private final ClickListener listener;

    public ConversationsAdapter(ClickListener l) { this.listener = l; }

    /**
     * Copies the entries into the adapter's own list, so later edits to the caller's list stay
     * hidden until set is called again. The list must not be null, because addAll rejects null.
     */
    public void set(List<Conversation> list) {
        items.clear(); items.addAll(list); notifyDataSetChanged();
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_conversation, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Conversation c = items.get(position);
        ImageLoader.load(c.avatar, h.avatar, R.drawable.ic_profile_muted);
        h.title.setText(c.title);

        // The preview is built in steps. Newlines become spaces. An empty text with a positive
        // lastDate gets the attachment placeholder. Group chats prefix the sender name. Anything
        // still empty gets the no-messages placeholder. Example: a chat with sender name N and
        // text "hi\nyou" gives "N: hi you".
        String preview = c.lastText == null ? "" : c.lastText.replace("\n", " ");
        if (preview.isEmpty() && c.lastDate > 0) preview = "Фото или вложение";
        if (c.isChat && !c.lastFromName.isEmpty() && !preview.isEmpty()) {
            preview = c.lastFromName + ": " + preview;
        }
        if (preview.isEmpty()) preview = "Нет сообщений";
        h.preview.setText(preview);

        if (c.unread > 0) {
            h.badge.setVisibility(View.VISIBLE);
            // The count is capped for display, so 150 unread shows as 99.
            h.badge.setText(String.valueOf(Math.min(c.unread, 99)));
        } else {
            h.badge.setVisibility(View.GONE);
        }

        h.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind, so the tap maps to
            // the right item after rows shift. NO_POSITION means the row is being removed, so the
            // tap is ignored.
            int pos = h.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) listener.onOpen(items.get(pos));
        });
    }

    @Override public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final ShapeableImageView avatar;
        final TextView title, preview, badge;
        VH(@NonNull View v) {
            super(v);
            avatar  = v.findViewById(R.id.avatar);
            title   = v.findViewById(R.id.tvTitle);
            preview = v.findViewById(R.id.tvPreview);
            badge   = v.findViewById(R.id.badge);
        }
    }
}
