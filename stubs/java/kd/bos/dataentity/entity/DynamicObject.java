// Stand-in for the host platform: a data object (entity row, entry row, or flat query row) keyed by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.stub.Field;
import kd.bos.stub.Orm;

public class DynamicObject implements JSONAware {

    private final DynamicObjectType type;
    /** Keyed by lower-case property name. A basedata field holds a DynamicObject or its raw id. */
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** Lower-case key to the name as first written (for JSON output). */
    private final Map<String, String> names = new LinkedHashMap<>();
    private Object parent;
    private boolean fromDb;
    private final Set<String> dirty = new HashSet<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toLowerCase();
        Field f = type.field(key);
        if (f != null) {
            return getField(f);
        }
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String head = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            Field hf = type.field(head);
            if (hf != null && hf.isBasedata() && "id".equals(rest)) {
                return refId(values.get(hf.getName().toLowerCase()));
            }
            Object v = get(head);
            return v instanceof DynamicObject ? ((DynamicObject) v).get(rest) : null;
        }
        if (key.endsWith("_id")) {
            Field bf = type.field(key.substring(0, key.length() - 3));
            if (bf != null && bf.isBasedata()) {
                return refId(values.get(bf.getName().toLowerCase()));
            }
        }
        return null;
    }

    private Object getField(Field f) {
        String key = f.getName().toLowerCase();
        Object v = values.get(key);
        if (f.isEntry()) {
            if (!(v instanceof DynamicObjectCollection)) {
                v = new DynamicObjectCollection(f.getEntryType(), this);
                values.put(key, v);
            }
            return v;
        }
        if (f.isBasedata()) {
            if (v == null || v instanceof DynamicObject) {
                return v;
            }
            if (Orm.isEmptyId(v)) {
                return null;
            }
            DynamicObject ref = Orm.loadRef(f.getRef(), v);
            if (ref != null) {
                values.put(key, ref);
            }
            return ref;
        }
        return v;
    }

    private static Object refId(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public void set(String name, Object value) {
        if (name == null) {
            return;
        }
        String key = name.trim().toLowerCase();
        Field f = type.field(key);
        if (f == null && key.endsWith("_id")) {
            Field bf = type.field(key.substring(0, key.length() - 3));
            if (bf != null && bf.isBasedata()) {
                f = bf;
            }
        }
        if (f == null && key.indexOf('.') > 0 && !values.containsKey(key)) {
            int dot = key.indexOf('.');
            Object head = get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(key.substring(dot + 1), value);
                return;
            }
        }
        if (f != null) {
            key = f.getName().toLowerCase();
            if (f.isEntry() && value instanceof DynamicObjectCollection) {
                for (DynamicObject d : (DynamicObjectCollection) value) {
                    d.setParent(this);
                }
            }
        }
        put(f != null ? f.getName() : name.trim(), value);
        dirty.add(key);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v == null ? null : TypeUtils.castToDate(v);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    private void put(String name, Object value) {
        String key = name.toLowerCase();
        values.put(key, value);
        names.putIfAbsent(key, name);
    }

    @Override
    public String toJSONString() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            out.put(names.getOrDefault(e.getKey(), e.getKey()), e.getValue());
        }
        return JSON.toJSONString(out);
    }

    @Override
    public String toString() {
        return type.getName() + toJSONString();
    }

    // ---- stand-in internals ----

    /** Stored value without lazy loading (a basedata field may hold a raw id). */
    public Object getRaw(String name) {
        return values.get(name.toLowerCase());
    }

    /** Stores a value without marking it changed. */
    public void putRaw(String name, Object value) {
        put(name, value);
    }

    public void removeRaw(String name) {
        values.remove(name.toLowerCase());
        names.remove(name.toLowerCase());
    }

    public boolean isFromDb() {
        return fromDb;
    }

    public void markSaved() {
        fromDb = true;
        dirty.clear();
    }

    public boolean isDirty(String name) {
        return dirty.contains(name.toLowerCase());
    }
}
