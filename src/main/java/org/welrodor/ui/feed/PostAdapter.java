/*
 * Shows a scrolling feed of posts, optionally preceded by one header view that sits at adapter
 * position 0. Post data lives only in the items list, and offset() (1 with a header, 0 without)
 * turns list indexes into adapter positions in addPosts, refreshPost, onBindViewHolder and
 * getItemCount. onBindViewHolder fills each recycled item_post row and re-attaches click handlers
 * that pass the bound Post to the matching optional listener. Each photo becomes its own ImageView
 * built by photoView, and tapping one opens PhotoViewerActivity with its URL.
 */
package org.welrodor.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;

import java.util.ArrayList;
import java.util.List;

import org.welrodor.R;
import org.welrodor.img.ImageLoader;
import org.welrodor.model.Post;
import org.welrodor.ui.PhotoViewerActivity;
import org.welrodor.util.Fmt;

/**
 * Лента постов. Поддерживает необязательную шапку первым элементом.
 */
public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each callback receives the post of the row that was tapped; any of them may be null, since
     * every handler checks before calling.
     */
    public interface LikeListener { void onLike(Post post); }
    public interface CommentListener { void onComments(Post post); }
    public interface RepostListener { void onRepost(Post post); }
    public interface ReportListener { void onReport(Post post); }
    public interface AuthorListener { void onAuthor(Post post); }

    /**
     * The header type is returned only for position 0, and only while a header view is set.
     */
    private static final int TYPE_POST = 0;
    private static final int TYPE_HEADER = 1;

    /**
     * Holds posts only, so post i is shown at adapter position i + offset().
     */
    private final List<Post> items = new ArrayList<>();
    private final AuthorListener authorListener;
    private final LikeListener likeListener;
    private final CommentListener commentListener;
    private final RepostListener repostListener;
    private final ReportListener reportListener;
    /**
     * When non-null it takes position 0 and moves every post down by one.
     */
    private View header;

    /**
     * Passes no author listener, so taps on a post's header area do nothing.
     */
    public PostAdapter(LikeListener like, CommentListener comment,
                       RepostListener repost, ReportListener report) {
        this(like, comment, repost, report, null);
    }

    public PostAdapter(LikeListener like, CommentListener comment,
                       RepostListener repost, ReportListener report, AuthorListener author) {
        this.likeListener = like;
        this.commentListener = comment;
        this.repostListener = repost;
        this.reportListener = report;
        this.authorListener = author;
    }

    public void setHeader(View h) {
        this.header = h;
    }

    private int offset() {
        return header != null ? 1 : 0;
    }

    /**
     * Copies the given posts rather than keeping the caller's list, then redraws everything.
     */
    public void setPosts(List<Post> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void addPosts(List<Post> list) {
        // The start is taken before appending: with a header and 10 posts, 5 new posts are
        // announced at positions 11 to 15.
        int start = items.size() + offset();
        items.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public void refreshPost(Post p) {
        // Finds the post with List.indexOf, which compares by equals; a post not in the list is
        // ignored.
        int i = items.indexOf(p);
        if (i >= 0) notifyItemChanged(i + offset());
    }

    @Override
    public int getItemViewType(int position) {
        return header != null && position == 0 ? TYPE_HEADER : TYPE_POST;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        if (type == TYPE_HEADER) {
            // Wraps the one stored header view in a plain holder, because the header needs no
            // binding.
            return new RecyclerView.ViewHolder(header) { };
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
        // The header row has nothing to fill.
        if (getItemViewType(position) == TYPE_HEADER) return;
        // Removes the header shift: with a header, adapter position 3 is items[2].
        Post p = items.get(position - offset());
        VH vh = (VH) h;

        ImageLoader.load(p.authorAvatar, vh.avatar, R.drawable.ic_profile_muted);
        // If the author name is empty, shows "id" plus the author id when that id is positive, and
        // a community label otherwise.
        vh.name.setText(p.authorName.isEmpty() ? (p.authorId() > 0 ? "id" + p.authorId() : "сообщество") : p.authorName);
        vh.date.setText(Fmt.relTime(p.date));

        if (p.text != null && !p.text.isEmpty()) {
            vh.text.setVisibility(View.VISIBLE);
            vh.text.setText(p.text);
        } else {
            vh.text.setVisibility(View.GONE);
        }

        // Фото
        vh.photos.removeAllViews();
        // The container was emptied just above because holders are recycled; without that, photos
        // from an earlier post would stay in this row.
        if (p.photos.isEmpty()) {
            vh.photos.setVisibility(View.GONE);
        } else {
            vh.photos.setVisibility(View.VISIBLE);
            // At most four photos are shown, so a post with 7 photos shows its first 4.
            int n = Math.min(p.photos.size(), 4);
            int gap = Fmt.dp(vh.itemView.getContext(), 2);
            Context ctx = vh.itemView.getContext();
            // A single photo fills the width at its own aspect ratio, capped at 420dp tall; two to
            // four photos share the row as 130dp-tall tiles.
            if (n == 1) {
                ImageView iv = photoView(ctx, p.photos.get(0), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, gap);
                iv.setAdjustViewBounds(true);
                iv.setMaxHeight(Fmt.dp(ctx, 420));
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                vh.photos.addView(iv);
            } else {
                for (int i = 0; i < n; i++) {
                    // A width of 0 makes photoView give the tile weight 1, so the tiles split the
                    // width equally.
                    vh.photos.addView(photoView(ctx, p.photos.get(i), 0, Fmt.dp(ctx, 130), gap));
                }
            }
        }

        // Лайки
        vh.likeCount.setText(p.likes == 0 ? "" : String.valueOf(p.likes));
        // Both branches set the icon and tint because a recycled row may still carry the previous
        // post's liked state.
        vh.likeIcon.setImageResource(p.likedByMe ? R.drawable.ic_heart_full : R.drawable.ic_heart);
        if (p.likedByMe) {
            int accent = MaterialColors.getColor(vh.likeIcon, androidx.appcompat.R.attr.colorPrimary);
            vh.likeIcon.setColorFilter(accent);
            vh.likeCount.setTextColor(accent);
        } else {
            vh.likeIcon.setColorFilter(vh.itemView.getContext().getColor(R.color.text_secondary));
            vh.likeCount.setTextColor(vh.itemView.getContext().getColor(R.color.text_secondary));
        }
        // The lambda captures this post, and rebinding replaces it, so a tap always reports the
        // post now shown.
        vh.likeWrap.setOnClickListener(v -> {
            if (likeListener != null) likeListener.onLike(p);
        });

        // Комменты
        vh.commentCount.setText(p.comments == 0 ? "" : String.valueOf(p.comments));
        vh.commentWrap.setOnClickListener(v -> {
            if (commentListener != null) commentListener.onComments(p);
        });

        // Репосты
        vh.repostCount.setText(p.reposts == 0 ? "" : String.valueOf(p.reposts));
        vh.repostWrap.setOnClickListener(v -> {
            if (repostListener != null) repostListener.onRepost(p);
        });

        // Жалоба + открытие профиля
        vh.headerWrap.setOnLongClickListener(v -> {
            // A long press on the header area reports the post; returning true consumes the long
            // press.
            if (reportListener != null) reportListener.onReport(p);
            return true;
        });
        // A short tap on the same area opens the author through the optional listener.
        vh.headerWrap.setOnClickListener(v -> {
            if (authorListener != null) authorListener.onAuthor(p);
        });
    }

    /**
     * A width of 0 means a weighted tile of the given height; any other width is used as it is.
     */
    private ImageView photoView(Context ctx, String url, int w, int h, int margin) {
        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams lp;
        if (w == 0) lp = new LinearLayout.LayoutParams(0, h, 1f);
        else lp = new LinearLayout.LayoutParams(w, h);
        // The same margin on all four sides puts twice the margin between neighbouring tiles, for
        // example 4dp for a 2dp gap.
        lp.setMargins(margin, margin, margin, margin);
        iv.setLayoutParams(lp);
        // Any exception from starting the viewer is caught, so a failed tap does nothing.
        iv.setOnClickListener(v -> {
            try {
                Intent i = new Intent(ctx, PhotoViewerActivity.class);
                i.putExtra("url", url);
                ctx.startActivity(i);
            } catch (Exception ignored) { }
        });
        ImageLoader.load(url, iv);
        return iv;
    }

    @Override
    public int getItemCount() {
        // One extra row is counted for the header when it is set.
        return items.size() + offset();
    }

    /**
     * Looks up the item_post child views once per inflated row, so binding does not search the
     * view tree again.
     */
    static class VH extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView date;
        final TextView text;
        final LinearLayout photos;
        final View likeWrap;
        final View commentWrap;
        final View repostWrap;
        final View headerWrap;
        final ImageView likeIcon;
        final TextView likeCount;
        final TextView commentCount;
        final TextView repostCount;

        VH(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            name = v.findViewById(R.id.tvName);
            date = v.findViewById(R.id.tvDate);
            text = v.findViewById(R.id.tvText);
            photos = v.findViewById(R.id.photos);
            likeWrap = v.findViewById(R.id.likeWrap);
            commentWrap = v.findViewById(R.id.commentWrap);
            repostWrap = v.findViewById(R.id.repostWrap);
            headerWrap = v.findViewById(R.id.headerWrap);
            likeIcon = v.findViewById(R.id.likeIcon);
            likeCount = v.findViewById(R.id.likeCount);
            commentCount = v.findViewById(R.id.commentCount);
            repostCount = v.findViewById(R.id.repostCount);
        }
    }
}
