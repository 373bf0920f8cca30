/*
 * Runs the plug-in's methods in the order an app would, printing each reply through print and each
 * event through the Engine's print mode. It asserts nothing, so it passes unless a call throws.
 */
package sh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the chat plug-in, as the README runs it: the Engine does the Flutter engine's part
 * and each result and event is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    @Test
    public void run() {
        Engine engine = new Engine(true);
        print("init", engine.call("init"));
        // Login must succeed before the later sends, since the chat stub takes each message's
        // sender from the logged-in user, alice.
        print("login", engine.call("login", "username", "alice", "password", "secret"));
        print("fetchChat", engine.call("fetchChat", "chatID", "bob"));
        print("sendMsg", engine.call("sendMsg", "chatID", "bob", "type", "txt", "content", "Hello Bob", "ext", Engine.map("mood", "happy")));
        // Sent to alice, who is the logged-in user, so the chat stub delivers it back and an event
        // is printed after the earlier init.
        print("sendMsg", engine.call("sendMsg", "chatID", "alice", "type", "txt", "content", "Note to self"));
        // With no startID, loadMsg gives up to 20 of bob's newest messages, oldest first.
        print("loadMsg", engine.call("loadMsg", "chatID", "bob", "count", 20));
        print("loadChat", engine.call("loadChat"));
        print("handleUnreadMessageCount", engine.call("handleUnreadMessageCount"));
    }

    private static void print(String method, Object result) {
        System.out.println(method + " -> " + result);
    }
}
