/*
 * Parses one audio-track JSON object into a Track. Missing text fields become empty and missing
 * numbers become 0. label builds the display string from artist and title.
 */
package org.welrodor.model;

import org.json.JSONObject;

/** Трек из музыкотеки. */
public class Track {
    public long id;
    public long ownerId;
    public String artist = "";
    public String title = "";
    public int duration;
    public String url;          // прямая ссылка; заглушки nomusic отбрасываются
    public boolean explicit;
    public long lyricsId;

    public static Track parse(JSONObject o) {
        Track t = new Track();
        t.id = o.optLong("id");
        t.ownerId = o.optLong("owner_id");
        t.artist = o.optString("artist", "");
        t.title = o.optString("title", "");
        t.duration = o.optInt("duration");
        t.explicit = o.optBoolean("explicit", false);
        t.lyricsId = o.optLong("lyrics_id");
        String u = o.optString("url", null);
        // Any url that is null, empty or contains nomusic leaves the field null.
        if (u != null && !u.isEmpty() && !u.contains("nomusic")) t.url = u;
        return t;
    }

    /**
     * Omits the dash when artist is empty, so artist "" with title "Intro" gives just "Intro".
     */
    public String label() { return artist.isEmpty() ? title : artist + " — " + title; }
}
