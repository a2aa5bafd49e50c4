// Stand-in for the host platform: starts the stand-in (one H2 in-memory database, metadata, tables, preset rows) and holds the entity types.
package kd.bos.stub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;

public final class Host {

    /** First id handed out by DB.genLongIds and by saving a new object. */
    public static final long ID_BASE = 1_000_000_000L;

    private static boolean started;
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static final Map<String, JSONObject> RAW = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(ID_BASE);

    private Host() {
    }

    /** Idempotent: loads metadata/*.json and data/*.json from the class path, creates the tables, inserts the preset rows. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            MetaLoader.loadAll();
        } catch (RuntimeException | Error e) {
            started = false;
            TYPES.clear();
            RAW.clear();
            throw e;
        }
    }

    /** Drops everything and starts again. */
    public static synchronized void reset() {
        Jdbc.closeAll();
        Jdbc.ddl("DROP ALL OBJECTS");
        TYPES.clear();
        RAW.clear();
        NEXT_ID.set(ID_BASE);
        // values cached for the calling thread (e.g. system parameters) belonged to the old data
        kd.bos.cache.ThreadCache.clear();
        started = false;
        start();
    }

    /** The operation's JSON object (keys key, type, plugins, validators) from the entity's metadata, or null. */
    public static JSONObject operation(String entity, String opKey) {
        start();
        JSONObject raw = entity == null ? null : RAW.get(entity.toLowerCase());
        if (raw == null) {
            return null;
        }
        JSONArray ops = raw.getJSONArray("operations");
        if (ops == null) {
            return null;
        }
        for (int i = 0; i < ops.size(); i++) {
            JSONObject op = ops.getJSONObject(i);
            if (op != null && opKey != null && opKey.equalsIgnoreCase(op.getString("key"))) {
                return op;
            }
        }
        return null;
    }

    /** The entity type of a form id; throws when no metadata file defines it. */
    public static MainEntityType type(String entity) {
        start();
        MainEntityType t = entity == null ? null : TYPES.get(entity.trim().toLowerCase());
        if (t == null) {
            throw new IllegalArgumentException("stand-in: no metadata for entity '" + entity + "' (add metadata/" + entity + ".json)");
        }
        return t;
    }

    public static boolean hasType(String entity) {
        start();
        return entity != null && TYPES.containsKey(entity.trim().toLowerCase());
    }

    public static long nextId() {
        return NEXT_ID.getAndIncrement();
    }

    /** Keeps generated ids above an id written explicitly. */
    static void seenId(Object id) {
        if (id instanceof Number) {
            long v = ((Number) id).longValue();
            NEXT_ID.accumulateAndGet(v + 1, Math::max);
        }
    }

    static void register(MainEntityType type, JSONObject raw) {
        String key = type.getName().toLowerCase();
        if (TYPES.containsKey(key)) {
            System.err.println("stand-in: metadata for '" + type.getName() + "' defined twice; the first is kept");
            return;
        }
        TYPES.put(key, type);
        RAW.put(key, raw);
    }

    static Map<String, MainEntityType> types() {
        return TYPES;
    }
}
