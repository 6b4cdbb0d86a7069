/*
 * Turns one message JSON object into a Message and accepts alternate key names (user_id, peerId,
 * body) as fallbacks. It records the reply's sender and text, the count of forwarded messages, the
 * service action fields and the photo URLs. myId is used only to derive the outgoing flag when the
 * object has no out key. isService depends on action.type being present.
 */
package org.welrodor.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message {
    public long id;
    public long peerId;
    public long fromId;
    public long date;
    public String text = "";
    public boolean out;
    public final List<String> photos = new ArrayList<>();
    public boolean hasAttachments;
    public String authorName;
    public String authorAvatar;
    public String peerTitle;

    // ответ
    public long replyFromId;
    public String replyText;

    // пересланные
    public int fwdCount;
    public long conversationMessageId;

    // service-сообщения
    public String actionType;
    public long actionMemberId;
    public String actionText;

    public String serviceText;

    /**
     * True only when the parsed action object had a type value.
     */
    public boolean isService() { return actionType != null; }

    public static Message parse(JSONObject o, long myId) {
        Message m = new Message();
        m.id = o.optLong("id");
        m.fromId = o.optLong("from_id", o.optLong("user_id"));
        m.peerId = o.optLong("peer_id", o.optLong("peerId"));
        m.date = o.optLong("date");
        m.text = o.optString("text", o.optString("body", ""));
        // An explicit out value wins. Without one, fromId 42 with myId 42 defaults the value to 1,
        // so out becomes true.
        m.out = o.optInt("out", m.fromId == myId ? 1 : 0) == 1;
        m.conversationMessageId = o.optLong("conversation_message_id");
        JSONObject reply = o.optJSONObject("reply_message");
        if (reply != null) {
            m.replyFromId = reply.optLong("from_id", reply.optLong("user_id"));
            m.replyText = reply.optString("text", reply.optString("body", ""));
        }
        JSONArray fwd = o.optJSONArray("fwd_messages");
        // Only the number of forwarded messages is kept, not their contents.
        if (fwd != null) m.fwdCount = fwd.length();

        JSONObject action = o.optJSONObject("action");
        if (action != null) {
            m.actionType = action.optString("type", null);
            m.actionMemberId = action.optLong("member_id");
            m.actionText = action.optString("text", null);
        }

        JSONArray atts = o.optJSONArray("attachments");
        if (atts != null && atts.length() > 0) {
            // This flag is set for any non-empty attachments array, even when no photo URL is
            // extracted, e.g. attachments that have no photo object.
            m.hasAttachments = true;
            for (int i = 0; i < atts.length(); i++) {
                JSONObject a = atts.optJSONObject(i);
                if (a == null) continue;
                JSONObject photo = a.optJSONObject("photo");
                if (photo != null) {
                    String url = null;
                    // Keys are tried in this order and the first non-empty one wins. A photo that
                    // has none of these keys adds nothing to photos.
                    for (String k : new String[]{"photo_1280", "photo_807", "photo_604", "photo_130"}) {
                        url = photo.optString(k, null);
                        if (url != null && !url.isEmpty()) break;
                    }
                    if (url != null && !url.isEmpty()) m.photos.add(url);
                }
            }
        }
        return m;
    }
}
