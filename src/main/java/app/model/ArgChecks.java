package app.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The static key-to-value store the screens hand values through instead of intent extras.
 */
public abstract class ArgChecks {

    private static final Map<String, Object> values = new HashMap<>();

    public static void put(Object value, String key) {
        values.put(key, value);
    }

    /**
     * Same as put: stores the value under the key.
     */
    public static void putValue(Object value, String key) {
        put(value, key);
    }

    public static Object get(String key) {
        return values.get(key);
    }

    /**
     * Reads the value and clears the key, so it does not reach the next screen that reads it.
     */
    public static Object remove(String key) {
        return values.remove(key);
    }

    public static Object getValue(String key) {
        return get(key);
    }

    /**
     * The stored value when it is of the given type, else null.
     */
    public static <T> T getAs(String key, Class<T> type) {
        Object value = get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
