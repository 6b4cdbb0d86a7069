/*
 * Shows one conversation's recent messages, sends text or photo replies, and offers reply,
 * forward, pin, edit and delete actions. load() fetches the latest 30 messages, builds the
 * sender-name map, filters and orders the list oldest first, and replaces the adapter contents.
 * Refreshes come from a background long-poll thread that posts to the main-thread handler, from a
 * 3.5 s backup poll while the activity is resumed, and from each successful send, edit or delete.
 * For group chats (peer ids from 2,000,000,000 up), loadChatInfo fills in the title, member count,
 * avatar and pinned bar. The upload thread and send() share pendingAttachment, and the UI
 * callbacks and the long-poll loop share lpRunning.
 */
package org.welrodor.ui.msg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.api.Session;
import org.welrodor.img.ImageLoader;
import org.welrodor.model.Message;
import org.welrodor.model.User;
import org.welrodor.settings.ThemedActivity;
import org.welrodor.settings.Themes;
import org.welrodor.util.Fmt;
import org.welrodor.util.Uploads;

/**
 * onCreate starts the first history load, the chat info request and the long poll, and onResume
 * separately starts the backup poll, so both refresh paths can run at the same time.
 */
public class ChatActivity extends ThemedActivity {

    /**
     * Delay in milliseconds between backup polls, used both for the first poll scheduled in
     * onResume and for each re-post inside poll.
     */
    private static final long POLL_MS = 3500;

    private MessagesAdapter adapter;
    private LinearLayoutManager layoutManager;
    private EditText etInput;
    private long peerId;
    /**
     * Bound to the main looper, so work posted from the long-poll thread (load, showTyping,
     * restarting the poll) runs on the UI thread. It also carries the delayed poll, typingReset
     * and post-send reloads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Gates the poll runnable. onResume and onPause set it, and the end of the long-poll loop may
     * set it. Clearing it stops a poll that has already been dequeued.
     */
    private boolean running;
    /**
     * uploading is true while the photo upload thread runs and blocks both the attach button and
     * send(). firstLoad makes the next render skip the sameAs shortcut and scroll to the bottom.
     */
    private boolean uploading, firstLoad = true;
    /**
     * Rebuilt on every load: users are stored under their id and groups under the negated id. Each
     * value is {display name, photo url}, and nm() reads the name for service-message text.
     */
    private final Map<Long, String[]> names = new HashMap<>(); // id → {nm, ava}
    /**
     * Written on the upload thread and read on the main thread in send() and load(), which is why
     * it is volatile. It holds one attachment string such as "photo5_17" for owner 5 and photo 17.
     */
    private volatile String pendingAttachment;
    private ActivityResultLauncher<String> pickImage;

    // live typing
    private final Runnable typingReset = new Runnable() {
        // Runs 3 s after the last typing event, rescheduled by showTyping. It restores the muted
        // colour and hides the subtitle for non-group peers, then re-requests chat info so the
        // member-count text replaces "печатает…".
        @Override public void run() {
            TextView sub = findViewById(R.id.tvSubtitle);
            if (sub == null) return;
            sub.setTextColor(getColor(R.color.text_muted));
            sub.setVisibility(peerId >= 2_000_000_000L ? View.VISIBLE : View.GONE);
            loadChatInfo(); // вернуть количество участников
        }
    };

    // longpoll
    private String lpServer, lpKey;
    /**
     * Long-poll event cursor sent as ts. It advances after each response, including failed:1
     * responses.
     */
    private long lpTs;
    /**
     * Read by the long-poll thread on each loop turn and written by UI callbacks and onDestroy.
     * Clearing it ends the loop only after the current request (up to wait=25 s) returns.
     */
    private volatile boolean lpRunning;
    private Thread lpThread;
    /**
     * pinnedId is 0 when nothing is pinned and lets the message menu choose between pin and unpin.
     * replyToId is 0 when no reply is pending, and send() adds reply_to only when it is positive.
     */
    private long pinnedId, replyToId;
    private String replyToText;
    @Override protected void onCreate(Bundle savedInstanceState) {
        Themes.apply(this);
        super.onCreate(savedInstanceState);
        // The session is loaded before any of the OvkApi calls made further down in onCreate.
        Session.get().load(this);
        setContentView(R.layout.activity_chat);

        // Defaults to 0 when the extra is missing. Ids of 2,000,000,000 and above are treated as
        // group chats by loadChatInfo, typingReset and the type-62 long-poll event.
        peerId = getIntent().getLongExtra("peer_id", 0);
        String title = getIntent().getStringExtra("title");
        TextView tvTitle = findViewById(R.id.tvTitle);
        ImageView avatar = findViewById(R.id.avatar);
        tvTitle.setText(title == null || title.isEmpty() ? "Диалог" : title);
        ImageLoader.load(getIntent().getStringExtra("avatar"), avatar, R.drawable.ic_profile_muted);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.headerRow).setOnClickListener(v -> openChatInfo());

        findViewById(R.id.btnMedia).setOnClickListener(v -> {
            Intent it = new Intent(this, ChatMediaActivity.class);
            it.putExtra("peer_id", peerId);
            it.putExtra("title", tvTitle.getText().toString());
            startActivity(it);
        });

        findViewById(R.id.btnUnpin).setOnClickListener(v -> doUnpin());
        findViewById(R.id.btnReplyCancel).setOnClickListener(v -> clearReply());
        RecyclerView rv = findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(this);
        // load() orders messages oldest first, so stacking from the end keeps a short history
        // pinned to the bottom like a chat.
        layoutManager.setStackFromEnd(true);
        adapter = new MessagesAdapter(getIntent().getStringExtra("avatar"), peerId > 2_000_000_000L);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);

        etInput = findViewById(R.id.etInput);
        ImageButton btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(v -> send());
        // GetContent hands back a null uri when the picker is cancelled, and only a real uri
        // starts an upload.
        pickImage = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) uploadAttachment(uri);
        });
        View btnAttach = findViewById(R.id.btnAttach);
        // Taps are ignored while an upload is in flight, so a second pick cannot start a parallel
        // upload.
        btnAttach.setOnClickListener(v -> { if (!uploading) pickImage.launch("image/*"); });
        // меню сообщения
        adapter.setActionListener(new MessagesAdapter.MessageActionListener() {
            public void onMenu(Message m) { showMessageMenu(m); }
        });

        // Single-element array so the anonymous watcher can update it. With keystrokes at 0, 1500
        // and 4100 ms, setActivity is sent at 0 and 4100 only. Clearing the field to empty sends
        // nothing.
        final long[] lastTyping = {0};
        etInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                if (s.length() == 0) return;
                long now = System.currentTimeMillis();
                if (now - lastTyping[0] < 4000) return; // не чаще раза в 4 сек
                lastTyping[0] = now;
                Map<String, String> p = new HashMap<>();
                p.put("peer_id", String.valueOf(peerId));
                p.put("type", "typing");
                // Fire-and-forget: both callbacks ignore the result.
                OvkApi.call("messages.setActivity", p, new OvkApi.Callback() {
                    public void onSuccess(JSONObject r) {}
                    public void onFailure(Exception ignored) {}
                });
            }
        });

        firstLoad = true;
        load();
        loadChatInfo();
        startLongPoll();
        // Stores the server-minus-device offset in seconds for Fmt, e.g. server 1000 and device
        // 990 give 10. It accepts either "time" or "value", and a missing or non-positive value
        // leaves the offset untouched.
        OvkApi.call("utils.getServerTime", new HashMap<>(), new OvkApi.Callback() {
            public void onSuccess(JSONObject r) {
                long srv = r.optLong("time", r.optLong("value", -1));
                if (srv > 0) Fmt.serverOffsetSec = srv - System.currentTimeMillis() / 1000;
            }
            public void onFailure(Exception ignored) {}
        });
    }

    // загрузка фото в фоне, результат ждёт отправки в pendingAttachment
    private void uploadAttachment(Uri uri) {
        // Set before the thread starts, so attach and send are blocked immediately rather than
        // once the copy begins.
        uploading = true;
        etInput.setHint("Загружаю фото…");
        // Copying and uploading run off the main thread, and every UI change goes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                File f = Uploads.copyUriToCache(this, uri);
                JSONObject photo = OvkApi.uploadMessagePhoto(Session.get().userId, f);
                // Built from the uploaded photo's owner_id and id and kept until send() consumes
                // it.
                pendingAttachment = "photo" + photo.optLong("owner_id") + "_" + photo.optLong("id");
                runOnUiThread(() -> { uploading = false; etInput.setHint("Фото прикреплено ✓"); });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    uploading = false;
                    etInput.setHint("Ошибка загрузки фото");
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * The first poll waits POLL_MS after resuming, and onPause removes any pending poll.
     */
    @Override protected void onResume() { super.onResume(); running = true; handler.postDelayed(poll, POLL_MS); }
    @Override protected void onPause()  { super.onPause(); running = false; handler.removeCallbacks(poll); }
    /**
     * Only signals the long-poll thread, which notices after its current request returns.
     */
    @Override protected void onDestroy() { lpRunning = false; super.onDestroy(); }

    // ==== data ====
    private void load() {
        Map<String, String> p = new HashMap<>();
        // Always the newest 30 messages from offset 0, and the whole list is replaced on every
        // call.
        p.put("peer_id", String.valueOf(peerId)); p.put("count", "30"); p.put("offset", "0");
        p.put("extended", "1"); p.put("fields", "photo_100");
        OvkApi.call("messages.getHistory", p, new OvkApi.Callback() {
            public void onSuccess(JSONObject resp) {
                // The response can arrive after the activity has started finishing, so views are
                // not touched then.
                if (isFinishing() || isDestroyed()) return;
                names.clear();
                JSONArray profiles = resp.optJSONArray("profiles");
                if (profiles != null) for (int i = 0; i < profiles.length(); i++) {
                    JSONObject u = profiles.optJSONObject(i); if (u == null) continue;
                    // The joined name is trimmed, so a profile with only a first name gives no
                    // trailing space.
                    names.put(u.optLong("id"), new String[]{(u.optString("first_name") + " " + u.optString("last_name")).trim(), User.pickPhoto(u)});
                }
                JSONArray gs = resp.optJSONArray("groups");
                if (gs != null) for (int i = 0; i < gs.length(); i++) {
                    JSONObject g = gs.optJSONObject(i); if (g == null) continue;
                    // The negated key keeps a group apart from a user with the same numeric id.
                    names.put(-g.optLong("id"), new String[]{g.optString("name", ""), User.pickPhoto(g)});
                }

                List<Message> list = new ArrayList<>();
                JSONArray items = resp.optJSONArray("items");
                long meId = Session.get().userId;
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i); if (o == null) continue;
                    Message m = Message.parse(o, meId);
                    // Author name and avatar are filled in only when the sender appears in this
                    // response's profiles or groups.
                    if (names.containsKey(m.fromId)) { m.authorName = names.get(m.fromId)[0]; m.authorAvatar = names.get(m.fromId)[1]; }
                    // Service messages are kept even without text. Ordinary messages with neither
                    // text, photos nor forwarded messages are dropped, and the later sameAs check
                    // compares only what is kept.
                    if (m.isService()) { m.serviceText = buildServiceText(m); list.add(m); }
                    else if ((m.text != null && !m.text.isEmpty()) || !m.photos.isEmpty() || m.fwdCount > 0) list.add(m);
                }
                // реверс только если сервер отдал новые-первыми (первый старше последнего)
                if (list.size() > 1 && list.get(0).date > list.get(list.size() - 1).date) Collections.reverse(list);

                // проверка чтобы не дёргать перерисовку если ничего не изменилось
                if (!firstLoad && adapter.sameAs(list)) return;

                // Computed before adapter.set because it compares against the old item count. With
                // 30 old items and the last fully visible at position 28, 28 >= 28 holds and the
                // list scrolls down, but a user viewing position 20 is left where they are.
                boolean atBottom = firstLoad
                        || layoutManager.findLastCompletelyVisibleItemPosition() >= adapter.getItemCount() - 2
                        || adapter.getItemCount() == 0;
                adapter.set(list);
                // Re-enables the input that send() disabled and restores the normal hint, unless a
                // photo is uploading or waiting to be sent.
                if (!uploading && pendingAttachment == null) { etInput.setEnabled(true); etInput.setHint(R.string.chat_hint); }
                if (atBottom && !list.isEmpty()) ((RecyclerView) findViewById(R.id.list)).scrollToPosition(list.size() - 1);
                // Cleared only after a render has actually happened, so a failed first request
                // keeps the forced scroll for the next attempt.
                firstLoad = false;
            }
            public void onFailure(Exception e) {}
        });
        Map<String, String> mr = new HashMap<>(); mr.put("peer_id", String.valueOf(peerId));
        // Sent on every load, including each backup poll and long-poll-triggered reload, and its
        // result is ignored.
        OvkApi.call("messages.markAsRead", mr, new OvkApi.Callback() { public void onSuccess(JSONObject r) {} public void onFailure(Exception e) {} });
    }

    /**
     * Falls back to "id" plus the number when the name is missing or empty, e.g. 42 gives "id42".
     */
    private String nm(long id) { String[] n = names.get(id); String s = n == null ? null : n[0]; return (s == null || s.isEmpty()) ? "id" + id : s; }

    /**
     * Turns a service action into a line of text that names the actor via nm(). chat_kick_user
     * with the actor as its own target reads as leaving, and unknown action types get a generic
     * phrase.
     */
    private String buildServiceText(Message m) {
        String who = nm(m.fromId);
        switch (m.actionType) {
            case "chat_create": return who + " создал(а) беседу";
            case "chat_title_update": return who + " изменил(а) название" + (m.actionText != null && !m.actionText.isEmpty() ? " на «" + m.actionText + "»" : "");
            case "chat_photo_update": return who + " обновил(а) фото беседы";
            case "chat_photo_remove": return who + " удалил(а) фото беседы";
            case "chat_invite_user": return who + " пригласил(а) " + nm(m.actionMemberId);
            case "chat_kick_user": return m.actionMemberId == m.fromId ? who + " покинул(а) беседу" : who + " исключил(а) " + nm(m.actionMemberId);
            case "chat_pin_message": return who + " закрепил(а) сообщение";
            case "chat_unpin_message": return who + " открепил(а) сообщение";
            case "chat_invite_user_by_link": return who + " присоединил(а)ся по ссылке";
            default: return who + " — действие в беседе";
        }
    }

    // ==== chat info ====
    private void loadChatInfo() {
        // Private dialogs have no chat settings, so nothing is requested for them.
        if (peerId < 2_000_000_000L) return; // только беседы
        Map<String, String> p = new HashMap<>();
        p.put("peer_ids", String.valueOf(peerId));
        OvkApi.call("messages.getConversationsById", p, new OvkApi.Callback() {
            public void onSuccess(JSONObject resp) {
                if (isFinishing() || isDestroyed()) return;
                JSONArray items = resp.optJSONArray("items");
                // Only the first conversation in items is used, matching the single peer id
                // requested.
                JSONObject conv = items != null ? items.optJSONObject(0) : null;
                if (conv == null) return;
                JSONObject cs = conv.optJSONObject("chat_settings"); if (cs == null) return;
                // The header title is replaced only when the server sends a non-empty one.
                String title = cs.optString("title", ""); if (!title.isEmpty()) ((TextView) findViewById(R.id.tvTitle)).setText(title);
                int members = cs.optInt("members_count");
                TextView tvSubtitle = findViewById(R.id.tvSubtitle);
                // A zero or missing member count leaves the subtitle as it was.
                if (members > 0 && tvSubtitle != null) {
                    tvSubtitle.setVisibility(View.VISIBLE);
                    tvSubtitle.setText(members + " " + Fmt.plural(members,
                            "участник", "участника", "участников"));
                }
                JSONObject photo = cs.optJSONObject("photo");
                if (photo != null) {
                    String ava = User.pickPhoto(photo);
                    if (ava != null) ImageLoader.load(ava, findViewById(R.id.avatar), R.drawable.ic_profile_muted);
                }
                JSONObject pinned = cs.optJSONObject("pinned_message");
                if (pinned != null) {
                    pinnedId = pinned.optLong("id");
                    String pt = pinned.optString("text", "");
                    // A pinned message with empty text is treated as no pin: the id is reset and
                    // the bar hidden.
                    if (!pt.isEmpty()) showPinned(pt); else { pinnedId = 0; findViewById(R.id.pinnedBar).setVisibility(View.GONE); }
                } else { pinnedId = 0; findViewById(R.id.pinnedBar).setVisibility(View.GONE); }
            }
            public void onFailure(Exception e) {}
        });
    }

    // ==== longpoll ====
    private final Runnable lpLoop = new Runnable() {
        // Runs on its own daemon thread. Each successful response resets fails, and each exception
        // adds one and waits 2 s, so five errors in a row end the loop.
        public void run() {
            int fails = 0; // считаем ошибки, но НЕ выходим при failed:1 (пропуск событий)
            while (lpRunning && fails < 5) {
                try {
                    // wait=25 lets the server hold the request for up to 25 s. The remaining
                    // parameters are sent as fixed values.
                    String url = lpServer + "?act=a_check&key=" + lpKey + "&ts=" + lpTs + "&wait=25&mode=66&version=3";
                    JSONObject resp = OvkApi.rawGet(url);
                    if (resp.has("failed")) {
                        int f = resp.optInt("failed");
                        // Only the cursor is refreshed and the loop retries at once, without
                        // counting a failure.
                        if (f == 1) { lpTs = resp.optLong("ts", lpTs); continue; } // события пропущены — только обновляем ts
                        // Any other failed value stops this thread and asks startLongPoll for a
                        // fresh server, key and ts. The return also skips the fallback post at the
                        // end.
                        fails++; lpRunning = false; startLongPoll(); return; // f=2/3 — обновить ключ/версию
                    }
                    fails = 0; lpTs = resp.optLong("ts", lpTs);
                    boolean needLoad = false, typing = false;
                    JSONArray ups = resp.optJSONArray("updates");
                    if (ups != null) for (int i = 0; i < ups.length(); i++) {
                        JSONArray u = ups.optJSONArray(i); if (u == null || u.length() == 0) continue;
                        int type = u.optInt(0);
                        // Each update is an array with its type at index 0. Type 4 with this peer
                        // at index 3 triggers a reload. Type 61 matches the user id at index 1,
                        // and type 62 matches a chat-local id at index 2 offset by 2,000,000,000,
                        // e.g. 5 becomes 2000000005.
                        if (type == 4 && u.optLong(3) == peerId) needLoad = true; // новое сообщение в НАШ чат
                        if ((type == 61 && u.optLong(1) == peerId) || (type == 62 && 2_000_000_000L + u.optLong(2) == peerId)) typing = true; // печатает здесь
                    }
                    final boolean fNeedLoad = needLoad, fTyping = typing;
                    // The flags are gathered over the whole batch, so many events cause at most
                    // one load and one typing display per response.
                    handler.post(() -> { if (isFinishing() || isDestroyed()) return; if (fNeedLoad) load(); if (fTyping) showTyping(); });
                } catch (Exception ex) {
                    fails++;
                    // An interrupt during the back-off ends the thread immediately.
                    try { Thread.sleep(2000); } catch (InterruptedException ie) { return; }
                }
            }
            // When the loop ends, the backup poll is restarted on the main thread, but only if
            // lpRunning is false and the activity is still alive.
            handler.post(() -> { if (!lpRunning && !isFinishing() && !isDestroyed()) { running = true; handler.post(poll); } });
        }
    };

    private void startLongPoll() {
        Map<String, String> p = new HashMap<>(); p.put("lp_version", "3");
        OvkApi.call("messages.getLongPollServer", p, new OvkApi.Callback() {
            public void onSuccess(JSONObject resp) {
                if (isFinishing() || isDestroyed()) return;
                lpServer = resp.optString("server", "");
                lpKey = resp.optString("key", "");
                lpTs = resp.optLong("ts", 0);
                if (lpServer.isEmpty()) return; // lp отключён — остаётся опрос 3.5с
                if (!lpServer.startsWith("http")) lpServer = "https://" + lpServer;
                lpRunning = true;
                if (lpThread == null || !lpThread.isAlive()) { lpThread = new Thread(lpLoop); lpThread.setDaemon(true); lpThread.start(); }
            }
            public void onFailure(Exception e) {}
        });
    }

    /**
     * Each call cancels the pending reset and reschedules it, so "печатает…" stays until 3 s after
     * the last typing event.
     */
    private void showTyping() {
        TextView sub = findViewById(R.id.tvSubtitle);
        if (sub == null) return;
        sub.setVisibility(View.VISIBLE);
        sub.setText("печатает…");
        sub.setTextColor(MaterialColors.getColor(sub, androidx.appcompat.R.attr.colorPrimary));
        handler.removeCallbacks(typingReset);
        handler.postDelayed(typingReset, 3000);
    }

    // страховочный опрос раз в 3.5 с, пока активити на экране
    private final Runnable poll = new Runnable() {
        // Re-posts itself every POLL_MS while running is true, and once running is false the chain
        // stops at the next run.
        public void run() { if (!running) return; load(); handler.postDelayed(this, POLL_MS); }
    };

    private void showMessageMenu(Message m) {
        List<String> opts = new ArrayList<>();
        opts.add(getString(R.string.chat_reply));
        opts.add(getString(R.string.chat_forward));
        // "Unpin" is offered only when this message is the pinned one and has a positive id.
        opts.add(getString(pinnedId == m.id && m.id > 0 ? R.string.chat_unpin : R.string.chat_pin));
        if (m.out) {
            opts.add(getString(R.string.chat_edit_msg));
            opts.add(getString(R.string.chat_delete_msg));
        }
        new AlertDialog.Builder(this).setTitle(R.string.chat_menu_title)
                .setItems(opts.toArray(new String[0]), (d, w) -> {
                    // The choice is matched by label text rather than by index, because edit and
                    // delete appear only for outgoing messages.
                    String sel = opts.get(w);
                    if (sel.equals(getString(R.string.chat_reply))) setReply(m);
                    else if (sel.equals(getString(R.string.chat_forward))) forwardMessage(m);
                    else if (sel.equals(getString(R.string.chat_pin))) doPin(m);
                    else if (sel.equals(getString(R.string.chat_unpin))) doUnpin();
                    else if (sel.equals(getString(R.string.chat_edit_msg))) editMessage(m);
                    else if (sel.equals(getString(R.string.chat_delete_msg))) deleteMessage(m);
                })
                .show();
    }

    // ===== редактирование / удаление своих =====
    private void editMessage(Message m) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.chat_edit_msg);
        final EditText input = new EditText(this);
        // The field is prefilled with the current text and the cursor placed at its end.
        input.setText(m.text); input.setSelection(input.getText().length());
        FrameLayout wrap = new FrameLayout(this);
        // Converts 16 dp to pixels, e.g. density 2.0 gives 32 px at the sides and 16 px on top.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad / 2, pad, 0); wrap.addView(input);
        b.setView(wrap);
        b.setPositiveButton("Сохранить", (d, w) -> {
            String t = input.getText().toString().trim();
            // Empty or unchanged text closes the dialog without a request.
            if (t.isEmpty() || t.equals(m.text)) return;
            Map<String, String> p = new HashMap<>();
            p.put("peer_id", String.valueOf(peerId)); p.put("message_id", String.valueOf(m.id)); p.put("message", t);
            OvkApi.call("messages.edit", p, new OvkApi.Callback() { public void onSuccess(JSONObject r) { load(); }
                public void onFailure(Exception e) { Toast.makeText(ChatActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show(); } });
        });
        b.setNegativeButton("Отмена", null);
        b.show();
    }

    private void deleteMessage(Message m) {
        new AlertDialog.Builder(this).setTitle(R.string.chat_delete_msg)
                .setPositiveButton("Удалить", (d, w) -> {
                    Map<String, String> p = new HashMap<>();
                    // delete_for_all=1 asks for removal for every participant, not just this
                    // account.
                    p.put("message_ids", String.valueOf(m.id)); p.put("delete_for_all", "1");
                    OvkApi.call("messages.delete", p, new OvkApi.Callback() { public void onSuccess(JSONObject r) { load(); }
                        public void onFailure(Exception e) { Toast.makeText(ChatActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show(); } });
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    // ===== reply =====
    private void setReply(Message m) {
        replyToId = m.id;
        // Photo-only messages are quoted as "(фото)". A 100-character text is cut to 90 characters
        // plus an ellipsis.
        replyToText = (m.text != null && !m.text.isEmpty()) ? m.text : "(фото)";
        if (replyToText.length() > 90) replyToText = replyToText.substring(0, 90) + "…";
        TextView tv = findViewById(R.id.tvReplyTo); tv.setText("↩ " + replyToText);
        findViewById(R.id.replyBar).setVisibility(View.VISIBLE);
        etInput.requestFocus();
    }
    /**
     * Called by the cancel button and after a successful send, so a failed send keeps the reply
     * bar.
     */
    private void clearReply() { replyToId = 0; replyToText = null; findViewById(R.id.replyBar).setVisibility(View.GONE); }

    // ===== pin =====
    private void doPin(Message m) {
        Map<String, String> p = new HashMap<>(); p.put("peer_id", String.valueOf(peerId)); p.put("message_id", String.valueOf(m.id));
        OvkApi.call("messages.pin", p, new OvkApi.Callback() {
            // The bar updates from the local text right away, then loadChatInfo syncs it with the
            // server's copy.
            public void onSuccess(JSONObject r) { pinnedId = m.id; showPinned(m.text); loadChatInfo(); }
            public void onFailure(Exception e) { Toast.makeText(ChatActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
        });
    }
    private void doUnpin() {
        Map<String, String> p = new HashMap<>(); p.put("peer_id", String.valueOf(peerId));
        OvkApi.call("messages.unpin", p, new OvkApi.Callback() {
            public void onSuccess(JSONObject r) { pinnedId = 0; findViewById(R.id.pinnedBar).setVisibility(View.GONE); }
            public void onFailure(Exception e) { Toast.makeText(ChatActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
        });
    }
    private void showPinned(String text) {
        if (text == null || text.isEmpty()) { findViewById(R.id.pinnedBar).setVisibility(View.GONE); return; }
        // Texts longer than 120 characters are cut to 120 plus an ellipsis.
        String t = text.length() > 120 ? text.substring(0, 120) + "…" : text;
        ((TextView) findViewById(R.id.tvPinned)).setText(getString(R.string.chat_pinned, t));
        findViewById(R.id.pinnedBar).setVisibility(View.VISIBLE);
    }

    // ===== forward =====
    private void forwardMessage(Message m) {
        // собираем диалоги (id → имя)
        Map<String, String> p = new HashMap<>();
        // Only the first 50 conversations are offered as targets.
        p.put("count", "50"); p.put("offset", "0"); p.put("extended", "1"); p.put("fields", "photo_100");
        OvkApi.call("messages.getConversations", p, new OvkApi.Callback() {
            public void onSuccess(JSONObject resp) {
                if (isFinishing() || isDestroyed()) return;
                final List<Long> ids = new ArrayList<>();
                // A local list of display names, separate from the names field.
                final List<String> names = new ArrayList<>();
                JSONArray items = resp.optJSONArray("items");
                // профили для имён
                Map<Long, String> um = new HashMap<>();
                JSONArray profiles = resp.optJSONArray("profiles");
                if (profiles != null) for (int i = 0; i < profiles.length(); i++) { JSONObject u = profiles.optJSONObject(i); if (u != null) um.put(u.optLong("id"), (u.optString("first_name") + " " + u.optString("last_name")).trim()); }
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i); if (it == null) continue;
                    JSONObject conv = it.optJSONObject("conversation"); if (conv == null) conv = new JSONObject();
                    // The peer id comes from conversation.peer.id, then from last_message.peer_id,
                    // and entries that yield 0 are skipped.
                    long pid = conv.optJSONObject("peer") != null ? conv.optJSONObject("peer").optLong("id") : (it.optJSONObject("last_message") != null ? it.optJSONObject("last_message").optLong("peer_id") : 0);
                    if (pid == 0) continue;
                    ids.add(pid);
                    String nm = um.get(pid);
                    // A profile name is used first, then the chat title, then "id" plus the peer
                    // id.
                    if (nm == null || nm.isEmpty()) { JSONObject cs = conv.optJSONObject("chat_settings"); nm = cs != null ? cs.optString("title", "") : ""; if (nm.isEmpty()) nm = "id" + pid; }
                    names.add(nm);
                }
                if (ids.isEmpty()) { Toast.makeText(ChatActivity.this, "Нет диалогов", Toast.LENGTH_SHORT).show(); return; }
                new AlertDialog.Builder(ChatActivity.this).setTitle(R.string.chat_forward_to)
                        .setItems(names.toArray(new String[0]), (d, w) -> {
                            Map<String, String> sp = new HashMap<>();
                            sp.put("peer_id", String.valueOf(ids.get(w)));
                            sp.put("forward_messages", String.valueOf(m.id));
                            // Keeps the last nine digits of System.nanoTime() as the request's
                            // random id.
                            sp.put("random_id", String.valueOf(System.nanoTime() % 1000000000L));
                            OvkApi.call("messages.send", sp, new OvkApi.Callback() { public void onSuccess(JSONObject r) { Toast.makeText(ChatActivity.this, "Переслано", Toast.LENGTH_SHORT).show(); }
                                public void onFailure(Exception e) { Toast.makeText(ChatActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show(); } });
                        }).show();
            }
            public void onFailure(Exception e) { Toast.makeText(ChatActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
        });
    }

    // ==== actions ====
    private void openChatInfo() {
        Intent it = new Intent(this, ChatInfoActivity.class);
        it.putExtra("peer_id", peerId);
        // Passes the header title as currently shown, which loadChatInfo may have replaced,
        // together with the avatar from the launching intent.
        it.putExtra("title", ((TextView) findViewById(R.id.tvTitle)).getText().toString());
        it.putExtra("avatar", getIntent().getStringExtra("avatar"));
        startActivity(it);
    }

    private void send() {
        // Text, attachment and reply id are captured before anything is cleared, so the failure
        // callback can restore them.
        String text = etInput.getText().toString().trim();
        String attach = pendingAttachment;
        long replyId = replyToId;
        // A pending reply alone is not enough to send.
        if (text.isEmpty() && attach == null) return;
        // This check comes after the empty check, and it leaves the typed text in place.
        if (uploading) { Toast.makeText(this, "Дождись загрузки фото", Toast.LENGTH_SHORT).show(); return; }
        etInput.setText("");
        pendingAttachment = null;
        etInput.setHint("Отправляю…");
        // Stays disabled until load's success path or the failure callback re-enables it.
        etInput.setEnabled(false);
        Map<String, String> p = new HashMap<>();
        p.put("peer_id", String.valueOf(peerId));
        if (!text.isEmpty()) p.put("message", text);
        if (attach != null) p.put("attachments", attach);
        if (replyId > 0) p.put("reply_to", String.valueOf(replyId));
        p.put("random_id", String.valueOf(System.nanoTime() % 1000000000L));
        OvkApi.call("messages.send", p, new OvkApi.Callback() {
            public void onSuccess(JSONObject resp) {
                if (!isFinishing() && !isDestroyed()) {
                    // Only a successful send clears the reply bar and triggers a reload.
                    clearReply();
                    load();
                }
                // повторная подгрузка через секунду
                handler.postDelayed(() -> { if (!isFinishing() && !isDestroyed()) load(); }, 1000);
            }
            public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                etInput.setEnabled(true); etInput.setHint(R.string.chat_hint); etInput.setText(text);
                // The uploaded photo is put back only if this send carried one, so a retry does
                // not need a new upload.
                if (attach != null) pendingAttachment = attach;
                Toast.makeText(ChatActivity.this, "Не отправилось: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

}
