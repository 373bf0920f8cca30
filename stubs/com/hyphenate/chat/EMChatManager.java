// Stand-in for the chat SDK (see README): its local work in memory; no chat server.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
    private final Map<String, EMConversation> conversations = new LinkedHashMap<>();
    private final List<EMMessageListener> messageListeners = new ArrayList<>();

    EMChatManager() {
    }

    public void addMessageListener(EMMessageListener listener) {
        messageListeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        messageListeners.remove(listener);
    }

    /**
     * Stores the message in its conversation and marks it sent. Standing for the server's
     * delivery, a message to the logged-in user then reaches the listeners as an unread message.
     */
    public void sendMessage(EMMessage message) {
        // The SDK sends through its server and reports the outcome later. Here the message is
        // stored and marked SUCCESS at once, on the calling thread, and getConversation does not
        // keep the type argument.
        getConversation(message.conversationId(), EMConversation.EMConversationType.Chat, true).insertMessage(message);
        message.setStatus(EMMessage.Status.SUCCESS);
        if (message.getTo().equals(EMClient.getInstance().getCurrentUser())) {
            message.setUnread(true);
            List<EMMessage> received = Collections.singletonList(message);
            for (EMMessageListener listener : new ArrayList<>(messageListeners)) {
                if (message.getType() == EMMessage.Type.CMD) {
                    listener.onCmdMessageReceived(received);
                } else {
                    listener.onMessageReceived(received);
                }
            }
        }
    }

    public EMConversation getConversation(String id) {
        return conversations.get(id);
    }

    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        EMConversation conversation = conversations.get(id);
        if (conversation == null && createIfNotExists && id != null) {
            conversation = new EMConversation(id);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    /** A copy, so the caller may delete conversations while it iterates. */
    public Map<String, EMConversation> getAllConversations() {
        return new LinkedHashMap<>(conversations);
    }

    /** The conversation goes with its messages: this stand-in keeps messages only in conversations. */
    public boolean deleteConversation(String username, boolean deleteMessages) {
        return conversations.remove(username) != null;
    }

    public EMMessage getMessage(String messageId) {
        for (EMConversation conversation : conversations.values()) {
            EMMessage message = conversation.getMessage(messageId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    public boolean updateMessage(EMMessage message) {
        EMConversation conversation = conversations.get(message.conversationId());
        return conversation != null && conversation.updateMessage(message);
    }

    public int getUnreadMessageCount() {
        int count = 0;
        for (EMConversation conversation : conversations.values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }
}
