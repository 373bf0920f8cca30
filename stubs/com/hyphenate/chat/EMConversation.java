// Stand-in for the chat SDK (see README): its local work in memory; no chat server.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EMConversation {
    private final String conversationId;
    /** The stored messages, oldest first. */
    private final List<EMMessage> messages = new ArrayList<>();
    private String extField = "";

    EMConversation(String conversationId) {
        this.conversationId = conversationId;
    }

    public String conversationId() {
        return conversationId;
    }

    public boolean insertMessage(EMMessage message) {
        messages.add(message);
        messages.sort(Comparator.comparingLong(EMMessage::getMsgTime));
        return true;
    }

    /** Stores a message in place of the stored one with its id. */
    boolean updateMessage(EMMessage message) {
        int index = messages.indexOf(getMessage(message.getMsgId()));
        if (index < 0) {
            return false;
        }
        messages.set(index, message);
        return true;
    }

    EMMessage getMessage(String messageId) {
        for (EMMessage message : messages) {
            if (message.getMsgId().equals(messageId)) {
                return message;
            }
        }
        return null;
    }

    public EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /**
     * Up to pageSize messages older than startMsgId (the newest ones when it is null or empty),
     * oldest first. Only the UP direction exists here.
     */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize, EMSearchDirection direction) {
        int end = messages.size();
        if (startMsgId != null && !startMsgId.isEmpty()) {
            end = messages.indexOf(getMessage(startMsgId));
        }
        return end < 0 ? new ArrayList<>() : new ArrayList<>(messages.subList(Math.max(0, end - pageSize), end));
    }

    public int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : messages) {
            if (message.isUnread()) {
                count++;
            }
        }
        return count;
    }

    public void markAllMessagesAsRead() {
        for (EMMessage message : messages) {
            message.setUnread(false);
        }
    }

    public String getExtField() {
        return extField;
    }

    public void setExtField(String ext) {
        extField = ext;
    }

    public enum EMConversationType {
        Chat
    }

    public enum EMSearchDirection {
        UP
    }
}
