// Stand-in for the host platform: turns property paths, select lists, QFilters and order-by strings into SQL with joins, and loads, saves and deletes DynamicObjects.
package kd.bos.stub;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Builds SQL from entity metadata and runs it through Jdbc to query, load, save and delete
 * DynamicObjects. From resolves dotted property paths starting at table t0. It adds one LEFT JOIN
 * per entry, split-table group or referenced basedata, reusing the join for the same parent alias
 * and key. It also renders QFilters into a WHERE clause whose ? parameters are collected in order.
 * query and queryObjects return flat converted rows, adding DISTINCT when a filter or order joins
 * an entry that the select list does not reach. load gets ordered pks through pks, then loadByPks
 * reads main, group and entry rows in chunks of 1000 keys and nests entries under their parent
 * key. save takes ids from Host.nextId for empty pks, updates only dirty columns of rows read from
 * the database (falling back to MERGE when no row is updated), and rewrites entry rows; deleteRows
 * removes entries first, then group tables, then the main table.
 */
public final class Orm {

    private static final Pattern ALIAS = Pattern.compile("^(.+?)\\s+[aA][sS]\\s+(\\S+)$");
    private static final Pattern LITERAL = Pattern.compile("^-?\\d+(\\.\\d+)?$");
    private static final int CHUNK = 1000;

    private Orm() {
    }

    // =====================================================================
    // Joins and property paths
    // =====================================================================

    /** A table in the FROM clause. */
    private static final class Node {
        final String alias;
        final DynamicObjectType type;
        final Node parent;
        final boolean collection;

        Node(String alias, DynamicObjectType type, Node parent, boolean collection) {
            this.alias = alias;
            this.type = type;
            this.parent = parent;
            this.collection = collection;
        }
    }

    /** A resolved column: SQL expression, the field that gives its Java type (null for a literal), and its table. */
    private static final class Col {
        final String expr;
        final Field field;
        final Node node;

        Col(String expr, Field field, Node node) {
            this.expr = expr;
            this.field = field;
            this.node = node;
        }
    }

    /** The FROM clause of one statement, grown as paths are resolved. */
    private static final class From {
        final Node root;
        final StringBuilder sql = new StringBuilder();
        final Map<String, Node> nodes = new LinkedHashMap<>();
        int n;

        From(MainEntityType type) {
            if (type.getAlias() == null) {
                throw new IllegalArgumentException("stand-in: entity '" + type.getName() + "' has no table");
            }
            root = new Node("t0", type, null, false);
            sql.append(type.getAlias()).append(" t0");
        }

        private Node join(Node from, String key, DynamicObjectType type, boolean collection, String table, String on) {
            String k = from.alias + "/" + key;
            Node node = nodes.get(k);
            if (node == null) {
                String a = "t" + (++n);
                node = new Node(a, type, from, collection);
                nodes.put(k, node);
                sql.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(on.replace("#", a));
            }
            return node;
        }

        /** The table holding a field of the node's type (the node itself or its split-table group). */
        private Node holder(Node node, Field f) {
            String g = f.getTableGroup();
            if (g == null) {
                return node;
            }
            String pk = node.type.getPkField().getAlias();
            return join(node, "g:" + g, node.type, false, node.type.getAlias() + "_" + g,
                "#." + pk + " = " + node.alias + "." + pk);
        }

        Col resolve(String path) {
            String p = path.trim();
            if (LITERAL.matcher(p).matches()) {
                return new Col(p, null, root);
            }
            String[] segs = p.split("\\.");
            Node node = root;
            for (int i = 0; i < segs.length; i++) {
                String s = segs[i].trim();
                boolean last = i == segs.length - 1;
                DynamicObjectType t = node.type;
                if ("id".equalsIgnoreCase(s) && last) {
                    return new Col(node.alias + "." + t.getPkField().getAlias(), t.getPkField(), node);
                }
                Field f = t.field(s);
                if (f != null && f.isEntry()) {
                    DynamicObjectType et = f.getEntryType();
                    node = join(node, "e:" + f.getName(), et, true, et.getAlias(),
                        "#." + et.getParentColumn() + " = " + node.alias + "." + t.getPkField().getAlias());
                    if (last) {
                        return new Col(node.alias + "." + et.getPkField().getAlias(), et.getPkField(), node);
                    }
                    continue;
                }
                if (f != null) {
                    Node h = holder(node, f);
                    String expr = h.alias + "." + f.getAlias();
                    if (last) {
                        return new Col(expr, f, h);
                    }
                    if (!f.isBasedata()) {
                        throw unknown(path, t, s + " is not a reference");
                    }
                    if (i + 1 == segs.length - 1 && "id".equalsIgnoreCase(segs[i + 1].trim())) {
                        return new Col(expr, f, h);
                    }
                    MainEntityType rt = Host.type(f.getRef());
                    node = join(h, "r:" + f.getName(), rt, false, rt.getAlias(),
                        "#." + rt.getPkField().getAlias() + " = " + expr);
                    continue;
                }
                if (last && s.toLowerCase().endsWith("_id")) {
                    Field bf = t.field(s.substring(0, s.length() - 3));
                    if (bf != null && bf.isBasedata()) {
                        Node h = holder(node, bf);
                        return new Col(h.alias + "." + bf.getAlias(), bf, h);
                    }
                }
                String prefix = node == root ? entryPrefix(t, s) : null;
                if (prefix != null) {
                    return resolve(prefix + p);
                }
                throw unknown(path, t, "no property '" + s + "'");
            }
            throw unknown(path, root.type, "empty path");
        }

        /** "entry." or "entry.subentry." when a bare name is a field of an entry of t, else null. */
        private static String entryPrefix(DynamicObjectType t, String name) {
            for (Field f : t.fieldList()) {
                if (f.isEntry()) {
                    DynamicObjectType et = f.getEntryType();
                    Field inner = et.field(name);
                    if (inner != null && !inner.isEntry()) {
                        return f.getName() + ".";
                    }
                    String deeper = entryPrefix(et, name);
                    if (deeper != null) {
                        return f.getName() + "." + deeper;
                    }
                }
            }
            return null;
        }

        private static IllegalArgumentException unknown(String path, DynamicObjectType t, String why) {
            return new IllegalArgumentException("stand-in: cannot resolve '" + path + "' on " + t.getName() + ": " + why);
        }

        // ---------------- filters ----------------

        String where(QFilter[] filters, List<Object> params) {
            List<String> parts = new ArrayList<>();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        parts.add("(" + render(f, params) + ")");
                    }
                }
            }
            return parts.isEmpty() ? null : String.join(" AND ", parts);
        }

        private String render(QFilter f, List<Object> params) {
            String s = leaf(f.getProperty(), f.getCP(), f.getValue(), params);
            for (Object[] nest : f.getNests()) {
                s = "(" + s + ") " + nest[0] + " (" + render((QFilter) nest[1], params) + ")";
            }
            return s;
        }

        private String leaf(String property, String cp, Object value, List<Object> params) {
            if (property == null || cp == null) {
                throw new IllegalArgumentException("stand-in: QFilter without property or operator: " + property + " " + cp);
            }
            Col c = resolve(property);
            String e = c.expr;
            String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
            switch (op) {
                case "=":
                case "==":
                    if (value == null) {
                        return e + " IS NULL";
                    }
                    params.add(filterValue(c.field, value));
                    return e + " = ?";
                case "!=":
                case "<>":
                    if (value == null) {
                        return e + " IS NOT NULL";
                    }
                    params.add(filterValue(c.field, value));
                    return e + " <> ?";
                case ">":
                case "<":
                case ">=":
                case "<=":
                    params.add(filterValue(c.field, value));
                    return e + " " + op + " ?";
                case "in":
                case "not in": {
                    List<Object> vs = values(value);
                    if (vs.isEmpty()) {
                        return "in".equals(op) ? "1 = 0" : "1 = 1";
                    }
                    StringBuilder sb = new StringBuilder(e).append("in".equals(op) ? " IN (" : " NOT IN (");
                    for (int i = 0; i < vs.size(); i++) {
                        sb.append(i == 0 ? "?" : ", ?");
                        params.add(filterValue(c.field, vs.get(i)));
                    }
                    return sb.append(')').toString();
                }
                case "is null":
                    if (c.field != null && c.field.isText()) {
                        return "(" + e + " IS NULL OR TRIM(" + e + ") = '')";
                    }
                    if (c.field != null && c.field.isBasedata()) {
                        return "(" + e + " IS NULL OR " + e + " = " + (c.field.isStringKey() ? "''" : "0") + ")";
                    }
                    return e + " IS NULL";
                case "is not null":
                    if (c.field != null && c.field.isText()) {
                        return "(" + e + " IS NOT NULL AND TRIM(" + e + ") <> '')";
                    }
                    if (c.field != null && c.field.isBasedata()) {
                        return "(" + e + " IS NOT NULL AND " + e + " <> " + (c.field.isStringKey() ? "''" : "0") + ")";
                    }
                    return e + " IS NOT NULL";
                case "like":
                case "not like":
                    params.add(value == null ? null : value.toString());
                    return e + ("like".equals(op) ? " LIKE ?" : " NOT LIKE ?");
                default:
                    throw new IllegalArgumentException("stand-in: QFilter operator '" + cp + "' is not supported");
            }
        }
    }

    private static Object filterValue(Field f, Object v) {
        if (v == null) {
            return null;
        }
        if (f == null) {
            return Values.param(v);
        }
        try {
            return Values.toDb(f, v);
        } catch (RuntimeException e) {
            return Values.param(v);
        }
    }

    /** The elements of an "in" value: a Collection, an array, or a single value. */
    private static List<Object> values(Object value) {
        List<Object> out = new ArrayList<>();
        if (value == null) {
            return out;
        }
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                out.add(Array.get(value, i));
            }
        } else {
            out.add(value);
        }
        return out;
    }

    // =====================================================================
    // Query (flat rows)
    // =====================================================================

    /** Result of a query: column names (aliases as written, or the full path) and converted rows. */
    public static final class Rows {
        public final String[] names;
        public final List<Object[]> rows;

        Rows(String[] names, List<Object[]> rows) {
            this.names = names;
            this.rows = rows;
        }
    }

    public static Rows query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Host.type(entity);
        From from = new From(type);
        List<String> names = new ArrayList<>();
        List<Col> cols = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String item : splitList(selectFields)) {
            String expr = item;
            String name = item;
            Matcher m = ALIAS.matcher(item);
            if (m.matches()) {
                expr = m.group(1).trim();
                name = m.group(2).trim();
            }
            if (!seen.add(name.toLowerCase())) {
                continue;
            }
            names.add(name);
            cols.add(from.resolve(expr));
        }
        if (cols.isEmpty()) {
            throw new IllegalArgumentException("stand-in: empty select list for " + entity);
        }
        Set<Node> reach = new HashSet<>();
        reach.add(from.root);
        for (Col c : cols) {
            for (Node n = c.node; n != null; n = n.parent) {
                reach.add(n);
            }
        }
        List<Object> params = new ArrayList<>();
        String where = from.where(filters, params);
        List<String[]> orders = orders(from, orderBy);
        boolean distinct = false;
        for (Node n : from.nodes.values()) {
            if (n.collection && !reach.contains(n)) {
                distinct = true;
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(cols.get(i).expr).append(" AS c").append(i);
        }
        if (distinct) {
            int h = 0;
            sql.append(", t0.").append(type.getPkField().getAlias()).append(" AS h").append(h++);
            for (Node n : reach) {
                if (n.collection) {
                    sql.append(", ").append(n.alias).append('.').append(n.type.getPkField().getAlias()).append(" AS h").append(h++);
                }
            }
            for (int i = 0; i < orders.size(); i++) {
                sql.append(", ").append(orders.get(i)[0]).append(" AS o").append(i);
            }
        }
        sql.append(" FROM ").append(from.sql);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (!orders.isEmpty()) {
            sql.append(" ORDER BY ");
            for (int i = 0; i < orders.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(distinct ? "o" + i : orders.get(i)[0]).append(' ').append(orders.get(i)[1]);
            }
        }
        if (top >= 0) {
            sql.append(" LIMIT ").append(top);
        }
        List<Object[]> raw = Jdbc.query(sql.toString(), params, null);
        List<Object[]> rows = new ArrayList<>(raw.size());
        for (Object[] r : raw) {
            Object[] row = new Object[cols.size()];
            for (int i = 0; i < cols.size(); i++) {
                Field f = cols.get(i).field;
                row[i] = f == null ? r[i] : Values.toJava(f, r[i]);
            }
            rows.add(row);
        }
        return new Rows(names.toArray(new String[0]), rows);
    }

    /** Flat DynamicObjects keyed by the select names. */
    public static DynamicObjectCollection queryObjects(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Rows rs = query(entity, selectFields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(Host.type(entity).getName());
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (Object[] r : rs.rows) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < rs.names.length; i++) {
                o.putRaw(rs.names[i], r[i]);
            }
            out.add(o);
        }
        return out;
    }

    private static List<String> splitList(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        for (String part : s.split(",")) {
            String t = part.trim();
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out;
    }

    /** {sql expression, ASC|DESC} per order-by item. */
    private static List<String[]> orders(From from, String orderBy) {
        List<String[]> out = new ArrayList<>();
        for (String item : splitList(orderBy)) {
            String[] w = item.split("\\s+");
            String dir = w.length > 1 && "desc".equalsIgnoreCase(w[w.length - 1]) ? "DESC" : "ASC";
            String path = w.length > 1 && ("desc".equalsIgnoreCase(w[w.length - 1]) || "asc".equalsIgnoreCase(w[w.length - 1]))
                ? item.substring(0, item.length() - w[w.length - 1].length()).trim() : item;
            out.add(new String[] {from.resolve(path).expr, dir});
        }
        return out;
    }

    // =====================================================================
    // Load (full objects)
    // =====================================================================

    /** Primary keys of the main rows matching the filters, in order, without duplicates. */
    public static List<Object> pks(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        From from = new From(type);
        List<Object> params = new ArrayList<>();
        String where = from.where(filters, params);
        List<String[]> orders = orders(from, orderBy);
        StringBuilder sql = new StringBuilder("SELECT t0.").append(type.getPkField().getAlias());
        for (String[] o : orders) {
            sql.append(", ").append(o[0]);
        }
        sql.append(" FROM ").append(from.sql);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (!orders.isEmpty()) {
            sql.append(" ORDER BY ");
            for (int i = 0; i < orders.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(orders.get(i)[0]).append(' ').append(orders.get(i)[1]);
            }
        }
        if (top >= 0 && from.nodes.values().stream().noneMatch(n -> n.collection)) {
            sql.append(" LIMIT ").append(top);
        }
        LinkedHashSet<Object> out = new LinkedHashSet<>();
        for (Object[] r : Jdbc.query(sql.toString(), params, null)) {
            out.add(Values.toJava(type.getPkField(), r[0]));
            if (top >= 0 && out.size() >= top) {
                break;
            }
        }
        return new ArrayList<>(out);
    }

    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Host.type(entity);
        return loadByPks(type, pks(type, filters, orderBy, top));
    }

    /** Full objects (entries as collections, basedata by id, loaded when read) in the order of the pks; missing pks are skipped. */
    public static List<DynamicObject> loadByPks(DynamicObjectType type, Collection<?> pks) {
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            if (pk instanceof DynamicObject) {
                pk = ((DynamicObject) pk).getPkValue();
            }
            if (pk != null) {
                keys.add(Values.toDb(type.getPkField(), pk));
            }
        }
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject o : readRows(type, type.getPkField().getAlias(), keys)) {
            byPk.put(o.getPkValue(), o);
        }
        loadChildren(type, byPk);
        List<DynamicObject> out = new ArrayList<>();
        for (Object k : keys) {
            DynamicObject o = byPk.get(Values.toJava(type.getPkField(), k));
            if (o != null) {
                out.add(o);
            }
        }
        return out;
    }

    /** The referenced object for a lazily read basedata field, or null when no row has that id. */
    public static DynamicObject loadRef(String entity, Object id) {
        List<DynamicObject> r = loadByPks(Host.type(entity), Collections.singletonList(id));
        return r.isEmpty() ? null : r.get(0);
    }

    public static boolean isEmptyId(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() == 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    private static List<String> groups(DynamicObjectType t) {
        List<String> gs = new ArrayList<>();
        for (Field f : t.fieldList()) {
            if (!f.isEntry() && f.getTableGroup() != null && !gs.contains(f.getTableGroup())) {
                gs.add(f.getTableGroup());
            }
        }
        return gs;
    }

    private static List<Field> columns(DynamicObjectType t, String group) {
        List<Field> fs = new ArrayList<>();
        for (Field f : t.fieldList()) {
            if (!f.isEntry() && java.util.Objects.equals(group, f.getTableGroup())) {
                fs.add(f);
            }
        }
        return fs;
    }

    /** Rows of a type whose keyColumn (pk or parent key) is in keys; the parent key is kept under "__parent". */
    private static List<DynamicObject> readRows(DynamicObjectType t, String keyColumn, List<Object> keys) {
        List<DynamicObject> out = new ArrayList<>();
        if (keys.isEmpty() || t.getAlias() == null) {
            return out;
        }
        String pk = t.getPkField().getAlias();
        boolean child = t.getParentType() != null;
        List<Field> fields = new ArrayList<>();
        StringBuilder sel = new StringBuilder("SELECT m.").append(pk);
        if (child) {
            sel.append(", m.").append(t.getParentColumn());
        }
        for (Field f : columns(t, null)) {
            fields.add(f);
            sel.append(", m.").append(f.getAlias());
        }
        StringBuilder from = new StringBuilder(" FROM ").append(t.getAlias()).append(" m");
        int gi = 0;
        for (String g : groups(t)) {
            String a = "g" + (gi++);
            from.append(" LEFT JOIN ").append(t.getAlias()).append('_').append(g).append(' ').append(a)
                .append(" ON ").append(a).append('.').append(pk).append(" = m.").append(pk);
            for (Field f : columns(t, g)) {
                fields.add(f);
                sel.append(", ").append(a).append('.').append(f.getAlias());
            }
        }
        int first = child ? 2 : 1;
        for (int start = 0; start < keys.size(); start += CHUNK) {
            List<Object> part = keys.subList(start, Math.min(keys.size(), start + CHUNK));
            StringBuilder sql = new StringBuilder(sel).append(from).append(" WHERE m.").append(keyColumn).append(" IN (");
            for (int i = 0; i < part.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            sql.append(')').append(child ? " ORDER BY m." + t.getParentColumn() + ", m.fseq, m." + pk : "");
            for (Object[] r : Jdbc.query(sql.toString(), part, null)) {
                DynamicObject o = new DynamicObject(t);
                o.putRaw("id", Values.toJava(t.getPkField(), r[0]));
                if (child) {
                    o.putRaw("__parent", Values.toJava(t.getParentType().getPkField(), r[1]));
                }
                for (int i = 0; i < fields.size(); i++) {
                    Field f = fields.get(i);
                    Object v = Values.toJava(f, r[first + i]);
                    o.putRaw(f.getName(), f.isBasedata() && isEmptyId(v) ? null : v);
                }
                for (Field f : t.fieldList()) {
                    if (f.isEntry()) {
                        o.putRaw(f.getName(), new DynamicObjectCollection(f.getEntryType(), o));
                    }
                }
                o.markSaved();
                out.add(o);
            }
        }
        return out;
    }

    private static void loadChildren(DynamicObjectType t, Map<Object, DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        for (Field ef : t.fieldList()) {
            if (!ef.isEntry()) {
                continue;
            }
            DynamicObjectType et = ef.getEntryType();
            Map<Object, DynamicObject> children = new LinkedHashMap<>();
            for (DynamicObject c : readRows(et, et.getParentColumn(), new ArrayList<>(parents.keySet()))) {
                Object parentPk = c.getRaw("__parent");
                c.removeRaw("__parent");
                DynamicObject parent = parents.get(parentPk);
                if (parent != null) {
                    ((DynamicObjectCollection) parent.getRaw(ef.getName())).add(c);
                    children.put(c.getPkValue(), c);
                }
            }
            loadChildren(et, children);
        }
    }

    // =====================================================================
    // Save and delete
    // =====================================================================

    public static void save(DynamicObject[] objects) {
        if (objects == null) {
            return;
        }
        for (DynamicObject o : objects) {
            if (o == null) {
                continue;
            }
            DynamicObjectType t = o.getDataEntityType();
            if (!(t instanceof MainEntityType)) {
                throw new IllegalArgumentException("stand-in: save takes objects made by newDynamicObject, createInstance or load, "
                    + "not query rows or entry rows (" + t.getName() + ")");
            }
            Object pk = o.getPkValue();
            boolean isNew = isEmptyId(pk);
            if (isNew) {
                if (t.getPkField().isStringKey()) {
                    throw new IllegalArgumentException("stand-in: " + t.getName() + " has a String pk; set its id before saving");
                }
                pk = Host.nextId();
                o.putRaw("id", pk);
            } else {
                pk = Values.toDb(t.getPkField(), pk);
                o.putRaw("id", Values.toJava(t.getPkField(), pk));
                Host.seenId(pk);
            }
            boolean onlyChanged = !isNew && o.isFromDb() && !o.isDirty("id");
            writeRow(t, o, pk, null, 0, onlyChanged);
            writeChildren(t, o, pk, !isNew);
            o.markSaved();
        }
    }

    private static void writeRow(DynamicObjectType t, DynamicObject o, Object pk, Object parentPk, int seq, boolean onlyChanged) {
        if (t.getAlias() == null) {
            throw new IllegalArgumentException("stand-in: entity '" + t.getName() + "' has no table");
        }
        String pkCol = t.getPkField().getAlias();
        List<String> tables = new ArrayList<>();
        tables.add(null);
        tables.addAll(groups(t));
        for (String g : tables) {
            String table = g == null ? t.getAlias() : t.getAlias() + "_" + g;
            List<String> cols = new ArrayList<>();
            List<Object> vals = new ArrayList<>();
            for (Field f : columns(t, g)) {
                if (onlyChanged && !o.isDirty(f.getName())) {
                    continue;
                }
                Object v = o.getRaw(f.getName());
                if (g == null && parentPk != null && "seq".equalsIgnoreCase(f.getName())) {
                    if (isEmptyId(v)) {
                        v = seq;
                        o.putRaw("seq", seq);
                    }
                }
                cols.add(f.getAlias());
                vals.add(Values.toDb(f, v));
            }
            if (onlyChanged) {
                if (cols.isEmpty()) {
                    continue;
                }
                StringBuilder up = new StringBuilder("UPDATE ").append(table).append(" SET ");
                for (int i = 0; i < cols.size(); i++) {
                    up.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
                }
                up.append(" WHERE ").append(pkCol).append(" = ?");
                List<Object> ps = new ArrayList<>(vals);
                ps.add(pk);
                if (Jdbc.update(up.toString(), ps) > 0) {
                    continue;
                }
            }
            cols.add(0, pkCol);
            vals.add(0, pk);
            if (g == null && parentPk != null) {
                cols.add(1, t.getParentColumn());
                vals.add(1, parentPk);
            }
            StringBuilder m = new StringBuilder("MERGE INTO ").append(table).append(" (").append(String.join(", ", cols))
                .append(") KEY (").append(pkCol).append(") VALUES (");
            for (int i = 0; i < cols.size(); i++) {
                m.append(i == 0 ? "?" : ", ?");
            }
            Jdbc.update(m.append(')').toString(), vals);
        }
    }

    /** Replaces the entry rows under a parent with the rows of its collections, giving new rows ids. */
    private static void writeChildren(DynamicObjectType t, DynamicObject o, Object pk, boolean replace) {
        for (Field ef : t.fieldList()) {
            if (!ef.isEntry()) {
                continue;
            }
            DynamicObjectType et = ef.getEntryType();
            if (replace) {
                deleteChildren(et, Collections.singletonList(pk));
            }
            Object coll = o.getRaw(ef.getName());
            if (!(coll instanceof DynamicObjectCollection)) {
                continue;
            }
            int seq = 0;
            for (DynamicObject row : (DynamicObjectCollection) coll) {
                seq++;
                Object rowPk = row.getPkValue();
                if (isEmptyId(rowPk)) {
                    rowPk = Host.nextId();
                    row.putRaw("id", rowPk);
                } else {
                    rowPk = Values.toDb(et.getPkField(), rowPk);
                    Host.seenId(rowPk);
                }
                row.setParent(o);
                writeRow(et, row, rowPk, pk, seq, false);
                writeChildren(et, row, rowPk, false);
                row.markSaved();
            }
        }
    }

    private static void deleteChildren(DynamicObjectType et, List<Object> parentPks) {
        if (parentPks.isEmpty() || et.getAlias() == null) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < parentPks.size(); i += CHUNK) {
            List<Object> part = parentPks.subList(i, Math.min(parentPks.size(), i + CHUNK));
            for (Object[] r : Jdbc.query("SELECT " + et.getPkField().getAlias() + " FROM " + et.getAlias() + " WHERE "
                + et.getParentColumn() + " IN (" + marks(part.size()) + ")", part, null)) {
                ids.add(r[0]);
            }
        }
        deleteRows(et, ids);
    }

    /** Deletes rows by pk, with their split-table rows and entry rows. */
    public static int deleteRows(DynamicObjectType t, List<Object> pks) {
        if (pks.isEmpty()) {
            return 0;
        }
        for (Field ef : t.fieldList()) {
            if (ef.isEntry()) {
                deleteChildren(ef.getEntryType(), pks);
            }
        }
        int n = 0;
        String pk = t.getPkField().getAlias();
        for (int i = 0; i < pks.size(); i += CHUNK) {
            List<Object> part = pks.subList(i, Math.min(pks.size(), i + CHUNK));
            for (String g : groups(t)) {
                Jdbc.update("DELETE FROM " + t.getAlias() + "_" + g + " WHERE " + pk + " IN (" + marks(part.size()) + ")", part);
            }
            n += Jdbc.update("DELETE FROM " + t.getAlias() + " WHERE " + pk + " IN (" + marks(part.size()) + ")", part);
        }
        return n;
    }

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType t = Host.type(entity);
        return deleteRows(t, pks(t, filters, null, -1));
    }

    public static int delete(String entity, Object[] pks) {
        MainEntityType t = Host.type(entity);
        List<Object> keys = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                if (pk instanceof DynamicObject) {
                    pk = ((DynamicObject) pk).getPkValue();
                }
                if (pk != null) {
                    keys.add(Values.toDb(t.getPkField(), pk));
                }
            }
        }
        return deleteRows(t, keys);
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }
}
