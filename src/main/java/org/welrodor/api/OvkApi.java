/*
 * Sends form-encoded POSTs to {server}/method/{name}, adding the session token and the API
 * version. It parses the JSON envelope, turns an error object into ApiException and otherwise
 * unwraps the response field into a JSONObject. The async call overload runs the blocking one on a
 * shared pool and posts the result to the main looper. A photo upload chains three requests: an
 * API call for an upload URL, a multipart post of the file bytes to that URL, and a save call that
 * forwards the server, photo and hash fields from the upload answer. Token fetches and long-poll
 * reads use the same request helper as GETs.
 */
package org.welrodor.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Клиент VK-совместимого API сервера OpenVK. */
public final class OvkApi {
    /**
     * Sent as the v parameter on every method call, after the caller's own params.
     */
    private static final String VERSION = "5.131";
    /**
     * Cached pool: each async call reuses an idle thread or gets a new one, so a slow request does
     * not hold up the others.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private OvkApi() {}

    /** Both methods run on the main thread. */
    public interface Callback {
        void onSuccess(JSONObject response);
        void onFailure(Exception e);
    }

    /** An error the server reported: error_code and error_msg (or the token endpoint's error). */
    public static class ApiException extends Exception {
        public final int code;
        public ApiException(int code, String message) { super(message); this.code = code; }
    }

    /** Runs the call on a worker thread and reports on the main thread. */
    public static void call(String method, Map<String, String> params, Callback cb) {
        // Catching Exception covers IOException, JSONException, ApiException and runtime errors
        // alike, so the callback gets exactly one of onSuccess or onFailure.
        POOL.execute(() -> {
            Handler main = new Handler(Looper.getMainLooper());
            try {
                JSONObject r = call(method, params);
                main.post(() -> cb.onSuccess(r));
            } catch (Exception e) {
                main.post(() -> cb.onFailure(e));
            }
        });
    }

    /**
     * Blocking call. An object response comes back as is, an array as {"items": [...]}, a number
     * or string as {"value": ...}.
     */
    public static JSONObject call(String method, Map<String, String> params)
            throws IOException, JSONException, ApiException {
        // Session is read once per call, so server and token are the ones current when the call
        // starts; a null token sends the request without access_token.
        Session s = Session.get();
        StringBuilder body = new StringBuilder();
        // Caller params come first, in map iteration order, and add drops null values. If the map
        // itself holds access_token or v, the appended ones follow as duplicate keys.
        if (params != null) for (Map.Entry<String, String> e : params.entrySet()) add(body, e.getKey(), e.getValue());
        if (s.token != null) add(body, "access_token", s.token);
        add(body, "v", VERSION);
        JSONObject o = new JSONObject(request(s.server + "/method/" + method,
                "application/x-www-form-urlencoded", body.toString().getBytes("UTF-8")));
        // An envelope such as {"error":{"error_code":5,"error_msg":"..."}} becomes ApiException(5,
        // msg); a missing error_code reads as 0.
        JSONObject err = o.optJSONObject("error");
        if (err != null) throw new ApiException(err.optInt("error_code"), err.optString("error_msg"));
        // Wrapping examples: response [1,2] returns {"items":[1,2]}, and response 1 returns
        // {"value":1}. If response is absent, opt gives null and put with a null value removes the
        // key, so an empty object comes back.
        Object r = o.opt("response");
        if (r instanceof JSONObject) return (JSONObject) r;
        JSONObject w = new JSONObject();
        if (r instanceof JSONArray) w.put("items", r);
        else w.put("value", r);
        return w;
    }

    /** Direct auth: returns the JSON with access_token and user_id, or throws the server's error. */
    public static JSONObject fetchToken(String server, String user, String pass, String code)
            throws IOException, JSONException, ApiException {
        // Credentials travel in the query string of a GET to {server}/token; the server comes from
        // the argument, not from Session.
        StringBuilder q = new StringBuilder("grant_type=password");
        add(q, "username", user);
        add(q, "password", pass);
        q.append("&2fa_supported=1");
        // A null or empty code is left out, so a first attempt goes without a 2FA code and a retry
        // can add one.
        if (code != null && !code.isEmpty()) add(q, "code", code);
        JSONObject o = new JSONObject(request(server + "/token?" + q, null, null));
        // Token errors use a flat shape: error_description is preferred and error is the fallback
        // text; the code is -1 when the server sends none.
        if (o.has("error"))
            throw new ApiException(o.optInt("error_code", -1), o.optString("error_description", o.optString("error")));
        return o;
    }

    public static JSONObject uploadWallPhoto(long userId, File f) throws IOException, JSONException, ApiException {
        return uploadPhoto("photos.getWallUploadServer", "photos.saveWallPhoto", userId, f);
    }

    public static JSONObject uploadMessagePhoto(long userId, File f) throws IOException, JSONException, ApiException {
        return uploadPhoto("photos.getMessagesUploadServer", "photos.saveMessagesPhoto", userId, f);
    }

    /** Upload server -> multipart post -> save; returns the saved photo (owner_id, id). */
    private static JSONObject uploadPhoto(String serverMethod, String saveMethod, long userId, File f)
            throws IOException, JSONException, ApiException {
        // optString yields an empty string for a missing upload_url, and the next check catches it
        // before any file is read.
        String url = call(serverMethod, new HashMap<>()).optString("upload_url");
        if (url.isEmpty()) throw new IOException("нет upload_url");
        byte[] data;
        // The whole file is read into memory and then copied again into the multipart body, so
        // peak memory is about twice the file size.
        try (InputStream in = new FileInputStream(f)) { data = readAll(in); }
        JSONObject up = new JSONObject(postMultipart(url, "photo", f.getName(), data));
        Map<String, String> p = new HashMap<>();
        p.put("user_id", String.valueOf(userId));
        // The values the upload server returned are passed back unchanged; absent ones become
        // empty strings instead of failing here.
        p.put("server", up.optString("server"));
        p.put("photo", up.optString("photo"));
        p.put("hash", up.optString("hash"));
        // call wraps the save method's array response as items; only the first saved photo is
        // returned.
        JSONArray items = call(saveMethod, p).optJSONArray("items");
        if (items == null || items.length() == 0) throw new IOException("сервер не сохранил фото");
        return items.getJSONObject(0);
    }

    /** Posts one file as multipart/form-data and returns the response body. */
    public static String postMultipart(String url, String field, String fileName, byte[] data) throws IOException {
        // The nanoTime suffix gives each call its own boundary string.
        String b = "----welrodor" + System.nanoTime();
        // The content type is guessed from the file extension, e.g. photo.jpg gives image/jpeg;
        // unknown extensions fall back to application/octet-stream below.
        String type = URLConnection.guessContentTypeFromName(fileName);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\""
                + fileName + "\"\r\nContent-Type: " + (type != null ? type : "application/octet-stream")
                + "\r\n\r\n").getBytes("UTF-8"));
        bos.write(data);
        // The closing delimiter, the boundary followed by --, ends the single part.
        bos.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
        return request(url, "multipart/form-data; boundary=" + b, bos.toByteArray());
    }

    /** GET of a full URL whose answer is JSON (long poll). */
    public static JSONObject rawGet(String url) throws IOException, JSONException {
        return new JSONObject(request(url, null, null));
    }

    /**
     * Null values are skipped entirely. The ampersand is added only after existing text, so
     * grant_type=password gets &username=... appended. Keys and values are URL-encoded as UTF-8,
     * where a space becomes +.
     */
    private static void add(StringBuilder sb, String k, String v) throws IOException {
        if (v == null) return;
        if (sb.length() > 0) sb.append('&');
        sb.append(URLEncoder.encode(k, "UTF-8")).append('=').append(URLEncoder.encode(v, "UTF-8"));
    }

    /** GET when body is null, else POST; error statuses still return their body. */
    private static String request(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The read timeout is set above the long-poll wait, so an answer that arrives on time is
        // not cut off.
        c.setConnectTimeout(15000);
        c.setReadTimeout(40000); // long poll waits up to 25 s
        try {
            // Without a body no method is set, which leaves the connection's default GET.
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
            }
            int status = c.getResponseCode();
            // For status 400 and above the body is read from the error stream, so callers can
            // parse the server's JSON error. A null stream becomes an IOException that carries the
            // status, e.g. HTTP 502.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) throw new IOException("HTTP " + status);
            try (InputStream is = in) { return new String(readAll(is), "UTF-8"); }
        } finally {
            // Runs on every path, including after an exception while writing or reading.
            c.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }
}
