// Stand-in for the host platform: reads metadata/<formId>.json and data/<formId>.json from the class path, creates the tables, inserts the preset rows.
package kd.bos.stub;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;

final class MetaLoader {

    private static final Set<String> FIELD_TYPES = Set.of("string", "text", "long", "int", "decimal", "boolean", "date",
        "basedata", "localestring");

    /** A resource file: its name and text. */
    private static final class Res {
        final String name;
        final String text;

        Res(String name, String text) {
            this.name = name;
            this.text = text;
        }
    }

    private static List<Res> metaCache;
    private static List<Res> dataCache;

    private MetaLoader() {
    }

    static void loadAll() {
        if (metaCache == null) {
            metaCache = list("metadata");
            dataCache = list("data");
        }
        for (Res r : metaCache) {
            JSONObject o;
            try {
                o = JSON.parseObject(r.text);
            } catch (RuntimeException e) {
                throw new IllegalStateException("stand-in: bad JSON in metadata/" + r.name + ": " + e.getMessage(), e);
            }
            MainEntityType t = build(o, r.name);
            Host.register(t, o);
        }
        Map<String, MainEntityType> all = Host.types();
        for (MainEntityType t : all.values()) {
            linkRefs(t, all);
        }
        List<String> ddl = new ArrayList<>();
        Set<String> made = new LinkedHashSet<>();
        for (MainEntityType t : all.values()) {
            tables(t, ddl, made);
        }
        Jdbc.ddl(ddl);
        for (Res r : dataCache) {
            loadData(r);
        }
    }

    // ---------- resources ----------

    private static List<Res> list(String dir) {
        List<Res> out = new ArrayList<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = Host.class.getClassLoader();
        }
        try {
            Enumeration<URL> urls = cl.getResources(dir);
            Set<String> seen = new LinkedHashSet<>();
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (!seen.add(url.toString())) {
                    continue;
                }
                if ("file".equals(url.getProtocol())) {
                    Path p = Paths.get(url.toURI());
                    try (Stream<Path> s = Files.list(p)) {
                        for (Path f : (Iterable<Path>) s.sorted()::iterator) {
                            String n = f.getFileName().toString();
                            if (n.endsWith(".json") && Files.isRegularFile(f)) {
                                out.add(new Res(n, new String(Files.readAllBytes(f), StandardCharsets.UTF_8)));
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("stand-in: cannot read " + dir + "/: " + e.getMessage(), e);
        }
        out.sort((a, b) -> a.name.compareTo(b.name));
        return out;
    }

    // ---------- metadata ----------

    private static MainEntityType build(JSONObject o, String file) {
        String id = o.getString("id");
        if (id == null) {
            id = file.substring(0, file.length() - ".json".length());
        }
        MainEntityType t = new MainEntityType(id);
        t.setAlias(o.getString("table"));
        // The route key is only recorded on the type here; all tables are still created in Jdbc's
        // single database, unlike the platform, which routes them by this key.
        if (o.getString("dbRoute") != null) {
            t.setDBRouteKey(o.getString("dbRoute"));
        }
        t.setMainOrg(o.getString("mainOrg"));
        Field pk = new Field("id", "pk", "fid", null, null, null);
        pk.setStringKey("string".equalsIgnoreCase(o.getString("pkType")));
        t.setPkField(pk);
        fields(t, o.getJSONArray("fields"), file);
        entries(t, o.getJSONArray("entries"), 1, file);
        return t;
    }

    private static void fields(DynamicObjectType t, JSONArray arr, String file) {
        if (arr == null) {
            return;
        }
        for (int i = 0; i < arr.size(); i++) {
            JSONObject f = arr.getJSONObject(i);
            String name = f.getString("name");
            String type = f.getString("type") == null ? "string" : f.getString("type").toLowerCase();
            if (name == null || !FIELD_TYPES.contains(type)) {
                throw new IllegalStateException("stand-in: metadata/" + file + ": field " + f + " has no name or an unknown type");
            }
            if ("id".equalsIgnoreCase(name)) {
                continue;
            }
            String column = f.getString("column");
            if (column == null) {
                column = ("f" + name + ("basedata".equals(type) ? "id" : "")).toLowerCase();
            }
            String group = f.getString("group");
            Object def = f.get("default");
            Field field = "date".equals(type) ? new DateProp(name, column, group, def)
                : new Field(name, type, column, group, f.getString("ref"), def);
            t.addField(field);
        }
    }

    private static void entries(DynamicObjectType parent, JSONArray arr, int level, String file) {
        if (arr == null) {
            return;
        }
        if (level > 2) {
            throw new IllegalStateException("stand-in: metadata/" + file + ": entries nest two levels at most");
        }
        for (int i = 0; i < arr.size(); i++) {
            JSONObject e = arr.getJSONObject(i);
            String name = e.getString("name");
            EntryType et = new EntryType(name);
            et.setAlias(e.getString("table"));
            et.setDBRouteKey(parent.getDBRouteKey());
            et.setPkField(new Field("id", "pk", level == 1 ? "fentryid" : "fdetailid", null, null, null));
            et.setParent(parent, level == 1 ? "fid" : "fentryid");
            fields(et, e.getJSONArray("fields"), file);
            if (et.field("seq") == null) {
                et.addField(new Field("seq", "int", "fseq", null, null, null));
            }
            entries(et, e.getJSONArray("entries"), level + 1, file);
            Field ef = new Field(name, "entry", null, null, null, null);
            ef.setEntryType(et);
            parent.addField(ef);
        }
    }

    private static void linkRefs(DynamicObjectType t, Map<String, MainEntityType> all) {
        for (Field f : t.fieldList()) {
            if (f.isEntry()) {
                linkRefs(f.getEntryType(), all);
            } else if (f.isBasedata()) {
                MainEntityType ref = f.getRef() == null ? null : all.get(f.getRef().toLowerCase());
                if (ref == null) {
                    System.err.println("stand-in: " + t.getName() + "." + f.getName() + " refers to entity '" + f.getRef() + "', which has no metadata");
                } else {
                    f.setStringKey(ref.getPkField().isStringKey());
                }
            }
        }
    }

    // ---------- tables ----------

    static String sqlType(Field f) {
        switch (f.getType()) {
            case "long":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(23,10) DEFAULT 0";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "date":
                return "TIMESTAMP";
            case "pk":
            case "basedata":
                return f.isStringKey() ? "VARCHAR(255)" : "BIGINT DEFAULT 0";
            default:
                return "VARCHAR";
        }
    }

    private static void tables(DynamicObjectType t, List<String> ddl, Set<String> made) {
        String table = t.getAlias();
        if (table != null) {
            Field pk = t.getPkField();
            List<String> cols = new ArrayList<>();
            cols.add(pk.getAlias() + " " + (pk.isStringKey() ? "VARCHAR(255)" : "BIGINT") + " NOT NULL PRIMARY KEY");
            if (t.getParentType() != null) {
                cols.add(t.getParentColumn() + " " + (t.getParentType().getPkField().isStringKey() ? "VARCHAR(255)" : "BIGINT"));
            }
            Set<String> groups = new LinkedHashSet<>();
            for (Field f : t.fieldList()) {
                if (f.isEntry()) {
                    continue;
                }
                if (f.getTableGroup() != null) {
                    groups.add(f.getTableGroup());
                } else {
                    cols.add(f.getAlias() + " " + sqlType(f));
                }
            }
            create(table, cols, ddl, made);
            if (t.getParentType() != null) {
                ddl.add("CREATE INDEX IF NOT EXISTS idx_" + table + "_p ON " + table + " (" + t.getParentColumn() + ")");
            }
            for (String g : groups) {
                List<String> gcols = new ArrayList<>();
                gcols.add(pk.getAlias() + " " + (pk.isStringKey() ? "VARCHAR(255)" : "BIGINT") + " NOT NULL PRIMARY KEY");
                for (Field f : t.fieldList()) {
                    if (!f.isEntry() && g.equals(f.getTableGroup())) {
                        gcols.add(f.getAlias() + " " + sqlType(f));
                    }
                }
                create(table + "_" + g, gcols, ddl, made);
            }
        }
        for (Field f : t.fieldList()) {
            if (f.isEntry()) {
                tables(f.getEntryType(), ddl, made);
            }
        }
    }

    private static void create(String table, List<String> cols, List<String> ddl, Set<String> made) {
        if (made.add(table.toLowerCase())) {
            ddl.add("CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", cols) + ")");
        } else {
            for (int i = 1; i < cols.size(); i++) {
                ddl.add("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + cols.get(i));
            }
        }
    }

    // ---------- preset rows ----------

    private static void loadData(Res r) {
        String entity = r.name.substring(0, r.name.length() - ".json".length());
        if (!Host.hasType(entity)) {
            System.err.println("stand-in: data/" + r.name + " skipped: no metadata for entity '" + entity + "'");
            return;
        }
        MainEntityType t = Host.type(entity);
        JSONArray arr;
        try {
            arr = JSON.parseArray(r.text);
        } catch (RuntimeException e) {
            throw new IllegalStateException("stand-in: bad JSON in data/" + r.name + ": " + e.getMessage(), e);
        }
        List<DynamicObject> objs = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            objs.add(fromJson(t, arr.getJSONObject(i), r.name));
        }
        Orm.save(objs.toArray(new DynamicObject[0]));
    }

    private static DynamicObject fromJson(DynamicObjectType t, JSONObject jo, String file) {
        DynamicObject obj = t.createInstance();
        for (Map.Entry<String, Object> e : jo.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if ("id".equalsIgnoreCase(k)) {
                obj.putRaw("id", v);
                continue;
            }
            Field f = t.field(k);
            if (f == null) {
                System.err.println("stand-in: data/" + file + ": " + t.getName() + " has no property '" + k + "'");
                continue;
            }
            if (f.isEntry()) {
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(f.getName());
                JSONArray rows = (JSONArray) v;
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    coll.add(fromJson(f.getEntryType(), rows.getJSONObject(i), file));
                }
            } else {
                obj.putRaw(f.getName(), v);
            }
        }
        return obj;
    }
}
