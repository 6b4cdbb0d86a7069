/*
 * Turns a response into a list of Posts and fills in each author's name and avatar from the
 * profiles and groups arrays sent with it. A lookup table from owner id to name and avatar is
 * built first, then each entry in items is parsed with Post.parse and matched through its
 * authorId. A null response gives an empty list, and missing arrays or non-object entries are
 * skipped.
 */
package org.welrodor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welrodor.model.Post;
import org.welrodor.model.User;

/**
 * Parses a response with an {@code items} array plus {@code profiles} and
 * {@code groups} arrays into {@link Post}s with resolved
 * {@code authorName}/{@code authorAvatar}.
 */
public final class Posts {

    private Posts() {}

    public static List<Post> parse(JSONObject resp) {
        List<Post> posts = new ArrayList<>();
        if (resp == null) return posts;

        // Build owner_id -> {name, avatar} map. Users keyed by positive id,
        // groups by the negative of their id.
        Map<Long, String[]> owners = new HashMap<>();

        // If an id appears twice, the later entry overwrites the earlier one.
        JSONArray profiles = resp.optJSONArray("profiles");
        if (profiles != null) {
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject p = profiles.optJSONObject(i);
                if (p == null) continue;
                // Trimming removes the stray space when one name part is empty.
                String name = (p.optString("first_name") + " "
                        + p.optString("last_name")).trim();
                owners.put(p.optLong("id"),
                        new String[]{name, User.pickPhoto(p)});
            }
        }
        JSONArray groups = resp.optJSONArray("groups");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.optJSONObject(i);
                if (g == null) continue;
                // Group id 42 is stored under -42, matching the negative author ids that posts use
                // for groups.
                long gid = -g.optLong("id");
                owners.put(gid, new String[]{g.optString("name", ""),
                        User.pickPhoto(g)});
            }
        }

        JSONArray items = resp.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject raw = items.optJSONObject(i);
                if (raw == null) continue;
                Post p = Post.parse(raw);
                long author = p.authorId();
                String[] who = owners.get(author);
                if (who != null) {
                    p.authorName = who[0];
                    p.authorAvatar = who[1];
                } else {
                    // With no match, author 17 becomes "id17", and zero or negative ids get the
                    // community label; authorAvatar keeps whatever Post.parse set.
                    p.authorName = author > 0 ? "id" + author : "сообщество";
                }
                // The group flag depends only on the sign, whether or not the lookup succeeded.
                p.authorIsGroup = author < 0;
                posts.add(p);
            }
        }
        return posts;
    }
}
