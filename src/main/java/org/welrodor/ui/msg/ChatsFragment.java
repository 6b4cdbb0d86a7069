/*
 * Runs the messages screen, where one list shows either conversations or friends, group chats sit
 * in a separate rail, and a search box looks for conversations and messages at once.
 * loadConversations fills the main list with one-to-one dialogs and hands group chats to
 * RailAdapter through the shared railItems list. The friends tab loads with friends.get, sometimes
 * followed by users.get. Tapping a friend either opens a dialog or, after the title dialog is
 * confirmed, creates a group chat. Typed text is debounced into runSearch, and the searching flag
 * decides whether late search callbacks and onResume may touch the lists. Every callback that
 * touches views first checks isAdded, because responses can arrive after the fragment is detached.
 */
package org.welrodor.ui.msg;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.imageview.ShapeableImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.api.Session;
import org.welrodor.img.ImageLoader;
import org.welrodor.model.Conversation;
import org.welrodor.model.Message;
import org.welrodor.model.User;
import org.welrodor.ui.friends.FriendsAdapter;

/**
 * Messages tab: the search box filters the conversation list and runs
 * messages.search at the same time. Group chats are shown in a separate rail.
 */
public class ChatsFragment extends Fragment implements ConversationsAdapter.ClickListener {

    /**
     * Pull-to-refresh wrapper; its spinner is started before each load and stopped in that load's
     * callbacks.
     */
    private SwipeRefreshLayout refresh;
    /**
     * Backs the main list on the chats tab; showTab switches the same RecyclerView to
     * friendsAdapter on the friends tab.
     */
    private ConversationsAdapter adapter;
    private RailAdapter railAdapter;
    private FriendsAdapter friendsAdapter;
    private FrameLayout railChats, railNew;
    /**
     * Visible only on the friends tab, and opens the chat-title dialog.
     */
    private TextView btnCreate;
    private EditText etSearch;
    private TextView tvMsgLabel;
    private RecyclerView rvMessages;
    /**
     * Holds message search results, shown in rvMessages only when a search returns at least one
     * message.
     */
    private MessagesAdapter msgAdapter;

    /**
     * True while the friends tab is shown; loadCurrent, onResume and searchDialogs branch on it.
     */
    private boolean newMode;
    /**
     * Set once the title dialog is confirmed; while it is true, tapping a friend creates a chat
     * instead of opening a dialog. showTab and both createChatWith callbacks clear it.
     */
    private boolean creatingChat;
    /**
     * Trimmed title from the last confirmed dialog; when it is empty, no title is sent and a fixed
     * label is used when the new chat is opened.
     */
    private String chatTitle = "";
    private boolean firstResume = true;
    /**
     * True while the box holds a non-empty query. Search callbacks drop their results when it is
     * false, and onResume skips reloading while it is true.
     */
    private boolean searching;

    /**
     * Bound to the main looper, so debounced searches run on the UI thread where views may be
     * changed.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * The last scheduled search, kept so that the next text change can cancel it.
     */
    private Runnable searchPending;

    private final List<Conversation> chatList = new ArrayList<>();
    /**
     * Owned by the fragment and read by RailAdapter; RailAdapter.set replaces its contents
     * wholesale.
     */
    private final List<Conversation> railItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return i.inflate(R.layout.fragment_chats, c, false);
    }

    @Override
    public void onViewCreated(View v, Bundle s) {
        refresh = v.findViewById(R.id.refresh);
        RecyclerView rv = v.findViewById(R.id.list);
        railChats = v.findViewById(R.id.railChats);
        railNew = v.findViewById(R.id.railNew);
        btnCreate = v.findViewById(R.id.btnCreate);

        // The fragment is the conversation click listener, so taps in the main list arrive at
        // onOpen.
        adapter = new ConversationsAdapter(this);
        friendsAdapter = new FriendsAdapter(new FriendsAdapter.Listener() {
            @Override public void onOpen(User u) {
                // A friend tap creates a chat only after the title dialog armed creatingChat;
                // otherwise it opens a one-to-one dialog.
                if (creatingChat) createChatWith(u); else openChatWith(u);
            }
            @Override public void onFriendLong(User u) {}
            @Override public void onAccept(User u) {}
            @Override public void onDecline(User u) {}
        });
        LinearLayoutManager lm = new LinearLayoutManager(requireContext());
        rv.setLayoutManager(lm);
        rv.setAdapter(adapter);

        RecyclerView railList = v.findViewById(R.id.railList);
        railAdapter = new RailAdapter();
        railList.setLayoutManager(new LinearLayoutManager(requireContext()));
        railList.setAdapter(railAdapter);

        // Rail buttons switch tabs; setMode ignores a tap on the tab already shown.
        railChats.setOnClickListener(x -> setMode(false));
        railNew.setOnClickListener(x -> setMode(true));
        btnCreate.setOnClickListener(x -> askChatTitle());

        // One search box: searches conversations and messages together.
        etSearch = v.findViewById(R.id.etSearch);

        tvMsgLabel = v.findViewById(R.id.tvMsgLabel);
        rvMessages = v.findViewById(R.id.rvMessages);
        rvMessages.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Tapping a found message opens its conversation; the title falls back to an empty string
        // so the extra is never null.
        msgAdapter = new MessagesAdapter(null, true);
        msgAdapter.setClickListener(m -> {
            Intent i = new Intent(requireContext(), ChatActivity.class);
            i.putExtra("peer_id", m.peerId);
            i.putExtra("title", m.peerTitle != null ? m.peerTitle : "");
            startActivity(i);
        });
        rvMessages.setAdapter(msgAdapter);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int d) {}
            @Override public void afterTextChanged(Editable s) {
                // Each change cancels the previous pending search, so only text left unchanged for
                // 500 ms is searched; typing "a" then "ab" within that time runs runSearch("ab")
                // once.
                if (searchPending != null) searchHandler.removeCallbacks(searchPending);
                // Trimming makes a whitespace-only query empty, which ends the search and restores
                // the list.
                final String q = s.toString().trim();
                searchPending = () -> runSearch(q);
                // short debounce so messages are searched while the user types
                searchHandler.postDelayed(searchPending, 500);
            }
        });

        // Pull-to-refresh reloads whichever tab is shown, through loadCurrent.
        refresh.setOnRefreshListener(this::loadCurrent);

        // The view loads here, so the resume that follows does not load a second time.
        firstResume = true;
        // The spinner started here is stopped in either loadConversations callback.
        refresh.setRefreshing(true);
        loadConversations();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload the conversations on return, but not while the user is
        // mid-search, so the results are not wiped.
        if (!firstResume && getView() != null && !newMode && !searching) {
            refresh.setRefreshing(true);
            loadConversations();
        }
        // Cleared after the first resume, so every later return to the fragment may reload.
        firstResume = false;
    }

    private void setMode(boolean isNew) {
        // Asking for the tab already shown does nothing, which avoids an extra network load.
        if (newMode == isNew) return;
        showTab(isNew);
        refresh.setRefreshing(true);
        loadCurrent();
    }

    /** Shows the tab's list, button and rail marks without loading it. */
    private void showTab(boolean isNew) {
        newMode = isNew;
        // Switching tabs ends any armed chat creation, so a later friend tap opens a dialog
        // instead of creating a chat.
        creatingChat = false;
        btnCreate.setVisibility(newMode ? View.VISIBLE : View.GONE);
        railChats.setBackgroundResource(newMode ? R.drawable.bg_circle_elev : R.drawable.bg_ring);
        railNew.setBackgroundResource(newMode ? R.drawable.bg_ring : R.drawable.bg_circle_elev);
        // Both tabs share one list view; swapping the adapter shows the other data set without
        // reloading it.
        RecyclerView rv = requireView().findViewById(R.id.list);
        rv.setAdapter(newMode ? friendsAdapter : adapter);
    }

    private void openChatWith(User u) {
        // For a friend, the peer id is the user id itself.
        Intent i = new Intent(requireContext(), ChatActivity.class);
        i.putExtra("peer_id", u.id);
        i.putExtra("title", u.name());
        i.putExtra("avatar", u.avatar);
        startActivity(i);
    }

    private void askChatTitle() {
        AlertDialog.Builder b = new AlertDialog.Builder(requireContext());
        b.setTitle("\u041d\u043e\u0432\u0430\u044f \u0431\u0435\u0441\u0435\u0434\u0430");
        final EditText input = new EditText(requireContext());
        input.setHint("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 (\u043d\u0435\u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u043e)");
        FrameLayout wrap = new FrameLayout(requireContext());
        // Converts 16 dp to pixels; at density 2.0 the side padding is 32 px and the top padding
        // is 16 px.
        int pad = (int) (getResources().getDisplayMetrics().density * 16);
        wrap.setPadding(pad, pad / 2, pad, 0);
        wrap.addView(input);
        b.setView(wrap);
        // Confirming only arms chat creation; the chat is created on the next friend tap, in
        // createChatWith.
        b.setPositiveButton("\u0414\u0430\u043b\u044c\u0448\u0435", (d, w) -> {
            chatTitle = input.getText().toString().trim();
            creatingChat = true;
            Toast.makeText(requireContext(),
                    "\u0412\u044b\u0431\u0435\u0440\u0438 \u043f\u0435\u0440\u0432\u043e\u0433\u043e \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0430",
                    Toast.LENGTH_SHORT).show();
        });
        // A null listener just dismisses the dialog, leaving creatingChat as it was.
        b.setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", null);
        b.show();
    }

    private void createChatWith(User u) {
        Map<String, String> p = new HashMap<>();
        // Only the tapped user is sent as a member; the title is added only when one was entered.
        p.put("user_ids", String.valueOf(u.id));
        if (!chatTitle.isEmpty()) p.put("title", chatTitle);
        OvkApi.call("messages.createChat", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                // Cleared before the isAdded check, so the flag resets even if the fragment has
                // been detached.
                creatingChat = false;
                if (!isAdded()) return;
                // Reads chat_id, then value, then -1; a negative id means neither key came back,
                // and a message is shown instead of opening a chat.
                long chatId = r.optLong("chat_id", r.optLong("value", -1));
                if (chatId < 0) {
                    Toast.makeText(requireContext(),
                            "\u0418\u043d\u0441\u0442\u0430\u043d\u0441 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u0435 \u0431\u0435\u0441\u0435\u0434",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(requireContext(),
                        "\u0411\u0435\u0441\u0435\u0434\u0430 \u0441\u043e\u0437\u0434\u0430\u043d\u0430", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(requireContext(), ChatActivity.class);
                // A chat's peer id is 2000000000 plus the chat id, so chat 5 opens peer
                // 2000000005. This matches loadConversations, which treats peer ids at or above
                // that value as chats.
                i.putExtra("peer_id", 2_000_000_000L + chatId);
                i.putExtra("title", chatTitle.isEmpty() ? "\u0411\u0435\u0441\u0435\u0434\u0430" : chatTitle);
                startActivity(i);
                // Reloads so that the new chat appears in the rail.
                loadConversations();
            }
            @Override public void onFailure(Exception e) {
                creatingChat = false;
                if (!isAdded()) return;
                Toast.makeText(requireContext(),
                        "\u041d\u0435 \u0432\u044b\u0448\u043b\u043e: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadCurrent() {
        // Reloads the data of the tab that newMode says is shown.
        if (newMode) loadFriends(); else loadConversations();
    }

    private void loadConversations() {
        Map<String, String> p = new HashMap<>();
        // Only the first 100 conversations are fetched; extended and fields ask for the profiles
        // and groups with photos that are used below to name peers.
        p.put("count", "100");
        p.put("offset", "0");
        p.put("extended", "1");
        p.put("fields", "photo_100");
        OvkApi.call("messages.getConversations", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                if (!isAdded()) return;
                refresh.setRefreshing(false);
                final List<Conversation> dialogs = new ArrayList<>();
                final List<Conversation> chats = new ArrayList<>();
                // Maps a user id to {name, photo}; trimming means a missing last name leaves no
                // trailing space, so "Ann" + " " + "" gives "Ann".
                Map<Long, String[]> users = new HashMap<>();
                JSONArray profiles = r.optJSONArray("profiles");
                if (profiles != null) for (int i = 0; i < profiles.length(); i++) {
                    JSONObject u = profiles.optJSONObject(i);
                    if (u != null) users.put(u.optLong("id"),
                            new String[]{(u.optString("first_name") + " " + u.optString("last_name")).trim(), User.pickPhoto(u)});
                }
                Map<Long, String[]> groups = new HashMap<>();
                JSONArray gs = r.optJSONArray("groups");
                if (gs != null) for (int i = 0; i < gs.length(); i++) {
                    JSONObject g = gs.optJSONObject(i);
                    // Groups are stored under the negated id so they match negative peer ids;
                    // group 12 is stored under -12.
                    if (g != null) groups.put(-g.optLong("id"),
                            new String[]{g.optString("name", ""), User.pickPhoto(g)});
                }
                JSONArray items = r.optJSONArray("items");
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    // Accepts three item shapes: conversation plus last_message, conversation plus
                    // message, or the item itself used as the message.
                    JSONObject conv = it.optJSONObject("conversation");
                    JSONObject lastMsg = it.optJSONObject("last_message");
                    if (conv == null) conv = new JSONObject();
                    if (lastMsg == null && it.has("message")) lastMsg = it.optJSONObject("message");
                    if (lastMsg == null) lastMsg = it;

                    Conversation c = Conversation.parse(conv, lastMsg);
                    // When parsing gave no peer id, it falls back to the message's peer_id, then
                    // its user_id, then the item's peer_id; if all are missing it stays 0 and the
                    // item is skipped below.
                    if (c.peerId == 0) c.peerId = lastMsg.optLong("peer_id", lastMsg.optLong("user_id", it.optLong("peer_id")));
                    JSONObject peer = conv.optJSONObject("peer");
                    // A conversation counts as a chat if parsing said so, if peer.type is "chat",
                    // or if its peer id is at least 2000000000.
                    if (c.isChat || (peer != null && "chat".equals(peer.optString("type"))) || c.peerId >= 2_000_000_000L) c.isChat = true;
                    if (c.peerId == 0) continue;
                    // An untitled chat gets a fixed label plus its chat number; peer 2000000003
                    // gets number 3.
                    if (c.isChat && c.title.isEmpty()) c.title = "Беседа " + (c.peerId - 2_000_000_000L);
                    if (!c.isChat) {
                        // Positive peer ids are looked up among users and negative ones among
                        // groups; unresolved peers get "id" plus the peer id, or a fixed label for
                        // groups.
                        String[] u = c.peerId > 0 ? users.get(c.peerId) : groups.get(c.peerId);
                        if (u != null) { c.title = u[0]; c.avatar = u[1]; }
                        else c.title = c.peerId > 0 ? "id" + c.peerId : "сообщество";
                    } else if (c.chatPhoto == null) {
                        // A chat whose parse gave no photo looks for one in the groups map under
                        // its peer id.
                        String[] cp = groups.get(c.peerId);
                        if (cp != null) c.chatPhoto = cp[1];
                    }
                    // last-message sender: a user inside a chat (profiles), not a group
                    String[] sender = users.get(c.lastFromId);
                    if (sender != null) c.lastFromName = sender[0];
                    if (c.isChat) {
                        if (c.chatPhoto == null && c.peerId < 0) {
                            String[] cp = groups.get(c.peerId); if (cp != null) c.chatPhoto = cp[1];
                        }
                        // Chats go to the rail and dialogs to the main list; both are replaced
                        // wholesale below.
                        chats.add(c);
                    } else dialogs.add(c);
                }

                adapter.set(dialogs);
                railAdapter.set(chats);
            }
            @Override public void onFailure(Exception e) {
                if (!isAdded()) return;
                // On failure the spinner stops and both lists keep their previous contents.
                refresh.setRefreshing(false);
                Toast.makeText(requireContext(),
                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0434\u0438\u0430\u043b\u043e\u0433\u0438: "
                        + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Searches conversations and messages; an empty query restores the current list. */
    private void runSearch(String q) {
        // The debounced runnable can fire after the fragment is detached, so it stops here.
        if (!isAdded()) return;
        // An empty query hides the message results and reloads the current tab, replacing any
        // search results in the list.
        if (q.isEmpty()) {
            searching = false;
            tvMsgLabel.setVisibility(View.GONE);
            rvMessages.setVisibility(View.GONE);
            loadCurrent();
            return;
        }
        // Set before the calls so that their callbacks accept the results.
        searching = true;
        // Conversations are searched regardless of which tab is open.
        searchDialogs(q);
        searchMessages(q);
    }

    /** Searches conversations and shows them in the conversation list. */
    private void searchDialogs(String q) {
        Map<String, String> p = new HashMap<>();
        p.put("q", q);
        // Up to 30 matching conversations.
        p.put("count", "30");
        p.put("extended", "1");
        p.put("fields", "photo_100");
        OvkApi.call("messages.searchConversations", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                // Drops results that arrive after detaching or after the box was cleared.
                if (!isAdded() || !searching) return;
                // resolve profiles + groups so dialogs show a real title and avatar
                Map<Long, String[]> users = new HashMap<>();
                JSONArray profiles = r.optJSONArray("profiles");
                if (profiles != null) for (int i = 0; i < profiles.length(); i++) {
                    JSONObject u = profiles.optJSONObject(i);
                    if (u != null) users.put(u.optLong("id"), new String[]{
                            (u.optString("first_name") + " " + u.optString("last_name")).trim(),
                            User.pickPhoto(u)});
                }
                Map<Long, String[]> groups = new HashMap<>();
                JSONArray gs = r.optJSONArray("groups");
                if (gs != null) for (int i = 0; i < gs.length(); i++) {
                    JSONObject g = gs.optJSONObject(i);
                    if (g != null) groups.put(-g.optLong("id"), new String[]{
                            g.optString("name", ""), User.pickPhoto(g)});
                }
                List<Conversation> out = new ArrayList<>();
                JSONArray items = r.optJSONArray("items");
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject conv = items.optJSONObject(i);
                    if (conv == null) continue;
                    // Search results carry conversation objects only, so there is no last message
                    // to parse.
                    Conversation c = Conversation.parse(conv, null);
                    if (c.peerId == 0 && conv.has("peer_id")) c.peerId = conv.optLong("peer_id");
                    if (c.peerId == 0) continue;
                    JSONObject peer = conv.optJSONObject("peer");
                    // Chat detection follows loadConversations, but chats get no fallback title
                    // and keep whatever parse gave them.
                    if (peer != null && "chat".equals(peer.optString("type"))) c.isChat = true;
                    if (c.peerId >= 2_000_000_000L) c.isChat = true;
                    if (!c.isChat) {
                        // Same user and group lookup as loadConversations; unresolved peers keep
                        // the title from parse.
                        String[] u = c.peerId > 0 ? users.get(c.peerId) : groups.get(c.peerId);
                        if (u != null) { c.title = u[0]; c.avatar = u[1]; }
                    }
                    out.add(c);
                }
                // Conversation results always go into the conversation list. While the friends tab
                // is shown, its adapter is swapped out, any pending chat creation is cancelled and
                // the rail marks the chats tab again.
                if (newMode) showTab(false);
                adapter.set(out);
            }
            @Override public void onFailure(Exception e) {
                if (!isAdded() || !searching) return;
                Toast.makeText(requireContext(),
                        "\u041f\u043e\u0438\u0441\u043a \u043d\u0435 \u0443\u0434\u0430\u043b\u0441\u044f: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void searchMessages(String q) {
        Map<String, String> p = new HashMap<>();
        p.put("q", q);
        // Up to 20 matching messages.
        p.put("count", "20");
        p.put("extended", "1");
        p.put("fields", "photo_100");
        OvkApi.call("messages.search", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                if (!isAdded() || !searching) return;
                // One map serves both authors and peers, because users are keyed by positive ids
                // and groups by negated ones.
                Map<Long, String> names = new HashMap<>();
                JSONArray profiles = r.optJSONArray("profiles");
                if (profiles != null) for (int i = 0; i < profiles.length(); i++) {
                    JSONObject u = profiles.optJSONObject(i);
                    if (u != null) names.put(u.optLong("id"),
                            (u.optString("first_name") + " " + u.optString("last_name")).trim());
                }
                JSONArray gs = r.optJSONArray("groups");
                if (gs != null) for (int i = 0; i < gs.length(); i++) {
                    JSONObject g = gs.optJSONObject(i);
                    if (g != null) names.put(-g.optLong("id"), g.optString("name", ""));
                }

                List<Message> out = new ArrayList<>();
                JSONArray items = r.optJSONArray("items");
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o == null) continue;
                    // Parsed with the signed-in user's id taken from Session.
                    Message m = Message.parse(o, Session.get().userId);
                    if (m.peerId == 0) continue;
                    // Unknown authors are shown as "id" followed by their id.
                    String an = names.get(m.fromId);
                    m.authorName = an != null ? an : "id" + m.fromId;
                    String pn = names.get(m.peerId);
                    // The peer title is the resolved name, or a fixed chat label plus the chat
                    // number for peers at or above 2000000000, or "id" plus the peer id.
                    m.peerTitle = pn != null ? pn : (m.peerId >= 2_000_000_000L ? "Беседа " + (m.peerId - 2_000_000_000L) : "id" + m.peerId);
                    // Only messages with text or at least one photo are listed.
                    if ((m.text != null && !m.text.isEmpty()) || !m.photos.isEmpty()) out.add(m);
                }
                msgAdapter.set(out);
                // The label and the message list are shown together, and only when there is at
                // least one result.
                boolean has = !out.isEmpty();
                tvMsgLabel.setVisibility(has ? View.VISIBLE : View.GONE);
                rvMessages.setVisibility(has ? View.VISIBLE : View.GONE);
            }
            // On failure the message results stay as they were.
            @Override public void onFailure(Exception e) { }
        });
    }

    private void loadFriends() {
        Map<String, String> p = new HashMap<>();
        // Asks for up to 1000 of the signed-in user's friends.
        p.put("user_id", String.valueOf(Session.get().userId));
        p.put("count", "1000");
        p.put("offset", "0");
        p.put("fields", "photo_200,online,status");
        OvkApi.call("friends.get", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject r) {
                // The spinner stops once friends.get answers, before any follow-up users.get call.
                if (!isAdded()) return; refresh.setRefreshing(false);
                final List<User> users = new ArrayList<>();
                JSONArray items = r.optJSONArray("items");
                // Decides the response shape from the first item: if it is an object with
                // first_name, all items are taken as full user objects.
                boolean objectArray = items != null && items.length() > 0
                        && items.optJSONObject(0) != null && items.optJSONObject(0).has("first_name");
                if (objectArray) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject u = items.optJSONObject(i);
                        if (u != null) users.add(User.parse(u));
                    }
                    // Full objects need no second call, so the list is shown at once.
                    friendsAdapter.setFriends(users); return;
                }
                // Otherwise it collects ids from plain numbers, or from objects that have a
                // positive id.
                final List<Long> ids = new ArrayList<>();
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    Object o = items.opt(i);
                    if (o instanceof Number) ids.add(((Number) o).longValue());
                    else if (o instanceof JSONObject) { long id = ((JSONObject) o).optLong("id"); if (id > 0) ids.add(id); }
                }
                // With no ids, an empty list is shown and no second call is made.
                if (ids.isEmpty()) { friendsAdapter.setFriends(users); return; }
                StringBuilder csv = new StringBuilder();
                // Joins the ids with commas; [3, 7, 9] becomes "3,7,9".
                for (long id : ids) { if (csv.length() > 0) csv.append(','); csv.append(id); }
                Map<String, String> up = new HashMap<>();
                up.put("user_ids", csv.toString());
                up.put("fields", "photo_200,online,status");
                OvkApi.call("users.get", up, new OvkApi.Callback() {
                    @Override public void onSuccess(JSONObject a) {
                        if (!isAdded()) return;
                        JSONArray arr = a.optJSONArray("items");
                        if (arr != null) for (int i = 0; i < arr.length(); i++) {
                            JSONObject u = arr.optJSONObject(i);
                            if (u != null) users.add(User.parse(u));
                        }
                        friendsAdapter.setFriends(users);
                    }
                    @Override public void onFailure(Exception e) {
                        if (!isAdded()) return;
                        // On failure the list collected so far is still shown, together with a
                        // message.
                        friendsAdapter.setFriends(users);
                        Toast.makeText(requireContext(),
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0434\u0440\u0443\u0437\u0435\u0439: "
                                + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
            @Override public void onFailure(Exception e) {
                if (!isAdded()) return; refresh.setRefreshing(false);
                Toast.makeText(requireContext(),
                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0434\u0440\u0443\u0437\u0435\u0439: "
                        + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens a conversation from the main list with its peer id, title and avatar.
     */
    @Override public void onOpen(Conversation c) {
        Intent i = new Intent(requireContext(), ChatActivity.class);
        i.putExtra("peer_id", c.peerId);
        i.putExtra("title", c.title);
        i.putExtra("avatar", c.avatar);
        startActivity(i);
    }

    // ---- chat rail ----
    private class RailAdapter extends RecyclerView.Adapter<RailAdapter.VH> {
        /**
         * Ten background colours for the rail letters, chosen by peer id.
         */
        private final int[] PALETTE = {
                0xFF7C5CFF, 0xFF5865F2, 0xFF4E8FE0, 0xFF23A55A, 0xFF22C1D8,
                0xFFFF9F43, 0xFFF23F43, 0xFFFF6BAC, 0xFF9B59B6, 0xFF1ABC9C
        };

        void set(List<Conversation> list) {
            // Replaces the shared items and redraws every row.
            railItems.clear(); railItems.addAll(list); notifyDataSetChanged();
        }

        @Override public RailAdapter.VH onCreateViewHolder(ViewGroup p, int t) {
            View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_rail_chat, p, false);
            return new VH(v);
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            Conversation c = railItems.get(pos);
            // Uses the first character of the title, upper-cased, or "?" when the title is empty.
            String letter = c.title.isEmpty() ? "?" : c.title.substring(0, 1).toUpperCase();
            h.letter.setText(letter);
            // Takes the absolute peer id modulo 10, so peer 2000000007 gets the eighth colour, and
            // the same chat always gets the same colour.
            int color = PALETTE[(int) (Math.abs(c.peerId) % PALETTE.length)];
            // mutate() keeps this tint from spreading to other rows that share the same background
            // drawable.
            h.letter.getBackground().mutate().setTint(color);
            ImageLoaderCompat.loadChatPhoto(h, c);
            // The unread dot is shown only when the unread count is above zero.
            h.unreadDot.setVisibility(c.unread > 0 ? View.VISIBLE : View.GONE);
            h.itemView.setOnClickListener(v -> {
                Intent i = new Intent(requireContext(), ChatActivity.class);
                i.putExtra("peer_id", c.peerId);
                i.putExtra("title", c.title);
                // The avatar extra is the chat photo, which may be null.
                i.putExtra("avatar", c.chatPhoto);
                startActivity(i);
            });
        }
        @Override public int getItemCount() { return railItems.size(); }

        /**
         * Caches the letter, photo and unread-dot views of one rail row.
         */
        static class VH extends RecyclerView.ViewHolder {
            final TextView letter; final ShapeableImageView avatar; final View unreadDot;
            VH(View v) {
                super(v);
                letter = v.findViewById(R.id.letter);
                avatar = v.findViewById(R.id.avatar);
                unreadDot = v.findViewById(R.id.unreadDot);
            }
        }
    }

    private static class ImageLoaderCompat {
        /** Shows the chat photo over the letter, or hides the avatar when there is none. */
        static void loadChatPhoto(RailAdapter.VH h, Conversation c) {
            if (c.chatPhoto != null && !c.chatPhoto.isEmpty()) {
                h.avatar.setVisibility(View.VISIBLE);
                ImageLoader.load(c.chatPhoto, h.avatar, 0);
            } else {
                // INVISIBLE hides the photo so the tinted letter beneath it shows, while the view
                // keeps its layout space.
                h.avatar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
