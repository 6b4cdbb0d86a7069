/*
 * Lists the signed-in user's communities and opens a community's wall when one is tapped. onCreate
 * builds a GroupsAdapter whose click callback starts GroupWallActivity with the group's id and
 * name, then calls load. load fetches up to 200 groups in a single groups.get request at offset 0
 * and passes the parsed items to the adapter; no further pages are requested.
 */
package org.welrodor.ui.groups;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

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
import org.welrodor.api.Session;
import org.welrodor.settings.ThemedActivity;
import org.welrodor.settings.Themes;

public class GroupsActivity extends ThemedActivity {

    private GroupsAdapter adapter;

    /**
     * Receives the raw JSON object of the tapped group.
     */
    public interface ClickListener { void onOpen(JSONObject group); }

    @Override protected void onCreate(Bundle b) {
        Themes.apply(this);
        super.onCreate(b);
        setContentView(R.layout.activity_groups);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        RecyclerView rv = findViewById(R.id.list);
        // A group without "id" is opened with id 0, and a missing name falls back to the default
        // title.
        adapter = new GroupsAdapter(g -> {
            Intent i = new Intent(this, GroupWallActivity.class);
            i.putExtra("group_id", g.optLong("id"));
            i.putExtra("name", g.optString("name", "Группа"));
            startActivity(i);
        });
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        load();
    }

    private void load() {
        Map<String, String> p = new HashMap<>();
        // The user id comes from the current Session, so the list shows that account's groups.
        p.put("user_id", String.valueOf(Session.get().userId));
        p.put("count", "200"); p.put("offset", "0");
        p.put("extended", "1"); p.put("fields", "photo_100,photo_200,members_count");
        OvkApi.call("groups.get", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                if (isFinishing() || isDestroyed()) return;
                List<JSONObject> list = new ArrayList<>();
                JSONArray items = r.optJSONArray("items");
                // A missing "items" array and any entry that is not a JSON object are skipped. An
                // empty result still clears the adapter and shows the empty-list toast.
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject g = items.optJSONObject(i);
                    if (g != null) list.add(g);
                }
                adapter.set(list);
                if (list.isEmpty()) Toast.makeText(GroupsActivity.this, "Список групп пуст", Toast.LENGTH_SHORT).show();
            }
            @Override public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(GroupsActivity.this, "Ошибка: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
