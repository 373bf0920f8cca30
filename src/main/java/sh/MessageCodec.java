/*
 * Converts between Hyphenate chat objects and plain maps in both directions. messageToMap and
 * conversationToMap build outgoing maps, and conversationToMap reuses messageToMap for the last
 * message. messageFromMap builds a send message and passes its ext map to updateMessageExt.
 * JsonUtil bridges the two ext forms: it turns nested values into JSON text on the way in and
 * parses a conversation's ext field back into a map. The class holds no state.
 */
package sh;

import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;

import util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns messages and conversations into the maps that the Dart side reads, and message maps from
 * Dart into messages. A message map holds msgID, chatID, from, to, type ("txt", "voice" or
 * "cmd"), content (the text, the voice file's path or the command's action), duration (voice, in
 * seconds), ext, time (ms), unread and status.
 */
final class MessageCodec {
    private MessageCodec() {
    }

    /**
     * Shared fields are written before and after the switch. The switch adds type and content,
     * plus duration for voice. Any other message type leaves no type or content key, so readers
     * must allow for them being absent.
     */
    static HashMap<String, Object> messageToMap(EMMessage m) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("msgID", m.getMsgId());
        map.put("chatID", m.conversationId());
        map.put("from", m.getFrom());
        map.put("to", m.getTo());
        switch (m.getType()) {
            case TXT:
                map.put("type", "txt");
                map.put("content", ((EMTextMessageBody) m.getBody()).getMessage());
                break;
            case VOICE:
                EMVoiceMessageBody voice = (EMVoiceMessageBody) m.getBody();
                map.put("type", "voice");
                map.put("content", voice.getLocalUrl());
                map.put("duration", voice.getLength());
                break;
            case CMD:
                map.put("type", "cmd");
                map.put("content", ((EMCmdMessageBody) m.getBody()).action());
                break;
        }
        // A shallow copy, so adding or removing keys in the returned map leaves the message's
        // attribute map alone.
        map.put("ext", new HashMap<>(m.ext()));
        map.put("time", m.getMsgTime());
        map.put("unread", m.isUnread());
        // Status is sent as the enum constant's name string, not as the enum.
        map.put("status", m.status().name());
        return map;
    }

    /**
     * A message to send to chatID, or null when the map has no chatID or no known type.
     */
    static EMMessage messageFromMap(HashMap map) {
        // Both casts run before the null check, so a chatID or content that is not a String throws
        // ClassCastException instead of giving null.
        String chatID = (String) map.get("chatID");
        String content = (String) map.get("content");
        Object type = map.get("type");
        EMMessage m;
        if (chatID == null) {
            return null;
        } else if ("txt".equals(type)) {
            m = EMMessage.createTxtSendMessage(content, chatID);
        } else if ("voice".equals(type)) {
            // Duration is read through Number because Dart may send any numeric type. A missing
            // value becomes 0, and intValue truncates, so 4.7 becomes 4.
            Number duration = (Number) map.get("duration");
            m = EMMessage.createVoiceSendMessage(content, duration == null ? 0 : duration.intValue(), chatID);
        } else if ("cmd".equals(type)) {
            // The command message is built empty, then given its body and recipient in two further
            // steps.
            m = EMMessage.createSendMessage(EMMessage.Type.CMD);
            m.addBody(new EMCmdMessageBody(content));
            m.setTo(chatID);
        } else {
            return null;
        }
        // ext is applied after creation so all three types share one path. An absent ext leaves
        // the attributes untouched.
        HashMap ext = (HashMap) map.get("ext");
        if (ext != null) {
            updateMessageExt(m, ext);
        }
        return m;
    }

    /**
     * Sets each ext entry as a message attribute by its value's type; other values, such as maps
     * and lists, are set as their JSON text.
     */
    static void updateMessageExt(EMMessage m, HashMap ext) {
        for (Object o : ext.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                m.setAttribute(key, (String) value);
            } else if (value instanceof Boolean) {
                m.setAttribute(key, (boolean) value);
            } else if (value instanceof Integer) {
                m.setAttribute(key, (int) value);
            } else if (value instanceof Long) {
                m.setAttribute(key, (long) value);
            } else if (value instanceof Number) {
                m.setAttribute(key, ((Number) value).doubleValue());
            } else if (value != null) {
                m.setAttribute(key, JsonUtil.toJson(value));
            }
        }
    }

    static HashMap<String, Object> conversationToMap(EMConversation chat) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("chatID", chat.conversationId());
        // Both values come straight from the conversation, and lastMessage is null when the
        // conversation has no messages.
        map.put("unreadCount", chat.getUnreadMsgCount());
        EMMessage last = chat.getLastMessage();
        map.put("lastMessage", last == null ? null : messageToMap(last));
        String ext = chat.getExtField();
        // A missing or empty ext field gives null, and so does text that fails to parse, since
        // fromJson returns null then. Gson parses JSON numbers into a raw HashMap as doubles, so 3
        // comes back as 3.0.
        map.put("ext", ext == null || ext.isEmpty() ? null : JsonUtil.fromJson(ext, HashMap.class));
        return map;
    }
}
