// Stand-in for the host platform: a per-thread cache (a thread-local map).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return MAP.get().get(key);
    }

    public static void put(String key, Object value) {
        MAP.get().put(key, value);
    }

    public static void remove(String key) {
        MAP.get().remove(key);
    }

    /** Empties this thread's cache. */
    public static void clear() {
        MAP.get().clear();
    }
}
