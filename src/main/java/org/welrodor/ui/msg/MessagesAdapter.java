/*
 * Renders one conversation's messages in a RecyclerView with three row kinds: service notices,
 * incoming messages and outgoing messages, each with its own layout. Callers fill it with set, can
 * ask sameAs whether a fresh load differs before resetting it, and can read a copy back with
 * snapshot. Binding fills the text, the time, the sender name in group chats, a reply and forward
 * strip, a column of photos and an avatar. It also wires tap and long-press to the listeners set
 * through setClickListener and setActionListener, both of which are optional.
 */
package org.welrodor.ui.msg;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;
import java.util.List;

import org.welrodor.R;
import org.welrodor.img.ImageLoader;
import org.welrodor.model.Message;
import org.welrodor.util.Fmt;

public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These codes are returned by getItemViewType, chosen between in onCreateViewHolder, and
     * compared against in the avatar rule at the end of binding.
     */
    private static final int TYPE_IN = 0, TYPE_OUT = 1, TYPE_SERVICE = 2;

    /** Колбэк на тап по сообщению. */
    public interface MessageClickListener { void onClick(Message m); }

    /** Действие над сообщением — лонгтап. */
    public interface MessageActionListener { void onMenu(Message m); }

    /**
     * Listeners are read during binding, so setting one only affects rows bound after that.
     */
    private MessageClickListener clickListener;
    private MessageActionListener actionListener;

    public void setClickListener(MessageClickListener l) { this.clickListener = l; }

    public void setActionListener(MessageActionListener l) { this.actionListener = l; }

    private final List<Message> items = new ArrayList<>();
    /**
     * Both values are fixed for the adapter's lifetime. In a group chat each message's own
     * authorAvatar is used, so peerAvatar matters only when isChat is false.
     */
    private final String peerAvatar;   // аватар собеседника (для входящих в ЛС)
    private final boolean isChat;      // групповой диалог

    public MessagesAdapter(String peerAvatar, boolean isChat) {
        this.peerAvatar = peerAvatar;
        this.isChat = isChat;
    }

    public void set(List<Message> list) {
        items.clear(); items.addAll(list); notifyDataSetChanged();
    }

    /** true если список не изменился. */
    public boolean sameAs(List<Message> fresh) {
        // Compares position by position, and only these fields: id, direction, text, photo count,
        // forward count, reply text, and whether actionType is present. Lists that differ only in
        // other fields count as the same.
        if (items.size() != fresh.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            Message a = items.get(i), b = fresh.get(i);
            if (a.id != b.id || a.out != b.out || !a.text.equals(b.text)
                    || a.photos.size() != b.photos.size() || a.fwdCount != b.fwdCount
                    || !eq(a.replyText, b.replyText) || (a.actionType == null) != (b.actionType == null)) return false;
        }
        return true;
    }
    /**
     * Two nulls are equal, while null and non-null are not.
     */
    private static boolean eq(String a, String b) { return a == null ? b == null : a.equals(b); }

    @Override
    public int getItemViewType(int position) {
        Message m = items.get(position);
        // The service check comes first, so a service message never uses the in or out layout,
        // whatever its out flag says.
        if (m.isService()) return TYPE_SERVICE;
        return m.out ? TYPE_OUT : TYPE_IN;
    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (type == TYPE_SERVICE) {
            return new ServiceVH(inf.inflate(R.layout.item_message_service, parent, false));
        }
        int layout = type == TYPE_OUT ? R.layout.item_message_out : R.layout.item_message_in;
        return new VH(inf.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Message m = items.get(position);
        // Service rows show only serviceText, or a fixed placeholder when it is null, and skip all
        // other binding.
        if (holder instanceof ServiceVH) {
            ((ServiceVH) holder).text.setText(m.serviceText != null ? m.serviceText : "действие в беседе");
            return;
        }
        VH h = (VH) holder;
        if (clickListener != null) h.itemView.setOnClickListener(v -> {
            int p = h.getBindingAdapterPosition();
            if (p != RecyclerView.NO_POSITION) clickListener.onClick(items.get(p));
        });

        // Null or empty text hides the bubble, so a photo-only message shows just its photos and
        // time.
        boolean hasText = m.text != null && !m.text.isEmpty();
        h.bubble.setVisibility(hasText ? View.VISIBLE : View.GONE);
        if (hasText) h.bubble.setText(m.text);
        h.time.setText(Fmt.timeShort(m.date));

        // В групповом — показываем имя отправителя у входящих.
        if (h.sender != null) {
            // A layout without tvSender leaves this field null, and the check above skips it. The
            // name shows only on incoming messages in a group chat with a non-empty authorName.
            boolean showSender = isChat && !m.out && m.authorName != null && !m.authorName.isEmpty();
            h.sender.setVisibility(showSender ? View.VISIBLE : View.GONE);
            if (showSender) h.sender.setText(m.authorName);
        }
        // Ограничиваем ширину пузыря ~62% экрана.
        h.bubble.setMaxWidth((int) (h.itemView.getResources().getDisplayMetrics().widthPixels * 0.62f));

        // Полоса ответа / пересланных.
        StringBuilder rp = new StringBuilder();
        // A reply longer than 90 characters is cut to 90 plus an ellipsis. For example, a
        // 120-character reply shows its first 90. The message's own authorName follows when it is
        // non-empty. The forward line starts on a new line only when a reply part precedes it.
        if (m.replyText != null && !m.replyText.isEmpty()) {
            String rn = m.authorName != null ? m.authorName : "";
            rp.append("↩ ").append(m.replyText.length() > 90 ? m.replyText.substring(0, 90) + "…" : m.replyText);
            if (!rn.isEmpty()) rp.append(" — ").append(rn);
        }
        if (m.fwdCount > 0) {
            if (rp.length() > 0) rp.append('\n');
            rp.append("⇥ переслано (").append(m.fwdCount).append(')');
        }
        if (h.reply != null) {
            // When neither part was built, the strip is hidden.
            if (rp.length() > 0) { h.reply.setVisibility(View.VISIBLE); h.reply.setText(rp.toString()); }
            else h.reply.setVisibility(View.GONE);
        }

        // Сообщение с id>0 — лонгтап открывает меню.
        if (m.id > 0 && actionListener != null) {
            // Returning true consumes the long-press. The else branch clears any listener left on
            // this recycled holder by a previous message with a positive id.
            h.bubble.setOnLongClickListener(v -> { int p = h.getBindingAdapterPosition();
                if (p != RecyclerView.NO_POSITION) actionListener.onMenu(items.get(p)); return true; });
        } else {
            h.bubble.setOnLongClickListener(null);
        }

        // Holders are recycled, so photo views from the previously bound message must be removed
        // first. Otherwise photos would pile up across binds.
        h.photos.removeAllViews();
        if (m.photos.isEmpty()) {
            h.photos.setVisibility(View.GONE);
        } else {
            h.photos.setVisibility(View.VISIBLE);
            int gap = Fmt.dp(h.itemView.getContext(), 3);
            // Adds one fixed-size, center-cropped ImageView per URL, each with the same top gap.
            // They are stacked in the photos container and loaded through ImageLoader with a
            // placeholder.
            for (String url : m.photos) {
                ImageView iv = new ImageView(h.itemView.getContext());
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        Fmt.dp(h.itemView.getContext(), 220), Fmt.dp(h.itemView.getContext(), 160));
                lp.topMargin = gap;
                iv.setLayoutParams(lp);
                ImageLoader.load(url, iv, R.drawable.ic_image_placeholder);
                h.photos.addView(iv);
            }
        }

        // Аватар: в ЛС — у входящих; в чате — аватар автора, если он есть.
        boolean showAvatar = h.getItemViewType() == TYPE_IN;
        // In a group chat the author's avatar shows on any non-service row whose layout has an
        // avatar view and whose authorAvatar is non-empty, whether incoming or outgoing. In a
        // direct chat, peerAvatar shows only on incoming rows.
        String ava = isChat ? m.authorAvatar : peerAvatar;
        boolean show = isChat ? (ava != null && !ava.isEmpty()) : (showAvatar && ava != null && !ava.isEmpty());
        if (h.avatar != null) {
            if (show) {
                h.avatar.setVisibility(View.VISIBLE);
                ImageLoader.load(ava, h.avatar, R.drawable.ic_profile_muted);
            } else h.avatar.setVisibility(View.GONE);
        }
    }

    @Override public int getItemCount() { return items.size(); }

    /** Копия текущего списка. */
    public List<Message> snapshot() { return new ArrayList<>(items); }

    /**
     * This holder serves both the incoming and outgoing layouts. Any view whose id is absent from
     * the inflated layout stays null, which is why binding checks sender, reply and avatar before
     * using them.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView bubble, time, sender, reply;
        final ShapeableImageView avatar;
        final LinearLayout photos;
        VH(@NonNull View v) {
            super(v);
            bubble = v.findViewById(R.id.bubble);
            time   = v.findViewById(R.id.tvTime);
            sender = v.findViewById(R.id.tvSender);
            reply  = v.findViewById(R.id.tvReply);
            avatar = v.findViewById(R.id.avatar);
            photos = v.findViewById(R.id.photos);
        }
    }

    static class ServiceVH extends RecyclerView.ViewHolder {
        final TextView text;
        ServiceVH(@NonNull View v) {
            super(v);
            text = v.findViewById(R.id.tvService);
        }
    }
}
