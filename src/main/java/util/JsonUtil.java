/*
 * Routes all JSON conversion through one shared Gson instance. Gson instances are thread-safe, so
 * the static field serves every caller without locking.
 */
package util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /**
     * Returns null for text that doesn't parse as the given type.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            // Gson returns null here for null or empty text, without throwing.
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
