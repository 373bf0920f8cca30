/*
 * Drives EmChatPlugin through the Engine's method channel against the in-memory chat SDK stub, and
 * checks each reply map or list, the events reaching the sink, and detaching. Each test builds a
 * new Engine, but EMClient is one static instance, so logins, conversations and unread messages
 * from earlier tests remain. That is why each test uses chat ids of its own and unread counts are
 * compared with a value taken first.
 */
package sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sh.Engine.map;

import android.os.Looper;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat SDK stand-in keeps its state for the whole run, so each test uses chats of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class EmChatPluginTest {
    private final Engine engine = new Engine(false);

    /**
     * Casts the reply to a map. An error reply is also a map, with error and message keys, so a
     * caller must check which kind it got.
     */
    private Map<?, ?> send(String chatID, String content) {
        return (Map<?, ?>) engine.call("sendMsg", "chatID", chatID, "type", "txt", "content", content);
    }

    /**
     * A null startID asks for the newest page, and a msgID asks for the messages older than it.
     */
    private List<?> load(String chatID, String startID, int count) {
        return (List<?>) engine.call("loadMsg", "chatID", chatID, "startID", startID, "count", count);
    }

    @Test
    public void loginLogoutAndTheirErrors() {
        // The stub EMClient rejects the empty password with its code 102, and the plug-in hands
        // that back as a map instead of true.
        assertEquals(map("error", 102, "message", "the password is empty"), engine.call("login", "username", "ann", "password", ""));
        assertEquals(true, engine.call("login", "username", "ann", "password", "pw"));
        // A message's from is the user who was logged in when the message was created, so after
        // logout it is null.
        assertEquals("ann", send("login-chat", "hi").get("from"));
        assertNull(engine.call("logout"));
        assertNull(send("login-chat", "bye").get("from"));
    }

    @Test
    public void receivedMessagesReachTheSinkOnTheUiThreadOnceInitHasRun() throws InterruptedException {
        // Logging in as "me" first means that messages sent to "me" come back as received. Before
        // init nothing reaches the sink, as the empty events list shows.
        engine.call("login", "username", "me", "password", "pw");
        send("me", "before init");
        assertEquals(List.of(), engine.events);
        engine.call("init");
        // A cmd message arrives through onCmdMessageReceived, yet it still reaches the sink as a
        // ReceiveMessage event, with unread set to true.
        engine.call("sendMsg", "chatID", "me", "type", "cmd", "content", "refresh");
        Map<?, ?> event = (Map<?, ?>) engine.events.get(0);
        assertEquals("ReceiveMessage", event.get("event"));
        Map<?, ?> message = (Map<?, ?>) ((List<?>) event.get("data")).get(0);
        assertEquals(List.of("cmd", "refresh", true), List.of(message.get("type"), message.get("content"), message.get("unread")));
        engine.events.clear();
        // Of the three sends that follow, only "activity back" is made while an activity is
        // attached and the sink is listening, so exactly one event is counted.
        engine.plugin.onDetachedFromActivityForConfigChanges();
        send("me", "no activity");
        engine.plugin.onReattachedToActivityForConfigChanges(() -> engine.activity);
        send("me", "activity back");
        engine.plugin.onCancel(null);
        send("me", "nobody listens");
        assertEquals(1, engine.events.size());

        // A new sink is attached, then a message is delivered straight from another thread. The
        // event appears only after the main looper is idled, so the plug-in must post it to the
        // main thread instead of calling the sink directly.
        engine.plugin.onListen(null, engine.events::add);
        Thread sdkThread = new Thread(() -> engine.plugin.onMessageReceived(List.of(EMMessage.createTxtSendMessage("late", "me"))));
        sdkThread.start();
        sdkThread.join();
        assertEquals(1, engine.events.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, engine.events.size());
    }

    @Test
    public void sendAndInsertMessagesOrTellWhyNot() {
        // A voice message carries its duration, and its ext values come back with their own types,
        // the int 1 and the boolean true.
        Map<?, ?> sent = (Map<?, ?>) engine.call("sendMsg", "chatID", "voice-chat", "type", "voice", "content", "/a.amr", "duration", 4, "ext", map("n", 1, "flag", true));
        assertEquals(List.of("voice", "/a.amr", 4, "SUCCESS"), List.of(sent.get("type"), sent.get("content"), sent.get("duration"), sent.get("status")));
        assertEquals(map("n", 1, "flag", true), sent.get("ext"));
        // With no chatID the plug-in replies with the error map, code 0, instead of a message map.
        assertEquals(map("error", 0, "message", "send_message_error"), engine.call("sendMsg", "type", "txt", "content", "no chat"));

        Map<?, ?> inserted = (Map<?, ?>) engine.call("insertMsg", "chatID", "voice-chat", "type", "txt", "content", "imported");
        assertEquals("imported", inserted.get("content"));
        // The sent voice message and the inserted text make two messages in this chat.
        assertEquals(2, load("voice-chat", null, 10).size());
        // insertMsg needs an existing conversation, and "nobody" has none. It also needs a type
        // the plug-in can build, and image fails.
        assertEquals(map("error", 0, "message", "insert_message_error"), engine.call("insertMsg", "chatID", "nobody", "type", "txt", "content", "x"));
        assertEquals(map("error", 0, "message", "insert_message_error"), engine.call("insertMsg", "chatID", "voice-chat", "type", "image", "content", "x"));
    }

    @Test
    public void loadMsgPagesTowardOlderMessages() {
        // Five messages, m1 to m5, are stored oldest first.
        for (int i = 1; i <= 5; i++) {
            send("paging", "m" + i);
        }
        // A count of 2 with no startID gives the two newest, oldest first: m4 and m5. Starting
        // from m4's id with a count of 5 gives only the three messages before it, m1 to m3.
        List<?> newest = load("paging", null, 2);
        assertEquals(List.of("m4", "m5"), List.of(((Map<?, ?>) newest.get(0)).get("content"), ((Map<?, ?>) newest.get(1)).get("content")));
        List<?> older = load("paging", (String) ((Map<?, ?>) newest.get(0)).get("msgID"), 5);
        assertEquals(List.of("m1", "m2", "m3"), List.of(((Map<?, ?>) older.get(0)).get("content"), ((Map<?, ?>) older.get(1)).get("content"), ((Map<?, ?>) older.get(2)).get("content")));
        assertEquals(List.of(), load("no-such-chat", null, 5));
    }

    @Test
    public void updateMsgSetsExtAndIgnoresUnknownIds() {
        String id = (String) send("update-chat", "hi").get("msgID");
        // updateMsg replies null whether or not the id is known. The list value in ext comes back
        // as its JSON text, ["a"], while the boolean stays a boolean.
        assertNull(engine.call("updateMsg", "msgID", id, "ext", map("liked", true, "tags", List.of("a"))));
        assertNull(engine.call("updateMsg", "msgID", "unknown", "ext", map("liked", true)));
        assertEquals(map("liked", true, "tags", "[\"a\"]"), ((Map<?, ?>) load("update-chat", null, 1).get(0)).get("ext"));
    }

    @Test
    public void chatsAreFetchedUpdatedLoadedPrunedAndDeleted() {
        // fetchChat creates the conversation when it is absent. A new one has no messages and
        // unread 0, and its empty ext text comes back as null.
        assertEquals(map("chatID", "kept", "unreadCount", 0, "lastMessage", null, "ext", null), engine.call("fetchChat", "chatID", "kept"));
        // Updated twice, so loadChat must show the last ext, normal.
        engine.call("updateChat", "chatID", "kept", "ext", map("conversationType", "group"));
        engine.call("updateChat", "chatID", "kept", "ext", map("conversationType", "normal"));
        engine.call("fetchChat", "chatID", "pruned");
        // loadChat leaves out a chat whose conversationType is stranger and also deletes it from
        // the SDK, as the last assertion checks.
        engine.call("updateChat", "chatID", "pruned", "ext", map("conversationType", "stranger"));
        engine.call("fetchChat", "chatID", "odd-ext");
        // Ext text that is not JSON still leaves the chat in loadChat's list.
        EMClient.getInstance().chatManager().getConversation("odd-ext").setExtField("{not json");
        engine.call("fetchChat", "chatID", "deleted");
        assertNull(engine.call("deleteChat", "chatID", "deleted"));

        Map<Object, Object> chats = new HashMap<>();
        for (Object chat : (List<?>) engine.call("loadChat")) {
            chats.put(((Map<?, ?>) chat).get("chatID"), ((Map<?, ?>) chat).get("ext"));
        }
        assertEquals(map("conversationType", "normal"), chats.get("kept"));
        assertTrue(chats.containsKey("odd-ext"));
        assertTrue(!chats.containsKey("pruned") && !chats.containsKey("deleted"));
        assertNull(EMClient.getInstance().chatManager().getConversation("pruned"));
    }

    @Test
    public void readMsgReadChatAndUnreadCount() {
        engine.call("init");
        engine.call("login", "username", "reader", "password", "pw");
        // Earlier tests may have left unread messages, so the count is taken first and compared
        // against it.
        int before = (int) engine.call("handleUnreadMessageCount");
        String first = (String) send("reader", "one").get("msgID");
        send("reader", "two");
        send("reader", "three");
        assertEquals(before + 3, engine.call("handleUnreadMessageCount"));
        // Reading the first message's id leaves two of the three unread. readChat then clears the
        // chat, which brings the total back to before.
        engine.call("readMsg", "msgID", first, "ext", map());
        assertEquals(2, ((Map<?, ?>) engine.call("fetchChat", "chatID", "reader")).get("unreadCount"));
        engine.call("readChat", "chatID", "reader");
        assertEquals(before, engine.call("handleUnreadMessageCount"));
    }

    @Test
    public void voicePathsAreHandedBack() {
        // downloadVoice and convertVoice both reply with the path they are given.
        assertEquals("/v.amr", engine.call("downloadVoice", "path", "/v.amr"));
        assertEquals("/v.amr", engine.call("convertVoice", "path", "/v.amr"));
        // An unknown method reaches notImplemented, which Engine turns into this text.
        assertEquals("not implemented", engine.call("unknownMethod"));
    }

    @Test
    public void detachingFromTheEngineClearsTheChannels() {
        // After both detaches neither channel has a handler held in handlers.
        engine.plugin.onDetachedFromActivity();
        engine.plugin.onDetachedFromEngine(engine.binding);
        assertNull(engine.handlers.get(Engine.METHODS));
        assertNull(engine.handlers.get(Engine.EVENTS));
    }
}
