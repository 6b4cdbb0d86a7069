/*
 * Shows and edits one conversation, chosen by the "peer_id" intent extra, which decides whether
 * the screen acts as a group chat or a one-to-one dialog. For a group chat, members are fetched
 * from the server into the shared members list, and the MembersAdapter renders them. Rename, add
 * and kick requests use simpleRefresh, which reloads that list after each success. A new chat
 * photo is uploaded on a background thread in three calls: get an upload URL, post the file, then
 * send the returned file token. For a dialog, the important flag is read once and then flipped
 * locally after each confirmed toggle.
 */
package org.welrodor.ui.msg;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.welrodor.R;
import org.welrodor.api.OvkApi;
import org.welrodor.img.ImageLoader;
import org.welrodor.model.User;
import org.welrodor.settings.ThemedActivity;
import org.welrodor.settings.Themes;
import org.welrodor.ui.profile.ProfileActivity;
import org.welrodor.util.Fmt;
import org.welrodor.util.Uploads;

/**
 * Управление беседой: участники, приглашения, переименование, фото, покинуть;
 * и для диалогов — профиль собеседника, удаление диалога и пометка «важные».
 */
public class ChatInfoActivity extends ThemedActivity {

    /**
     * chatId is derived from peerId and stays 0 for one-to-one dialogs. Chat-only API calls are
     * wired only when isChat is true.
     */
    private long peerId, chatId;
    /**
     * important is false until loadImportant's response arrives. A toggle tapped before then sends
     * "1".
     */
    private boolean isChat, important;
    /**
     * loadMembers clears and refills this list in place, and the adapter reads it by index. The
     * adapter must therefore be notified after every change.
     */
    private final List<Member> members = new ArrayList<>();
    private MembersAdapter membersAdapter;
    /**
     * The launcher is registered in onCreate because the activity result API requires registration
     * before the activity is started.
     */
    private ActivityResultLauncher<String> pickPhoto;

    @Override protected void onCreate(Bundle b) {
        // Themes.apply runs before super.onCreate and setContentView, so whatever it applies is in
        // place before the layout is inflated.
        Themes.apply(this);
        super.onCreate(b);
        setContentView(R.layout.activity_chat_info);

        // A missing extra yields 0, which is treated as a dialog with peer 0.
        peerId = getIntent().getLongExtra("peer_id", 0);
        // peer_id беседы = 2000000000 + chat_id
        isChat = peerId >= 2_000_000_000L;
        // Example: peer 2000000005 gives isChat true and chatId 5, while peer 123 gives isChat
        // false and chatId 0.
        chatId = isChat ? peerId - 2_000_000_000L : 0;

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.tvTitle)).setText(title == null || title.isEmpty() ? "id" + peerId : title);
        ImageLoader.load(getIntent().getStringExtra("avatar"), findViewById(R.id.avatar), R.drawable.ic_profile_muted);

        // GetContent passes null when the user cancels the picker, so only a real selection starts
        // an upload.
        pickPhoto = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) uploadChatPhoto(uri);
        });

        RecyclerView rv = findViewById(R.id.rvMembers);
        rv.setLayoutManager(new LinearLayoutManager(this));
        membersAdapter = new MembersAdapter();
        rv.setAdapter(membersAdapter);

        // Chats show the chat actions and the leave button, and dialogs show the dialog actions
        // instead.
        findViewById(R.id.chatActions).setVisibility(isChat ? View.VISIBLE : View.GONE);
        findViewById(R.id.dmActions).setVisibility(isChat ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnLeave).setVisibility(isChat ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tvMembersLabel)).setText(isChat ? getString(R.string.chat_members) : "");

        if (isChat) {
            findViewById(R.id.btnRename).setOnClickListener(v -> askRename());
            findViewById(R.id.btnAddUser).setOnClickListener(v -> askAddUser());
            findViewById(R.id.btnInvite).setOnClickListener(v -> showInviteLink(false));
            findViewById(R.id.btnPhoto).setOnClickListener(v -> pickPhoto.launch("image/*"));
            findViewById(R.id.btnLeave).setOnClickListener(v -> confirmLeave());
            // Only chats load members; dialogs load the important flag instead.
            loadMembers();
        } else {
            findViewById(R.id.btnOpenProfile).setOnClickListener(v -> {
                Intent i = new Intent(this, ProfileActivity.class);
                i.putExtra("user_id", peerId);
                startActivity(i);
            });
            findViewById(R.id.btnImportant).setOnClickListener(v -> toggleImportant());
            loadImportant();
        }
        // Delete is wired for both kinds of conversation.
        findViewById(R.id.btnDeleteConv).setOnClickListener(v -> confirmDeleteConv());
    }

    // ---------- участники ----------

    private void loadMembers() {
        // Asking for photo_100 makes the profiles carry avatars. Profiles are indexed by id, then
        // each item is joined to its profile through member_id.
        Map<String, String> p = new HashMap<>();
        p.put("peer_id", String.valueOf(peerId));
        p.put("fields", "photo_100");
        OvkApi.call("messages.getConversationMembers", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject resp) {
                // Skips the UI update when the response arrives after the screen is closing.
                if (isFinishing() || isDestroyed()) return;
                Map<Long, User> users = new HashMap<>();
                JSONArray profiles = resp.optJSONArray("profiles");
                if (profiles != null) for (int i = 0; i < profiles.length(); i++) {
                    JSONObject u = profiles.optJSONObject(i);
                    if (u != null) users.put(u.optLong("id"), User.parse(u));
                }
                // The list is cleared only on success, so a failed request leaves the previous
                // rows visible.
                members.clear();
                JSONArray items = resp.optJSONArray("items");
                // If the server omits count, the number of items is used instead. The subtitle
                // shows this count, not the rows actually added, so the two can differ when null
                // items are skipped.
                int count = resp.optInt("count", items == null ? 0 : items.length());
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    Member m = new Member();
                    m.id = it.optLong("member_id");
                    m.admin = it.optBoolean("is_admin");
                    User u = users.get(m.id);
                    // Members without a matching profile are shown as "id" plus their id, with no
                    // avatar.
                    if (u != null) { m.name = u.name(); m.avatar = u.avatar; }
                    else m.name = "id" + m.id;
                    members.add(m);
                }
                // The whole list was replaced, so the adapter is refreshed entirely.
                membersAdapter.notifyDataSetChanged();
                ((TextView) findViewById(R.id.tvSubtitle)).setText(count + " "
                        + Fmt.plural(count, "участник", "участника", "участников"));
            }

            // On failure, the exception message takes the subtitle's place and the list is left
            // untouched.
            @Override public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                ((TextView) findViewById(R.id.tvSubtitle)).setText(e.getMessage());
            }
        });
    }

    // ---------- действия над беседой ----------

    private void askRename() {
        FrameLayout wrap = paddedInput("Новое название");
        // paddedInput always puts the EditText as the wrapper's only child, so index 0 is safe
        // here.
        EditText input = (EditText) wrap.getChildAt(0);
        new AlertDialog.Builder(this).setTitle(R.string.chat_rename).setView(wrap)
                .setPositiveButton("OK", (d, w) -> {
                    String t = input.getText().toString().trim();
                    // A blank or whitespace-only title is dropped silently. The dialog still
                    // closes.
                    if (t.isEmpty()) return;
                    Map<String, String> p = new HashMap<>();
                    p.put("chat_id", String.valueOf(chatId));
                    p.put("title", t);
                    OvkApi.call("messages.editChat", p, simpleRefresh("Название обновлено"));
                })
                .setNegativeButton("Отмена", null).show();
    }

    private void askAddUser() {
        FrameLayout wrap = paddedInput("ID пользователя");
        EditText input = (EditText) wrap.getChildAt(0);
        // The numeric keyboard only limits typing; the parse below is still guarded.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this).setTitle(R.string.chat_add_user).setView(wrap)
                .setPositiveButton("Добавить", (d, w) -> {
                    long uid;
                    // Empty text, or a number beyond the long range such as
                    // "99999999999999999999", throws a NumberFormatException here. It is caught,
                    // and no request is sent.
                    try { uid = Long.parseLong(input.getText().toString().trim()); }
                    catch (Exception e) { return; }
                    Map<String, String> p = new HashMap<>();
                    p.put("chat_id", String.valueOf(chatId));
                    p.put("user_id", String.valueOf(uid));
                    OvkApi.call("messages.addChatUser", p, simpleRefresh("Участник добавлен"));
                })
                .setNegativeButton("Отмена", null).show();
    }

    /**
     * Reached by long-pressing a member row. The confirmation title names the member.
     */
    private void kickMember(Member m) {
        new AlertDialog.Builder(this).setTitle("Исключить " + m.name + "?")
                .setPositiveButton("Исключить", (d, w) -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("chat_id", String.valueOf(chatId));
                    p.put("member_id", String.valueOf(m.id));
                    OvkApi.call("messages.removeChatUser", p, simpleRefresh("Исключён"));
                })
                .setNegativeButton("Отмена", null).show();
    }

    private void showInviteLink(boolean reset) {
        Map<String, String> p = new HashMap<>();
        p.put("peer_id", String.valueOf(peerId));
        // reset is true only when the neutral button of a previous link dialog is pressed. The
        // reply then opens a fresh dialog with the new link.
        if (reset) p.put("reset", "1");
        OvkApi.call("messages.getInviteLink", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject resp) {
                if (isFinishing() || isDestroyed()) return;
                String link = resp.optString("link");
                // optString yields "" for a missing link, which shows a toast instead of the
                // dialog.
                if (link.isEmpty()) { Toast.makeText(ChatInfoActivity.this, "Нет ссылки", Toast.LENGTH_SHORT).show(); return; }
                new AlertDialog.Builder(ChatInfoActivity.this).setTitle(R.string.chat_invite_link).setMessage(link)
                        .setPositiveButton(R.string.chat_copy, (d, w) -> {
                            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            cm.setPrimaryClip(ClipData.newPlainText("invite", link));
                            Toast.makeText(ChatInfoActivity.this, "Скопировано", Toast.LENGTH_SHORT).show();
                        })
                        .setNeutralButton(R.string.chat_reset_link, (d, w) -> showInviteLink(true))
                        .setNegativeButton("Отмена", null).show();
            }

            @Override public void onFailure(Exception e) {
                // Unlike the success path, the failure toast is shown without checking whether the
                // screen is closing.
                Toast.makeText(ChatInfoActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The blocking OvkApi.call overload and postMultipart run on a new thread, and every UI change
     * is posted back with runOnUiThread. Any exception from any of the three steps ends in the
     * single failure toast. On success the screen closes.
     */
    private void uploadChatPhoto(Uri uri) {
        Toast.makeText(this, "Загружаю фото…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                // The picked content is copied to a cache file so it has a name and readable bytes
                // for the multipart part.
                File f = Uploads.copyUriToCache(this, uri);
                Map<String, String> gp = new HashMap<>();
                gp.put("chat_id", String.valueOf(chatId));
                String url = OvkApi.call("photos.getChatUploadServer", gp).optString("upload_url");
                if (url.isEmpty()) throw new IOException("нет upload_url");
                byte[] data = readAll(f);
                JSONObject ur = new JSONObject(OvkApi.postMultipart(url, "file", f.getName(), data));
                // The upload reply's "file" field is preferred, with "photo" as the fallback.
                // Neither present gives "", which is reported as an error.
                String file = ur.optString("file", ur.optString("photo", ""));
                if (file.isEmpty()) throw new IOException("сервер не вернул файл");
                Map<String, String> sp = new HashMap<>();
                sp.put("file", file);
                // The reply to setChatPhoto is not read. Only a thrown exception counts as
                // failure.
                OvkApi.call("messages.setChatPhoto", sp);
                runOnUiThread(() -> { Toast.makeText(this, "Фото обновлено", Toast.LENGTH_SHORT).show(); finish(); });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Reads the whole file into memory in fixed-size chunks and returns a single array.
     */
    private static byte[] readAll(File f) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * Asks for confirmation, then sends removeChatUser with only chat_id. On success the screen
     * closes; on failure a toast shows the error.
     */
    private void confirmLeave() {
        new AlertDialog.Builder(this).setTitle(R.string.chat_leave)
                .setPositiveButton("Покинуть", (d, w) -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("chat_id", String.valueOf(chatId));
                    OvkApi.call("messages.removeChatUser", p, new OvkApi.Callback() {
                        @Override public void onSuccess(JSONObject resp) { finish(); }
                        @Override public void onFailure(Exception e) {
                            Toast.makeText(ChatInfoActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton("Отмена", null).show();
    }

    // ---------- действия в диалоге ----------

    private void loadImportant() {
        // Queries a single peer through peer_ids and takes the important flag from the first
        // returned conversation.
        Map<String, String> p = new HashMap<>();
        p.put("peer_ids", String.valueOf(peerId));
        OvkApi.call("messages.getConversationsById", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject resp) {
                if (isFinishing() || isDestroyed()) return;
                JSONArray items = resp.optJSONArray("items");
                JSONObject conv = items == null ? null : items.optJSONObject(0);
                // With no items, the flag keeps its current value.
                if (conv != null) important = conv.optBoolean("important");
            }

            // Failures are ignored, so important stays false.
            @Override public void onFailure(Exception ignored) {}
        });
    }

    /**
     * Sends the opposite of the local flag. The flag is flipped only after the server confirms, so
     * a failed call leaves it unchanged. Example: important false sends "1", and on success
     * becomes true with the "Помечен важным" toast.
     */
    private void toggleImportant() {
        Map<String, String> p = new HashMap<>();
        p.put("peer_id", String.valueOf(peerId));
        p.put("important", important ? "0" : "1");
        OvkApi.call("messages.markAsImportantConversation", p, new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject resp) {
                important = !important;
                Toast.makeText(ChatInfoActivity.this, important ? "Помечен важным" : "Больше не важный",
                        Toast.LENGTH_SHORT).show();
            }

            @Override public void onFailure(Exception e) {
                Toast.makeText(ChatInfoActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * After confirmation, the conversation is deleted, and the screen closes only when the server
     * reports success.
     */
    private void confirmDeleteConv() {
        new AlertDialog.Builder(this).setTitle(R.string.chat_delete_conv)
                .setPositiveButton("Удалить", (d, w) -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("peer_id", String.valueOf(peerId));
                    OvkApi.call("messages.deleteConversation", p, new OvkApi.Callback() {
                        @Override public void onSuccess(JSONObject resp) { finish(); }
                        @Override public void onFailure(Exception e) {
                            Toast.makeText(ChatInfoActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton("Отмена", null).show();
    }

    // ---------- вспомогательное ----------

    private FrameLayout paddedInput(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        FrameLayout wrap = new FrameLayout(this);
        // Converts 20 dp to pixels. At density 2.0, that gives 40 px on the sides and 20 px on
        // top.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad / 2, pad, 0);
        wrap.addView(input);
        return wrap;
    }

    /**
     * Shared by rename, add and kick. On success it shows okMsg and reloads the members for chats,
     * so the list reflects the change.
     */
    private OvkApi.Callback simpleRefresh(String okMsg) {
        return new OvkApi.Callback() {
            @Override public void onSuccess(JSONObject resp) {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(ChatInfoActivity.this, okMsg, Toast.LENGTH_SHORT).show();
                if (isChat) loadMembers();
            }

            @Override public void onFailure(Exception e) {
                Toast.makeText(ChatInfoActivity.this, "Не вышло: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
    }

    private static class Member {
        /**
         * name defaults to "" so binding never appends to null. avatar stays null when no profile
         * matched.
         */
        long id; String name = ""; String avatar; boolean admin;
    }

    private class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.MVH> {
        @Override public MVH onCreateViewHolder(ViewGroup p, int t) {
            return new MVH(LayoutInflater.from(p.getContext()).inflate(R.layout.item_friend, p, false));
        }

        @Override public void onBindViewHolder(MVH h, int i) {
            Member m = members.get(i);
            // Admins get a star suffix after their name.
            h.name.setText(m.name + (m.admin ? " ★" : ""));
            ImageLoader.load(m.avatar, h.avatar, R.drawable.ic_profile_muted);
            h.itemView.setOnLongClickListener(v -> {
                // This looks up the holder's current position rather than the bound index i,
                // because rows shift when the list reloads after binding. A row that is no longer in
                // the list (NO_POSITION) is ignored.
                int pos = h.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) kickMember(members.get(pos));
                return true;
            });
        }

        /**
         * The row count always follows the shared members list.
         */
        @Override public int getItemCount() { return members.size(); }

        /**
         * Holds the name and avatar views from the friend row layout, looked up once per holder
         * rather than on every bind.
         */
        class MVH extends RecyclerView.ViewHolder {
            final TextView name; final ShapeableImageView avatar;
            MVH(View v) {
                super(v);
                name = v.findViewById(R.id.tvName);
                avatar = v.findViewById(R.id.avatar);
            }
        }
    }
}
