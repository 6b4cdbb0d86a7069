/*
 * Shows a conversation's attachments in three tabs (photos, documents, links), fetched page by
 * page from messages.getHistoryAttachments. onCreate wires the tab buttons and the "more" button,
 * then calls setMode("photo"). setMode resets the list and the paging cursor and calls
 * load(false), while the "more" button calls load(true) to send the saved next_from cursor. Each
 * reply is turned into Item objects by parseAttachment and kept in the items list, which
 * MediaAdapter draws as a three-column grid of thumbnails or as a list of title and URL rows. The
 * loading flag and the loadSeq counter together drop overlapping requests and stale replies after
 * a tab switch.
 */
package org.welrodor.ui.msg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.img.ImageLoader;
import org.welrodor.settings.ThemedActivity;
import org.welrodor.settings.Themes;
import org.welrodor.ui.PhotoViewerActivity;

/** Медиафайлы диалога: вкладки Фото / Документы / Ссылки с подгрузкой. */
public class ChatMediaActivity extends ThemedActivity {

    /**
     * Read from the "peer_id" intent extra and falls back to 0 when the extra is absent.
     */
    private long peerId;
    /**
     * Active tab, one of "photo", "doc" or "link". It is sent as media_type and picks the layout
     * manager.
     */
    private String mode = "photo";
    /**
     * Paging cursor from the last reply. It is only ever null or non-empty, and it is reset to
     * null by every setMode call.
     */
    private String nextFrom;
    /**
     * True while a request is in flight. Any load() call during that time is dropped, unless a
     * switch to another tab cleared it.
     */
    private boolean loading;
    /** Number of the latest request; a reply to an earlier one (another tab's) is ignored. */
    private int loadSeq;
    /**
     * Shared by the load callbacks and MediaAdapter. Each item picks its own view type by kind,
     * not by the current tab.
     */
    private final List<Item> items = new ArrayList<>();
    private RecyclerView rv;
    private MediaAdapter adapter;

    /**
     * kind is "photo", "doc" or "link". url holds the thumbnail for photos and the target address
     * otherwise, full holds the largest photo size, and title is used by docs and links.
     */
    private static class Item {
        String kind, url, full, title;
    }

    @Override
    protected void onCreate(@Nullable Bundle b) {
        Themes.apply(this);
        super.onCreate(b);
        setContentView(R.layout.activity_chat_media);

        peerId = getIntent().getLongExtra("peer_id", 0);
        String t = getIntent().getStringExtra("title");
        // The layout's own title stays when the extra is missing or empty.
        if (t != null && !t.isEmpty()) ((TextView) findViewById(R.id.tvTitle)).setText(t);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        rv = findViewById(R.id.rvMedia);
        adapter = new MediaAdapter();
        rv.setAdapter(adapter);

        findViewById(R.id.tabPhotos).setOnClickListener(v -> setMode("photo"));
        findViewById(R.id.tabDocs).setOnClickListener(v -> setMode("doc"));
        findViewById(R.id.tabLinks).setOnClickListener(v -> setMode("link"));
        // Appends the next page using nextFrom. The button is hidden whenever there is no cursor.
        findViewById(R.id.btnMore).setOnClickListener(v -> load(true));

        // mode already equals "photo" here, so the clearing branch is skipped. The call still sets
        // the first layout manager and starts the first load.
        setMode("photo");
    }

    /**
     * The active tab gets the chip background and accent colour. Resource 0 removes the background
     * from the other two, which are drawn muted.
     */
    private void styleTabs() {
        int accent = getColor(R.color.blurple), muted = getColor(R.color.text_muted);
        TextView p = findViewById(R.id.tabPhotos), d = findViewById(R.id.tabDocs), l = findViewById(R.id.tabLinks);
        p.setBackgroundResource(mode.equals("photo") ? R.drawable.bg_chip : 0);
        d.setBackgroundResource(mode.equals("doc") ? R.drawable.bg_chip : 0);
        l.setBackgroundResource(mode.equals("link") ? R.drawable.bg_chip : 0);
        p.setTextColor(mode.equals("photo") ? accent : muted);
        d.setTextColor(mode.equals("doc") ? accent : muted);
        l.setTextColor(mode.equals("link") ? accent : muted);
    }

    private void setMode(String m) {
        // On a real tab change the list is emptied and loading is cleared, so the new tab's
        // request is not blocked by one still in flight for the old tab. That old reply is then
        // dropped by the loadSeq check. Tapping the current tab keeps the items and reloads the
        // first page.
        if (!mode.equals(m)) { mode = m; items.clear(); loading = false; if (adapter != null) adapter.notifyDataSetChanged(); }
        nextFrom = null;
        styleTabs();
        // A new layout manager is built on every call: a 3-column grid for photos, a vertical list
        // otherwise.
        rv.setLayoutManager(mode.equals("photo") ? new GridLayoutManager(this, 3)
                : new LinearLayoutManager(this));
        load(false);
    }

    /**
     * With append false the first page is fetched and replaces items on success. With append true
     * the saved cursor is sent and the results are appended. Up to 60 entries are requested each
     * time.
     */
    private void load(boolean append) {
        if (loading) return;
        loading = true;
        // Example: a photo request gets seq 1, then a switch to docs clears loading and starts seq
        // 2. When reply 1 arrives, 1 != 2, so it is ignored and leaves loading untouched.
        final int seq = ++loadSeq;
        Map<String, String> p = new HashMap<>();
        p.put("peer_id", String.valueOf(peerId));
        p.put("media_type", mode);
        p.put("count", "60");
        if (append && nextFrom != null) p.put("start_from", nextFrom);
        OvkApi.call("messages.getHistoryAttachments", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject resp) {
                if (seq != loadSeq) return;
                // The flag is cleared before the lifecycle check, so it is reset on every current
                // response.
                loading = false;
                // Past this point views are touched, so nothing happens once the activity is going
                // away.
                if (isFinishing() || isDestroyed()) return;
                // Old items are cleared only when the reply arrives, so the previous content stays
                // visible while the request runs.
                if (!append) items.clear();
                nextFrom = resp.optString("next_from", null);
                // An empty next_from counts as the end of the list. Example: "" becomes null,
                // which hides the "more" button.
                if (nextFrom != null && nextFrom.isEmpty()) nextFrom = null;
                JSONArray arr = resp.optJSONArray("items");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject it = arr.optJSONObject(i);
                        if (it == null) continue;
                        JSONObject a = it.optJSONObject("attachment");
                        // An entry either wraps its data under "attachment" or is the attachment
                        // object itself.
                        if (a == null) a = it;
                        Item item = parseAttachment(a);
                        if (item != null) items.add(item);
                    }
                }
                adapter.notifyDataSetChanged();
                findViewById(R.id.btnMore).setVisibility(nextFrom != null ? View.VISIBLE : View.GONE);
                // Shown only if nothing is listed after this reply, so an appended page that adds
                // nothing does not trigger it while older items exist.
                if (items.isEmpty()) Toast.makeText(ChatMediaActivity.this, "Пусто", Toast.LENGTH_SHORT).show();
            }
            @Override public void onFailure(Exception e) {
                if (seq != loadSeq) return;
                // Clearing the flag lets the user retry. The items already shown are left as they
                // are.
                loading = false;
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(ChatMediaActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Tries photo, then doc, then link, and returns null when no usable URL is found. The type
     * string names a nested body. A missing type yields "", and then the fields are read from the
     * object itself.
     */
    private Item parseAttachment(JSONObject a) {
        String type = a.optString("type");
        JSONObject body = a.optJSONObject(type);
        if (body == null) body = a; // поля вложения могут лежать прямо в объекте
        Item it = new Item();
        if ("photo".equals(type) || body.has("photo_604") || body.has("photo_130")) {
            it.kind = "photo";
            // full prefers the largest size, from 1280 down to 130. The thumbnail prefers 604,
            // then 130, then the larger sizes. Example: only photo_1280 present with type "photo"
            // gives url and full both equal to photo_1280.
            it.full = firstNonEmpty(body, "photo_1280", "photo_807", "photo_604", "photo_130");
            it.url = firstNonEmpty(body, "photo_604", "photo_130", "photo_807", "photo_1280");
            if (it.url == null) return null;
            if (it.full == null) it.full = it.url;
            return it;
        }
        // Checked before the link branch, so an object with both "ext" and "url" becomes a doc. A
        // missing title falls back to "Документ".
        if ("doc".equals(type) || body.has("ext")) {
            it.kind = "doc";
            it.title = body.optString("title", "Документ");
            it.url = body.optString("url");
            return it.url.isEmpty() ? null : it;
        }
        if ("link".equals(type) || body.has("url")) {
            it.kind = "link";
            // The title falls back to the URL, and to "Ссылка" only if both are missing.
            it.title = body.optString("title", body.optString("url", "Ссылка"));
            it.url = body.optString("url");
            return it.url.isEmpty() ? null : it;
        }
        return null;
    }

    /**
     * Returns the value of the first listed key that is present and non-empty, or null when none
     * is. Key order sets the priority.
     */
    private static String firstNonEmpty(JSONObject o, String... keys) {
        for (String k : keys) {
            String v = o.optString(k, null);
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }

    private class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override public int getItemViewType(int position) {
            // View type 0 for photos and 1 for docs and links.
            return "photo".equals(items.get(position).kind) ? 0 : 1;
        }
        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inf = LayoutInflater.from(parent.getContext());
            if (viewType == 0) {
                ImageView iv = new ImageView(parent.getContext());
                // Square cell sized from the screen width. Example: 1080 px gives 1080/3 - 8 = 352
                // px. With 2 px margins on each side that is 356 px per cell, and three cells take
                // 1068 px.
                int s = parent.getResources().getDisplayMetrics().widthPixels / 3 - 8;
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(s, s);
                lp.setMargins(2, 2, 2, 2);
                iv.setLayoutParams(lp);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return new PhotoVH(iv);
            }
            // The platform two-line row shows the title in text1 and the URL in text2.
            return new DocVH(inf.inflate(android.R.layout.simple_list_item_2, parent, false));
        }
        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
            Item it = items.get(position);
            if (h instanceof PhotoVH) {
                ImageLoader.load(it.url, (ImageView) h.itemView, R.drawable.ic_image_placeholder);
                h.itemView.setOnClickListener(v -> {
                    Intent i = new Intent(ChatMediaActivity.this, PhotoViewerActivity.class);
                    // The grid loads the small url, while the viewer receives the full-size URL.
                    i.putExtra("url", it.full);
                    startActivity(i);
                });
            } else {
                DocVH dh = (DocVH) h;
                dh.t1.setText(it.title);
                dh.t2.setText(it.url);
                // The platform layout's text colours are replaced with the app palette on each
                // bind.
                dh.t1.setTextColor(getColor(R.color.text_primary));
                dh.t2.setTextColor(getColor(R.color.text_muted));
                h.itemView.setOnClickListener(v -> {
                    // ACTION_VIEW on the stored URL. Any exception, such as no app handling it,
                    // becomes a toast instead of a crash.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(it.url))); }
                    catch (Exception e) { Toast.makeText(ChatMediaActivity.this, "Не открыть ссылку", Toast.LENGTH_SHORT).show(); }
                });
            }
        }
        @Override public int getItemCount() { return items.size(); }
        class PhotoVH extends RecyclerView.ViewHolder { PhotoVH(View v) { super(v); } }
        class DocVH extends RecyclerView.ViewHolder {
            final TextView t1, t2;
            DocVH(View v) {
                super(v);
                t1 = v.findViewById(android.R.id.text1);
                t2 = v.findViewById(android.R.id.text2);
            }
        }
    }
}
