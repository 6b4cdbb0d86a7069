/*
 * Maps a user-profile JSON object to a User. It reads the names, avatar, status, relation code,
 * free-text profile fields, city, birth date and the counters block. Absent names default to empty
 * strings, other absent strings become null, and absent numbers become 0. relationLabel turns the
 * relation code into a Russian label, and pickPhoto chooses the avatar URL.
 */
package org.welrodor.model;

import org.json.JSONObject;

public class User {
    public long id;
    public String firstName = "", lastName = "";
    public String avatar;
    public String status;
    public String screenName;
    public boolean online;
    public int sex;
    public int relation;        // 1=не женат, 4=женат и т.п. (см. relationLabel)
    public long regDate;
    public String nickname;
    public String politics, email, telegram, interests, music, movies, tv, books,
            quotes, games, about;
    public String city, hometown, bdate;

    // counters
    public int friends, followers, photos, videos;

    /**
     * trim removes the separating space when one name part is empty.
     */
    public String name() { return (firstName + " " + lastName).trim(); }

    /**
     * Codes 1 to 7 have labels. Code 0, which is the value when relation is absent, and any other
     * code return null, so callers must handle a null result.
     */
    public static String relationLabel(int code) {
        switch (code) {
            case 1: return "Не женат / не замужем";
            case 2: return "Есть друг / есть подруга";
            case 3: return "Помолвлен(а)";
            case 4: return "Женат / замужем";
            case 5: return "Всё сложно";
            case 6: return "В активном поиске";
            case 7: return "Влюблён(а)";
            default: return null;
        }
    }

    public static User parse(JSONObject o) {
        User u = new User();
        u.id = o.optLong("id");
        u.firstName = o.optString("first_name", "");
        u.lastName = o.optString("last_name", "");
        u.avatar = pickPhoto(o);
        u.status = o.optString("status", null);
        u.screenName = o.optString("screen_name", null);
        // online is true only when the value is exactly 1.
        u.online = o.optInt("online") == 1;
        u.sex = o.optInt("sex");
        u.relation = o.optInt("relation");
        u.regDate = o.optLong("reg_date");
        u.nickname = o.optString("nickname", null);
        u.politics = o.optString("politics", null);
        u.email = o.optString("email", null);
        u.telegram = o.optString("telegram", null);
        u.interests = o.optString("interests", null);
        u.music = o.optString("music", null);
        u.movies = o.optString("movies", null);
        u.tv = o.optString("tv", null);
        u.books = o.optString("books", null);
        u.quotes = o.optString("quotes", null);
        u.games = o.optString("games", null);
        u.about = o.optString("about", null);

        JSONObject city = o.optJSONObject("city");
        if (city != null) {
            // Reads the city key first and falls back to title when that is missing or empty. If
            // there is no city object, city stays null.
            String nm = city.optString("city", null);
            if (nm == null || nm.isEmpty()) nm = city.optString("title", null);
            u.city = nm;
        }
        u.hometown = o.optString("hometown", null);
        u.bdate = o.optString("bdate", null);

        JSONObject c = o.optJSONObject("counters");
        if (c != null) {
            // Without a counters object all four counts stay 0, which cannot be told apart from
            // real zeros.
            u.friends = c.optInt("friends");
            u.followers = c.optInt("followers");
            u.photos = c.optInt("photos");
            u.videos = c.optInt("videos");
        }
        return u;
    }

    public static String pickPhoto(JSONObject o) {
        // Returns the first non-empty URL in this key order, e.g. a profile with only photo_50
        // gives that URL. If none of the keys is present, the result is null.
        for (String k : new String[]{"photo_200", "photo_100", "photo_max", "photo_max_orig", "photo_50"}) {
            String v = o.optString(k, null);
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }
}
