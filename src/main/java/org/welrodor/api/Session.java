/*
 * Holds the signed-in account (server address, token, user id, name and avatar) in one
 * process-wide instance and mirrors it to a private SharedPreferences file. load copies the stored
 * values into the fields, save writes every field back, and logout clears the account fields and
 * then saves. loggedIn only checks that the token is non-empty.
 */
package org.welrodor.api;

import android.content.Context;
import android.content.SharedPreferences;

/** Состояние сессии + простое хранилище в SharedPreferences. */
public class Session {
    private static final String PREFS = "welrodor";
    private static Session inst;

    public String server = "https://openvk.org";
    public String token;
    public long userId;
    public String firstName = "", lastName = "";
    public String avatar;

    /**
     * Creates the single shared instance on first use. It is synchronized, so two concurrent first
     * calls cannot create two instances. The fields keep their defaults until load is called with
     * a Context.
     */
    public static synchronized Session get() {
        if (inst == null) inst = new Session();
        return inst;
    }

    public boolean loggedIn() { return token != null && !token.isEmpty(); }

    public void load(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Falls back to the current field value, so the built-in server default survives when
        // nothing has been stored yet.
        server = p.getString("server", server);
        token = p.getString("token", null);
        userId = p.getLong("user_id", 0);
        firstName = p.getString("first_name", "");
        lastName = p.getString("last_name", "");
        avatar = p.getString("avatar", null);
    }

    public void save(Context ctx) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("server", server)
                .putString("token", token)
                .putLong("user_id", userId)
                .putString("first_name", firstName)
                .putString("last_name", lastName)
                .putString("avatar", avatar)
                .apply();
    }

    public void logout(Context ctx) {
        // The server field is not reset, so the chosen server remains after logout.
        token = null; userId = 0; firstName = ""; lastName = ""; avatar = null;
        save(ctx);
    }

    /**
     * trim drops the joining space when a part is empty, e.g. first "Ann" and an empty last name
     * give "Ann".
     */
    public String fullName() { return (firstName + " " + lastName).trim(); }
}
