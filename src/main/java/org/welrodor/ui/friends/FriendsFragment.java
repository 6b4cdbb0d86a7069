/*
 * Shows the signed-in user's friends and incoming friend requests in one list and lets the user
 * act on them. load() starts two independent requests, friends.getRequests and friends.get, which
 * fill the adapter's request and friend sections separately. Each reply may carry full profiles or
 * bare ids; bare ids trigger a follow-up users.get call before the adapter is updated. Taps and
 * long presses from FriendsAdapter arrive through the Listener methods. Those methods open the
 * profile, chat or gift screens, or call friendAction, which reloads both lists after a successful
 * change.
 */
package org.welrodor.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.api.Session;
import org.welrodor.model.User;
import org.welrodor.ui.gifts.GiftActivity;
import org.welrodor.ui.msg.ChatActivity;
import org.welrodor.ui.profile.ProfileActivity;

/** «Друзья»: список друзей и входящих заявок. */
public class FriendsFragment extends Fragment implements FriendsAdapter.Listener {

    /**
     * Assigned in onViewCreated; the API callbacks use it to stop the pull-to-refresh spinner.
     */
    private SwipeRefreshLayout refresh;
    private FriendsAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle b) {
        return inflater.inflate(R.layout.fragment_friends, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        refresh = v.findViewById(R.id.refresh);
        RecyclerView rv = v.findViewById(R.id.list);
        // The fragment itself is the adapter's Listener, so row taps come back to onOpen,
        // onAccept, onDecline and onFriendLong.
        adapter = new FriendsAdapter(this);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setAdapter(adapter);
        refresh.setOnRefreshListener(this::load);
        // The spinner is switched on by hand for the first load, because a programmatic load()
        // does not trigger the refresh listener.
        refresh.setRefreshing(true);
        load();
    }

    /**
     * The two requests run independently, and neither waits for the other; whichever reply comes
     * first stops the spinner.
     */
    private void load() {
        loadRequests();
        loadFriends();
    }

    private void loadRequests() {
        Map<String, String> p = new HashMap<>();
        p.put("count", "100"); p.put("offset", "0");
        p.put("extended", "1");
        p.put("fields", "photo_200,online,status");
        OvkApi.call("friends.getRequests", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                // Callbacks may arrive after the fragment is detached, and requireContext() would
                // then throw, so the reply is dropped.
                if (!isAdded()) return;
                refresh.setRefreshing(false);
                List<User> reqs = new ArrayList<>();
                JSONArray items = r.optJSONArray("items");
                if (items != null) {
                    // Если items пришёл как массив id (числа), а не как профили,
                    // подгружаем профили через users.get.
                    boolean objects = items.length() > 0
                            && items.optJSONObject(0) != null
                            && items.optJSONObject(0).has("first_name");
                    if (objects) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject u = items.optJSONObject(i);
                            if (u != null) reqs.add(User.parse(u));
                        }
                    } else {
                        List<Long> ids = new ArrayList<>();
                        for (int i = 0; i < items.length(); i++) {
                            Object o = items.opt(i);
                            if (o instanceof Number) ids.add(((Number) o).longValue());
                        }
                        // This adds profiles to reqs asynchronously and pushes them to the adapter
                        // itself once users.get answers.
                        resolveIds(ids, reqs);
                    }
                }
                // In the id branch this first shows an empty request list, which resolveIds
                // replaces later.
                adapter.setRequests(reqs);
            }
            @Override public void onFailure(Exception e) { if (isAdded()) refresh.setRefreshing(false); }
        });
    }

    /** Подтягивает полные профили для списка id (когда сервер вернул голые числа). */
    private void resolveIds(List<Long> ids, List<User> out) {
        // With no ids, no request is sent and the caller's empty list stays on screen.
        if (ids.isEmpty()) return;
        StringBuilder csv = new StringBuilder();
        // Joins the ids with commas, e.g. [5, 12, 40] becomes "5,12,40".
        for (long id : ids) { if (csv.length() > 0) csv.append(','); csv.append(id); }
        Map<String, String> p = new HashMap<>();
        p.put("user_ids", csv.toString());
        p.put("fields", "photo_200,online,status");
        OvkApi.call("users.get", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                if (!isAdded()) return;
                JSONArray arr = r.optJSONArray("items");
                if (arr != null)
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject u = arr.optJSONObject(i);
                        if (u != null) out.add(User.parse(u));
                    }
                adapter.setRequests(out);
            }
            @Override public void onFailure(Exception e) { /* список заявок останется пустым */ }
        });
    }

    private void loadFriends() {
        Map<String, String> p = new HashMap<>();
        // Asks for the current session user's own friends, up to 1000 of them.
        p.put("user_id", String.valueOf(Session.get().userId));
        p.put("count", "1000"); p.put("offset", "0");
        p.put("fields", "photo_200,online,status");
        OvkApi.call("friends.get", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                if (!isAdded()) return;
                refresh.setRefreshing(false);
                List<User> friends = new ArrayList<>();
                JSONArray items = r.optJSONArray("items");
                // A missing or empty items array counts as not-objects and falls through to the id
                // path, which then shows an empty list.
                boolean objects = items != null && items.length() > 0
                        && items.optJSONObject(0) != null
                        && items.optJSONObject(0).has("first_name");
                if (objects) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject u = items.optJSONObject(i);
                        if (u != null) friends.add(User.parse(u));
                    }
                    adapter.setFriends(friends);
                    return;
                }
                // Сервер вернул только id (числа или {id:...}) — дотягиваем профили через users.get.
                List<Long> ids = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        Object o = items.opt(i);
                        if (o instanceof Number) ids.add(((Number) o).longValue());
                        else if (o instanceof JSONObject) {
                            // optLong returns 0 when "id" is missing, so the id > 0 check skips
                            // such entries.
                            long id = ((JSONObject) o).optLong("id");
                            if (id > 0) ids.add(id);
                        }
                    }
                }
                if (ids.isEmpty()) { adapter.setFriends(friends); return; }
                StringBuilder csv = new StringBuilder();
                for (long id : ids) { if (csv.length() > 0) csv.append(','); csv.append(id); }
                Map<String, String> p2 = new HashMap<>();
                p2.put("user_ids", csv.toString());
                p2.put("fields", "photo_200,online,status");
                OvkApi.call("users.get", p2, new OvkApi.Callback() {
                    @Override public void onSuccess(JSONObject r2) {
                        if (!isAdded()) return;
                        JSONArray arr = r2.optJSONArray("items");
                        if (arr != null)
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject u = arr.optJSONObject(i);
                                if (u != null) friends.add(User.parse(u));
                            }
                        adapter.setFriends(friends);
                    }
                    @Override public void onFailure(Exception e) {
                        if (!isAdded()) return;
                        // The list is still set (possibly empty) so the screen does not keep old
                        // data, and the error is shown as a toast.
                        adapter.setFriends(friends);
                        Toast.makeText(requireContext(), "Не удалось загрузить профили: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
            @Override public void onFailure(Exception e) {
                if (!isAdded()) return;
                refresh.setRefreshing(false);
                Toast.makeText(requireContext(), "Не удалось загрузить друзей: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Passes only the user id; the profile screen loads everything else itself.
     */
    @Override public void onOpen(User u) {
        Intent i = new Intent(requireContext(), ProfileActivity.class);
        i.putExtra("user_id", u.id);
        startActivity(i);
    }

    @Override public void onAccept(User u) { friendAction("friends.add", u.id, "Теперь вы друзья"); }
    /**
     * Declining a request uses friends.delete, the same method used to remove an existing friend.
     */
    @Override public void onDecline(User u) { friendAction("friends.delete", u.id, "Заявка скрыта"); }

    @Override public void onFriendLong(User u) {
        AlertDialog.Builder b = new AlertDialog.Builder(requireContext());
        b.setTitle(u.name());
        b.setItems(new CharSequence[]{ "Открыть профиль", "Написать сообщение",
                        "Подарить подарок", "Удалить из друзей" },
                (dialog, which) -> {
                    // which is the index in the item array: 0 profile, 1 chat, 2 gift; any other
                    // index, i.e. 3, removes the friend.
                    if (which == 0) onOpen(u);
                    else if (which == 1) {
                        Intent i = new Intent(requireContext(), ChatActivity.class);
                        i.putExtra("peer_id", u.id);
                        i.putExtra("title", u.name());
                        i.putExtra("avatar", u.avatar);
                        startActivity(i);
                    } else if (which == 2) {
                        Intent g = new Intent(requireContext(), GiftActivity.class);
                        g.putExtra("user_id", u.id);
                        g.putExtra("name", u.name());
                        startActivity(g);
                    } else friendAction("friends.delete", u.id, "Удалён из друзей");
                });
        b.show();
    }

    /**
     * Sends method with only user_id. On success it shows okMsg and calls load(), so both the
     * requests and the friends list reflect the change.
     */
    private void friendAction(String method, long userId, String okMsg) {
        Map<String, String> p = new HashMap<>();
        p.put("user_id", String.valueOf(userId));
        OvkApi.call(method, p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), okMsg, Toast.LENGTH_SHORT).show();
                load();
            }
            @Override public void onFailure(Exception e) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
