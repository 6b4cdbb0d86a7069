/*
 * Parses one video JSON object into a VideoItem with a direct file URL, a player page link and a
 * thumbnail. The direct URL comes first from the files object, then from top-level keys whose
 * value contains http. The thumbnail is tried from image, photo_320, photo_130 and first_frame in
 * turn. playableDirect reports whether a direct URL was found.
 */
package org.welrodor.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoItem {
    public long id;
    public long ownerId;
    public String title = "";
    public int duration;
    public String thumb;
    public String url;       // прямой mp4 (если есть)
    public String player;    // страница плеера
    public String authorName = "";
    public String authorAvatar;

    /**
     * True only when parse stored a non-empty direct URL.
     */
    public boolean playableDirect() { return url != null && !url.isEmpty(); }

    public static VideoItem parse(JSONObject o) {
        VideoItem v = new VideoItem();
        v.id = o.optLong("id");
        v.ownerId = o.optLong("owner_id");
        v.title = o.optString("title", "");
        v.duration = o.optInt("duration");
        v.player = o.optString("player", null);

        // прямые файлы качества
        JSONObject files = o.optJSONObject("files");
        if (files != null) {
            // Keys are tried in this order and the first non-empty value is kept.
            for (String k : new String[]{"mp4_720", "mp4_480", "mp4_360", "mp4_240"}) {
                String u = files.optString(k, null);
                if (u != null && !u.isEmpty()) { v.url = u; break; }
            }
        }
        // This fallback runs only when files gave nothing. It requires the substring http, so a
        // bare or relative value is skipped.
        if (v.url == null) {
            for (String k : new String[]{"url", "video_url", "mp4_720", "mp4_480", "mp4_360", "mp4_240"}) {
                String u = o.optString(k, null);
                if (u != null && !u.isEmpty() && u.contains("http")) { v.url = u; break; }
            }
        }

        // превью: "image" может быть строкой (URL) или массивом вариантов {height,url}
        v.thumb = thumbOf(o, "image");
        if (v.thumb == null) v.thumb = thumbOf(o, "photo_320");
        if (v.thumb == null) v.thumb = thumbOf(o, "photo_130");
        // first_frame is read as a plain string, without the empty-string check that thumbOf
        // applies.
        if (v.thumb == null) v.thumb = o.optString("first_frame", null);
        return v;
    }

    /**
     * Reads the key either as a string, where an empty string means null, or as an array of
     * variants. Any other type or a missing key gives null.
     */
    private static String thumbOf(JSONObject o, String key) {
        Object raw = o.opt(key);
        if (raw instanceof String) {
            String s = (String) raw;
            return s.isEmpty() ? null : s;
        }
        if (raw instanceof JSONArray) {
            JSONArray arr = (JSONArray) raw;
            // берём самый крупный вариант не выше 720px
            String best = null; int bestH = -1;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject s = arr.optJSONObject(i);
                if (s == null) continue;
                String u = s.optString("url", null);
                int h = s.optInt("height", 0);
                // The >= comparison gives ties to the later entry. Variants without a height count
                // as 0, and entries without a url are skipped. Example: heights 360, 1080 and 720
                // give the 720 URL. If every variant is taller than 720, the result is null.
                if (u != null && (h >= bestH && h <= 720)) { best = u; bestH = h; }
            }
            return best;
        }
        return null;
    }
}
