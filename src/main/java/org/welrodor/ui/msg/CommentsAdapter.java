/*
 * Renders an optional post as the first row, followed by one row per comment. offset() shifts
 * comment positions by one while a post is set, and getItemCount adds it. The activity supplies
 * data through setPost and set, and refreshPost redraws only the post row after a like change.
 * Taps on the post's like area go back to the activity through LikeListener.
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

import com.google.android.material.color.MaterialColors;
import com.google.android.material.imageview.ShapeableImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.welrodor.R;
import org.welrodor.img.ImageLoader;
import org.welrodor.model.Post;
import org.welrodor.util.Fmt;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_POST = 0;
    private static final int TYPE_COMMENT = 1;

    /** Тап по блоку лайков поста — активность отправляет реальный API-вызов. */
    public interface LikeListener { void onPostLike(); }

    /**
     * Comment rows in display order; the post is held separately in post.
     */
    private final List<CommentsActivity.CommentRow> items = new ArrayList<>();
    private Post post;
    private LikeListener likeListener;
    /**
     * Day, abbreviated month, year, "в", then hours and minutes, with Russian month names.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("d MMM yyyy в HH:mm", new Locale("ru"));

    public void setPost(Post p, LikeListener listener) {
        this.post = p;
        this.likeListener = listener;
        // A full refresh is needed because adding the post shifts every comment down by one row.
        notifyDataSetChanged();
    }

    public Post getPost() { return post; }

    public void refreshPost() {
        // The post is row 0 whenever it is set. Without a post this does nothing.
        if (post != null) notifyItemChanged(0);
    }

    public void set(List<CommentsActivity.CommentRow> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Example: with a post and 3 comments, getItemCount is 4, and position 2 maps to items.get(1).
     */
    private int offset() { return post != null ? 1 : 0; }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the post, and only while post is non-null.
        return (post != null && position == 0) ? TYPE_POST : TYPE_COMMENT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_POST)
            return new PostVH(inf.inflate(R.layout.item_comment_post, parent, false));
        return new VH(inf.inflate(R.layout.item_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_POST) { bindPost((PostVH) holder); return; }
        CommentsActivity.CommentRow c = items.get(position - offset());
        VH h = (VH) holder;
        ImageLoader.load(c.avatar, h.avatar, R.drawable.ic_profile_muted);
        h.name.setText(c.name);
        h.text.setText(c.text);
        // Seconds are converted to milliseconds. A date of 0 (missing) leaves the time blank.
        h.time.setText(c.date > 0 ? df.format(new Date(c.date * 1000L)) : "");
    }

    private void bindPost(PostVH h) {
        ImageLoader.load(post.authorAvatar, h.avatar, R.drawable.ic_profile_muted);
        h.name.setText(post.authorName);
        h.date.setText(Fmt.relTime(post.date));

        // Text that is null or empty hides the view, so no blank gap is left.
        boolean noText = post.text == null || post.text.isEmpty();
        h.text.setVisibility(noText ? View.GONE : View.VISIBLE);
        if (!noText) h.text.setText(post.text);

        // Holders are reused and rebound on each refreshPost, so old images must be removed or
        // they would pile up.
        h.photos.removeAllViews();
        if (post.photos.isEmpty()) {
            h.photos.setVisibility(View.GONE);
        } else {
            h.photos.setVisibility(View.VISIBLE);
            int pad = Fmt.dp(h.itemView.getContext(), 2);
            // Each photo is full width, 200 dp tall and 2 dp below the previous one.
            for (String url : post.photos) {
                ImageView iv = new ImageView(h.itemView.getContext());
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        Fmt.dp(h.itemView.getContext(), 200));
                lp.topMargin = pad;
                iv.setLayoutParams(lp);
                ImageLoader.load(url, iv, R.drawable.ic_image_placeholder);
                h.photos.addView(iv);
            }
        }

        // Zero likes shows no number rather than "0".
        h.likeCount.setText(post.likes == 0 ? "" : String.valueOf(post.likes));
        h.likeIcon.setImageResource(post.likedByMe ? R.drawable.ic_heart_full : R.drawable.ic_heart);
        // Liked uses the theme's colorPrimary, otherwise text_secondary. Both branches set the
        // colour because the holder may still carry the other state.
        if (post.likedByMe) {
            int accent = MaterialColors.getColor(
                    h.likeIcon, androidx.appcompat.R.attr.colorPrimary);
            h.likeIcon.setColorFilter(accent);
            h.likeCount.setTextColor(accent);
        } else {
            h.likeIcon.setColorFilter(h.itemView.getContext().getColor(R.color.text_secondary));
            h.likeCount.setTextColor(h.itemView.getContext().getColor(R.color.text_secondary));
        }
        // The listener may be null until setPost provides one.
        h.likeWrap.setOnClickListener(v -> { if (likeListener != null) likeListener.onPostLike(); });
    }

    @Override
    public int getItemCount() { return items.size() + offset(); }

    static class PostVH extends RecyclerView.ViewHolder {
        final ShapeableImageView avatar; final TextView name, date, text; final LinearLayout photos;
        final View likeWrap; final ImageView likeIcon; final TextView likeCount;
        PostVH(View v) {
            super(v);
            avatar = v.findViewById(R.id.pAvatar);
            name = v.findViewById(R.id.pName);
            date = v.findViewById(R.id.pDate);
            text = v.findViewById(R.id.pText);
            photos = v.findViewById(R.id.pPhotos);
            likeWrap = v.findViewById(R.id.pLikeWrap);
            likeIcon = v.findViewById(R.id.pLikeIcon);
            likeCount = v.findViewById(R.id.pLikeCount);
        }
    }

    static class VH extends RecyclerView.ViewHolder {
        final ShapeableImageView avatar; final TextView name, text, time;
        VH(View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            name = v.findViewById(R.id.tvName);
            text = v.findViewById(R.id.tvText);
            time = v.findViewById(R.id.tvTime);
        }
    }
}
