/*
 * Lets the user pick and send a gift to the user named in the launching intent. The screen has two
 * levels driven by the inCategory flag: the category list from gifts.getCategories and, after a
 * category tap, its gifts from gifts.getGiftsInCategory. One GiftAdapter shows either level, and
 * its isCategory flag decides how rows are drawn and what a tap means. A tapped gift opens a
 * confirmation dialog that calls gifts.send and closes the screen on success.
 */
package org.welrodor.ui.gifts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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

/**
 * Магазин подарков: категории → подарки → отправка (gifts.getCategories /
 * gifts.getGiftsInCategory / gifts.send).
 */
public class GiftActivity extends ThemedActivity {

    private TextView tvTitle;
    private GiftAdapter adapter;
    /**
     * Read from the "user_id" extra, defaulting to 0 when absent; sent as the recipient in
     * gifts.send.
     */
    private long targetUserId;
    private String targetName;
    /**
     * The category whose gifts are shown; loadGifts sends it as the "id" parameter.
     */
    private long categoryId;
    /**
     * True while gifts of a category are listed. Back uses it to return to categories instead of
     * closing, and loadGifts uses it to drop late replies.
     */
    private boolean inCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick it up.
        Themes.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift);

        targetUserId = getIntent().getLongExtra("user_id", 0);
        targetName = getIntent().getStringExtra("name");

        findViewById(R.id.btnBack).setOnClickListener(v -> {
            if (inCategory) { inCategory = false; loadCategories(); }
            else finish();
        });
        tvTitle = findViewById(R.id.tvTitle);
        RecyclerView rv = findViewById(R.id.list);

        adapter = new GiftAdapter(this::onItemTap);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        loadCategories();
    }

    /**
     * The adapter's isCategory flag tells which level the tapped item belongs to.
     */
    private void onItemTap(JSONObject item, boolean isCategory) {
        if (isCategory) {
            categoryId = item.optLong("id");
            inCategory = true;
            loadGifts();
        } else {
            confirmSend(item);
        }
    }

    private void loadCategories() {
        // Falls back to the id when no name extra was given, e.g. id 42 gives "Подарок для id42".
        tvTitle.setText("Подарок для " + (targetName == null ? "id" + targetUserId : targetName));
        Map<String, String> p = new HashMap<>();
        p.put("extended", "1");
        OvkApi.call("gifts.getCategories", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                // Replies arriving after the activity is closing are ignored, so no toast or
                // adapter update touches a dead screen.
                if (isFinishing() || isDestroyed()) return;
                List<JSONObject> items = itemsOf(r);
                adapter.set(items, true);
                if (items.isEmpty())
                    Toast.makeText(GiftActivity.this, "Категорий подарков нет", Toast.LENGTH_SHORT).show();
            }
            @Override public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(GiftActivity.this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadGifts() {
        Map<String, String> p = new HashMap<>();
        p.put("id", String.valueOf(categoryId));
        OvkApi.call("gifts.getGiftsInCategory", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                // A reply that arrives after Back left the category is dropped.
                if (isFinishing() || isDestroyed() || !inCategory) return;
                adapter.set(itemsOf(r), false);
            }
            @Override public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(GiftActivity.this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Accepts either an "items" array or a top-level "response" array. Non-object entries are
     * skipped, and when neither array exists the list is empty.
     */
    private List<JSONObject> itemsOf(JSONObject r) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray items = r.optJSONArray("items");
        if (items == null) items = r.optJSONArray("response");
        if (items != null)
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o != null) out.add(o);
            }
        return out;
    }

    private void confirmSend(JSONObject gift) {
        long giftId = gift.optLong("id");
        // Label falls back from "name" to "title" to "Подарок".
        String name = gift.optString("name", gift.optString("title", "Подарок"));
        // -1 marks a missing price; a price of 0 is still shown.
        int price = gift.optInt("price", -1);
        String msg = "Отправить «" + name + "»";
        if (price >= 0) msg += " (" + price + " голосов)";
        new AlertDialog.Builder(this)
                .setTitle("Подарок")
                .setMessage(msg + "?")
                .setPositiveButton("Отправить", (d, w) -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("user_id", String.valueOf(targetUserId));
                    p.put("gift_id", String.valueOf(giftId));
                    OvkApi.call("gifts.send", p, new OvkApi.Callback() {
                        @Override public void onSuccess(JSONObject r) {
                            Toast.makeText(GiftActivity.this, "Подарок отправлен", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        @Override public void onFailure(Exception e) {
                            Toast.makeText(GiftActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Holds a single list that is either all categories or all gifts; set() replaces both the
     * contents and the mode together.
     */
    static class GiftAdapter extends RecyclerView.Adapter<GiftAdapter.VH> {
        static class VH extends RecyclerView.ViewHolder {
            final ImageView cover; final TextView title, sub;
            VH(View v) {
                super(v);
                cover = v.findViewById(R.id.cover);
                title = v.findViewById(R.id.tvTitle);
                sub = v.findViewById(R.id.tvSub);
            }
        }
        interface Tap { void onTap(JSONObject item, boolean isCategory); }
        private final Tap tap;
        private final List<JSONObject> items = new ArrayList<>();
        private boolean isCategory;

        GiftAdapter(Tap tap) { this.tap = tap; }

        /**
         * Copies the given list's elements into its own list, so later changes to the caller's
         * list do not affect the rows.
         */
        void set(List<JSONObject> list, boolean category) {
            items.clear(); items.addAll(list);
            isCategory = category;
            notifyDataSetChanged();
        }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gift, parent, false);
            return new VH(v);
        }

        @Override public void onBindViewHolder(@NonNull VH h, int i) {
            JSONObject o = items.get(i);
            String title = o.optString("name", o.optString("title", ""));
            if (isCategory) {
                h.title.setText(title.isEmpty() ? "Категория" : title);
                h.sub.setVisibility(View.GONE);
                h.cover.setImageResource(R.drawable.ic_gift);
                // Categories use the bundled icon with padding; gift rows with an image clear it,
                // because recycled views keep whatever padding was set last.
                h.cover.setPadding(12, 12, 12, 12);
            } else {
                h.title.setText(title.isEmpty() ? "Подарок" : title);
                int price = o.optInt("price", -1);
                if (price >= 0) {
                    h.sub.setVisibility(View.VISIBLE);
                    h.sub.setText(price + " голосов");
                } else h.sub.setVisibility(View.GONE);
                // The picture address falls back from image_url to thumb_url to url, and is empty
                // if none is present.
                String img = o.optString("image_url",
                        o.optString("thumb_url", o.optString("url", "")));
                if (!img.isEmpty()) {
                    h.cover.setPadding(0, 0, 0, 0);
                }
                // An empty address shows the placeholder, which also replaces a recycled row's
                // picture.
                ImageLoader.load(img, h.cover, R.drawable.ic_gift);
            }
            // The listener is set on every bind so a recycled row reports its current item.
            h.itemView.setOnClickListener(v -> { if (tap != null) tap.onTap(o, isCategory); });
        }

        @Override public int getItemCount() { return items.size(); }
    }
}
