/*
 * Plays the Flutter engine's part for EmChatPlugin under Robolectric. The plug-in's channel
 * handlers are captured by channel name in handlers, an activity is attached, and the event
 * channel's stream handler gets a sink that fills events. call builds a MethodCall from key-value
 * pairs, invokes the method handler, and pumps the main looper until a reply arrives. The
 * constructor's order matters: the handlers exist only after onAttachedToEngine, and the sink is
 * attached last.
 */
package sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

/**
 * Does the Flutter engine's part: attaches EmChatPlugin over a messenger that keeps the channels'
 * handlers, attaches an activity, listens on the event channel, and calls methods by channel name.
 */
final class Engine {
    /**
     * The channel names the plug-in registers on; handlers is keyed by them.
     */
    static final String METHODS = "com.sistalk.mp/im_plugin";
    static final String EVENTS = "com.sistalk.mp/im_plugin_event";
    final Map<String, Object> handlers = new HashMap<>();
    final List<Object> events = new ArrayList<>();
    final EmChatPlugin plugin = new EmChatPlugin();
    /**
     * The messenger is handlers::put, so each handler the plug-in sets on a channel is stored
     * under that channel's name, and a later set replaces it.
     */
    final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), handlers::put);
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    Engine(boolean print) {
        plugin.onAttachedToEngine(binding);
        plugin.onAttachedToActivity(() -> activity);
        ((EventChannel.StreamHandler) handlers.get(EVENTS)).onListen(null, event -> {
            events.add(event);
            if (print) {
                System.out.println("event: " + event);
            }
        });
    }

    /**
     * Pairs each key with the value after it, so map("a", 1, "b", 2) gives {a=1, b=2}. A repeated
     * key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
    static HashMap<Object, Object> map(Object... keysAndValues) {
        HashMap<Object, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Calls the method with arguments given as key, value, key, value... and returns its result,
     * waiting up to five seconds for it. Flutter takes replies only on the main thread, so a reply
     * from another thread is returned as "replied off the main thread". A method that the plug-in
     * doesn't know returns "not implemented".
     */
    Object call(String method, Object... keysAndValues) {
        // "no result" marks that no reply has come yet, and it is also what a call returns when it
        // times out.
        AtomicReference<Object> result = new AtomicReference<>("no result");
        ((MethodChannel.MethodCallHandler) handlers.get(METHODS)).onMethodCall(new MethodCall(method, map(keysAndValues)), new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                // Checked when the reply is made: Looper.myLooper is the main looper only when the
                // plug-in replies from the main thread.
                result.set(Looper.myLooper() == Looper.getMainLooper() ? value : "replied off the main thread");
            }

            @Override
            public void notImplemented() {
                success("not implemented");
            }
        });
        // Replies may come from SDK threads that post to the main looper. Each round parks for 1
        // ms and then idles the main looper, until a reply arrives or five seconds pass. The
        // do-while idles at least once, even when the reply came synchronously.
        long end = System.currentTimeMillis() + 5000;
        do {
            LockSupport.parkNanos(1_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        } while ("no result".equals(result.get()) && System.currentTimeMillis() < end);
        return result.get();
    }
}
