/*
 * Converts one wall-post JSON object into a Post. It reads the ids, date, text, the like, repost
 * and comment counts with the viewer's like flag, and one URL per photo attachment. The author
 * name, avatar and group flag are not set by parse. authorId picks the author id from fromId or
 * ownerId.
 */
package org.welrodor.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Post {
    public long id;
    public long ownerId;
    public long fromId;
    public long date;
    public String text = "";
    public int likes, reposts, comments;
    public boolean likedByMe;
    public final List<String> photos = new ArrayList<>();
    public String authorName = "";
    public String authorAvatar;
    public boolean authorIsGroup;

    /** id автора: from_id, а если его нет — owner_id. */
    public long authorId() { return fromId != 0 ? fromId : ownerId; }

    public static Post parse(JSONObject o) {
        Post p = new Post();
        p.id = o.optLong("id");
        p.ownerId = o.optLong("owner_id");
        // from_id defaults to owner_id, e.g. owner -5 with no from_id gives fromId -5. authorId
        // therefore falls back to ownerId only when from_id is present as 0.
        p.fromId = o.optLong("from_id", p.ownerId);
        p.date = o.optLong("date");
        p.text = o.optString("text", "");
        JSONObject lk = o.optJSONObject("likes");
        // user_likes equal to 1 marks the post as liked by the current account. Each count stays 0
        // when its block is missing.
        if (lk != null) { p.likes = lk.optInt("count"); p.likedByMe = lk.optInt("user_likes") == 1; }
        JSONObject rp = o.optJSONObject("reposts");
        if (rp != null) p.reposts = rp.optInt("count");
        JSONObject cm = o.optJSONObject("comments");
        if (cm != null) p.comments = cm.optInt("count");

        JSONArray atts = o.optJSONArray("attachments");
        if (atts != null) {
            for (int i = 0; i < atts.length(); i++) {
                JSONObject a = atts.optJSONObject(i);
                if (a == null) continue;
                JSONObject photo = a.optJSONObject("photo");
                if (photo != null) {
                    String url = null;
                    // This is the same lookup as for messages: the first non-empty key in this
                    // order is used, once per photo attachment. Attachments that are not photos
                    // are skipped.
                    for (String k : new String[]{"photo_1280", "photo_807", "photo_604", "photo_130"}) {
                        url = photo.optString(k, null);
                        if (url != null && !url.isEmpty()) break;
                    }
                    if (url != null && !url.isEmpty()) p.photos.add(url);
                }
            }
        }
        return p;
    }
}
