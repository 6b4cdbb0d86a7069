/*
 * Builds one dialog-list entry from a conversation item and its last message, both JSON objects.
 * Missing keys fall back to 0, empty text or null. The presence of a chat_settings object is what
 * marks the entry as a group chat.
 */
package org.welrodor.model;

import org.json.JSONObject;

public class Conversation {
    public long peerId;
    public boolean isChat;
    public String title = "";
    public String avatar;
    public String chatPhoto;
    public String lastText = "";
    public long lastDate;
    public long lastFromId;
    public String lastFromName = "";
    public int unread;

    public static Conversation parse(JSONObject item, JSONObject lastMessage) {
        Conversation c = new Conversation();
        JSONObject peer = item.optJSONObject("peer");
        if (peer != null) c.peerId = peer.optLong("id");
        c.unread = item.optInt("unread_count", 0);
        JSONObject cs = item.optJSONObject("chat_settings");
        if (cs != null) {
            c.isChat = true;
            c.title = cs.optString("title", "Беседа");
            JSONObject cp = cs.optJSONObject("photo");
            // Tries photo_100 first, then photo_50, and otherwise stores null.
            if (cp != null) c.chatPhoto = cp.optString("photo_100", cp.optString("photo_50", null));
        }
        // lastMessage may be null; then the text stays empty and the date and sender stay 0.
        if (lastMessage != null) {
            c.lastText = lastMessage.optString("text", "");
            c.lastDate = lastMessage.optLong("date");
            c.lastFromId = lastMessage.optLong("from_id");
        }
        return c;
    }
}
