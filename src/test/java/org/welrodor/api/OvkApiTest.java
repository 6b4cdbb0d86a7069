/*
 * Checks OvkApi against the stub server: the blocking call and the callback form, how the answer
 * is unwrapped, which errors carry which codes, and how token requests fail. The tests use
 * AppTest's signIn and api helpers; the private async helper waits on the main looper for the
 * callback and records whether it ran on the main thread.
 */
package org.welrodor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.welrodor.AppTest;

/** OvkApi's rules against the stand-in: response shapes, API errors, token errors, transport failure. */
public class OvkApiTest extends AppTest {

    @Test public void responseShapesAndEncodedParams() throws Exception {
        signIn("anna", "anna123");
        // An object comes back as it is.
        JSONObject friends = api("friends.get");
        assertEquals(2, friends.getInt("count"));
        // An array under "items".
        JSONArray users = api("users.get", "user_ids", "1,2").getJSONArray("items");
        assertEquals("Анна", users.getJSONObject(0).getString("first_name"));
        assertEquals("Борис", users.getJSONObject(1).getString("first_name"));
        // A number under "value".
        long t = api("utils.getServerTime").getLong("value");
        // Server time is in seconds; anything within a minute of the local clock passes.
        assertTrue(Math.abs(t - System.currentTimeMillis() / 1000) < 60);
        // Text with reserved characters reaches the server whole.
        String text = "Чай & кофе = 1+1? 100%";
        // The post is read back by the id "1_<post_id>" on anna's wall, and its text must equal
        // the sent text exactly.
        long id = api("wall.post", "message", text).getLong("post_id");
        JSONObject post = api("wall.getById", "posts", "1_" + id).getJSONArray("items").getJSONObject(0);
        assertEquals(text, post.getString("text"));
    }

    @Test public void callbackOnMainThreadWithResultOrApiError() throws Exception {
        signIn("anna", "anna123");
        Object ok = async("users.get", "user_ids", "4");
        assertEquals("Глеб", ((JSONObject) ok).getJSONArray("items").getJSONObject(0).getString("first_name"));
        // An unknown method gives code 3, and a wall.post whose message is only spaces gives 100.
        assertApiError(async("no.such.method"), 3);
        assertApiError(async("wall.post", "message", "  "), 100);
        // A bad or missing token is the server's error 5.
        Session.get().token = "bad";
        assertApiError(async("users.get"), 5);
        Session.get().token = null;
        // With no token at all, the blocking form throws ApiException with the same code 5.
        try { api("users.get"); fail(); } catch (OvkApi.ApiException e) { assertEquals(5, e.code); }
    }

    @Test public void tokenErrors() throws Exception {
        String url = server.url();
        // A wrong password gives code 28 along with the server's message text.
        try { OvkApi.fetchToken(url, "anna", "wrong", null); fail(); }
        catch (OvkApi.ApiException e) { assertEquals(28, e.code); assertEquals("Wrong username or password", e.getMessage()); }
        // The 2FA account: no code and a wrong code both give 1000, the right code a token.
        for (String code : new String[] {null, "", "000000"}) {
            // The empty string is checked as well, alongside null and a wrong code.
            try { OvkApi.fetchToken(url, "vera", "vera123", code); fail(code); }
            catch (OvkApi.ApiException e) { assertEquals(1000, e.code); }
        }
        JSONObject r = OvkApi.fetchToken(url, "vera", "vera123", "123456");
        // The returned user id and token belong to vera, user 3, and users.get with that token
        // returns her.
        assertEquals(3, r.getLong("user_id"));
        Session.get().token = r.getString("access_token");
        assertEquals("Вера", api("users.get").getJSONArray("items").getJSONObject(0).getString("first_name"));
    }

    @Test public void transportFailureIsItsOwnException() throws Exception {
        signIn("anna", "anna123");
        // With the server stopped the connection fails: the callback gets an IOException instead
        // of an ApiException, and fetchToken throws one.
        server.stop();
        Object r = async("users.get");
        assertTrue(String.valueOf(r), r instanceof IOException);
        try { OvkApi.fetchToken(server.url(), "anna", "anna123", null); fail(); } catch (IOException expected) { }
    }

    private static void assertApiError(Object r, int code) {
        assertTrue(String.valueOf(r), r instanceof OvkApi.ApiException);
        assertEquals(code, ((OvkApi.ApiException) r).code);
    }

    /** The callback form; what it delivered, or "off main" when it was called elsewhere. */
    private static Object async(String method, String... kv) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        // A one-element array lets the anonymous callback store its result, because captured
        // locals must be effectively final.
        Object[] out = new Object[1];
        OvkApi.call(method, p, new OvkApi.Callback() {
            // A callback that runs off the main thread stores "off main", so the later instanceof
            // or cast check fails and shows that text.
            @Override public void onSuccess(JSONObject r) { out[0] = onMain() ? r : "off main"; }
            @Override public void onFailure(Exception e) { out[0] = onMain() ? e : "off main"; }
        });
        idleUntil(() -> out[0] != null);
        return out[0];
    }

    private static boolean onMain() { return Looper.myLooper() == Looper.getMainLooper(); }
}
