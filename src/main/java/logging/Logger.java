/*
 * Binds a tag once and sends each message to Log.d under it. tag() builds a fresh Logger on every
 * call, and no state is shared.
 */
package logging;

import android.util.Log;

/**
 * Writes messages to android.util.Log under a tag.
 */
public final class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger tag(String tag) {
        return new Logger(tag);
    }

    public void log(String message) {
        Log.d(tag, message);
    }
}
