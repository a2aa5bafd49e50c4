// Stand-in for the host platform: the DataSet implementation, rows held in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Rows are read through a cursor. hasNext() does not move it; next() and iteration do. Every
 * transformation (filter, select, join, groupBy, ...) reads the rows not yet read and leaves this
 * set consumed, so a set that is needed again must be copied first. Values are plain Java objects.
 */
public class MemDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public MemDataSet(String[] fieldNames, List<Object[]> rows) {
        this(new RowMeta(fieldNames), new ArrayList<>(rows));
        for (Object[] r : rows) {
            if (r.length != fieldNames.length) {
                throw new IllegalArgumentException("Row has " + r.length + " values for " + fieldNames.length
                        + " fields " + Arrays.toString(fieldNames));
            }
        }
    }

    private MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows not yet read; the cursor moves to the end. */
    private List<Object[]> take() {
        List<Object[]> rest = rows.subList(pos, rows.size());
        pos = rows.size();
        return rest;
    }

    private static MemDataSet mem(DataSet ds) {
        return (MemDataSet) ds;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, rows.subList(pos, rows.size()));
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public DataSet filter(String expr) {
        Expr.Node cond = Expr.compile(expr, meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take()) {
            if (Boolean.TRUE.equals(cond.eval(new Object[][]{r}))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet select(String[] exprs) {
        String[] names = new String[exprs.length];
        Expr.Node[] nodes = new Expr.Node[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            String[] ea = Expr.splitAlias(exprs[i]);
            nodes[i] = Expr.compile(ea[0], meta);
            names[i] = ea[1];
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take()) {
            Object[] v = new Object[nodes.length];
            for (int i = 0; i < nodes.length; i++) {
                v[i] = nodes[i].eval(new Object[][]{r});
            }
            out.add(v);
        }
        return new MemDataSet(new RowMeta(names), out);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        if (exprs.length != aliases.length) {
            throw new IllegalArgumentException("addFields: " + exprs.length + " expressions, " + aliases.length + " aliases");
        }
        String[] old = meta.getFieldNames();
        String[] names = Arrays.copyOf(old, old.length + exprs.length);
        Expr.Node[] nodes = new Expr.Node[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            nodes[i] = Expr.compile(exprs[i], meta);
            names[old.length + i] = aliases[i];
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : take()) {
            Object[] v = Arrays.copyOf(r, names.length);
            for (int i = 0; i < nodes.length; i++) {
                v[old.length + i] = nodes[i].eval(new Object[][]{r});
            }
            out.add(v);
        }
        return new MemDataSet(new RowMeta(names), out);
    }

    @Override
    public DataSet orderBy(String[] cols) {
        Comparator<Object[]> order = null;
        for (String col : cols) {
            if (col == null) {
                throw new IllegalArgumentException("orderBy: null sort field in " + Arrays.toString(cols));
            }
            String[] parts = col.trim().split("\\s+");
            int i = meta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            if (parts.length > 2 || parts.length == 2 && !desc && !"asc".equalsIgnoreCase(parts[1])) {
                throw new IllegalArgumentException("orderBy: bad sort field '" + col + "'");
            }
            Comparator<Object[]> c = (a, b) -> Expr.compareNullsFirst(a[i], b[i]);
            c = desc ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(take());
        if (order != null) {
            out.sort(order);
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet top(int n) {
        List<Object[]> rest = take();
        return new MemDataSet(meta, new ArrayList<>(rest.subList(0, Math.min(n, rest.size()))));
    }

    @Override
    public DataSet union(DataSet other) {
        MemDataSet o = mem(other);
        if (o.meta.size() != meta.size()) {
            throw new IllegalArgumentException("union: " + Arrays.toString(meta.getFieldNames()) + " and "
                    + Arrays.toString(o.meta.getFieldNames()) + " differ in width");
        }
        List<Object[]> out = new ArrayList<>(take());
        out.addAll(o.take());
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : take()) {
            seen.putIfAbsent(key(r, null), r);
        }
        return new MemDataSet(meta, new ArrayList<>(seen.values()));
    }

    /** The values at the given indexes (all when null), normalised for matching. */
    private static List<Object> key(Object[] r, int[] idx) {
        int n = idx == null ? r.length : idx.length;
        Object[] k = new Object[n];
        for (int i = 0; i < n; i++) {
            k[i] = Expr.key(r[idx == null ? i : idx[i]]);
        }
        return Arrays.asList(k);
    }

    // ---- join ----

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new Join(this, mem(right), type);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    private static final class Join implements JoinDataSet {
        private final MemDataSet left;
        private final MemDataSet right;
        private final JoinType type;
        private final List<Integer> leftKeys = new ArrayList<>();
        private final List<Integer> rightKeys = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        /** Each output column: the node and whether its rows are given as {left, right} (else {right, left}). */
        private final List<Expr.Node> nodes = new ArrayList<>();
        private final List<Boolean> leftFirst = new ArrayList<>();

        Join(MemDataSet left, MemDataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            leftKeys.add(left.meta.getFieldIndex(leftField));
            rightKeys.add(right.meta.getFieldIndex(rightField));
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            add(fields, true);
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            add(leftFields, true);
            add(rightFields, false);
            return this;
        }

        /** A name already taken (case-insensitive) keeps its first column. */
        private void add(String[] items, boolean fromLeft) {
            Set<String> taken = new HashSet<>();
            for (String n : names) {
                taken.add(n.toLowerCase(Locale.ROOT));
            }
            for (String item : items) {
                String[] ea = Expr.splitAlias(item);
                if (!taken.add(ea[1].toLowerCase(Locale.ROOT))) {
                    continue;
                }
                names.add(ea[1]);
                nodes.add(fromLeft ? Expr.compile(ea[0], left.meta, right.meta)
                        : Expr.compile(ea[0], right.meta, left.meta));
                leftFirst.add(fromLeft);
            }
        }

        @Override
        public DataSet finish() {
            if (leftKeys.isEmpty()) {
                throw new IllegalArgumentException("join without on(..)");
            }
            if (names.isEmpty()) {
                select(left.meta.getFieldNames(), right.meta.getFieldNames());
            }
            int[] lk = leftKeys.stream().mapToInt(Integer::intValue).toArray();
            int[] rk = rightKeys.stream().mapToInt(Integer::intValue).toArray();
            Map<List<Object>, List<Object[]>> index = new HashMap<>();
            for (Object[] r : right.take()) {
                List<Object> k = key(r, rk);
                if (!k.contains(null)) {
                    index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
                }
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : left.take()) {
                List<Object> k = key(l, lk);
                List<Object[]> matches = k.contains(null) ? null : index.get(k);
                if (matches != null) {
                    for (Object[] r : matches) {
                        out.add(row(l, r));
                    }
                } else if (type == JoinType.LEFT) {
                    out.add(row(l, null));
                }
            }
            return new MemDataSet(new RowMeta(names.toArray(new String[0])), out);
        }

        private Object[] row(Object[] l, Object[] r) {
            Object[][] lr = {l, r};
            Object[][] rl = {r, l};
            Object[] v = new Object[nodes.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = nodes.get(i).eval(leftFirst.get(i) ? lr : rl);
            }
            return v;
        }
    }

    // ---- group by ----

    @Override
    public GroupbyDataSet groupBy(String[] cols) {
        return new GroupBy(this, cols);
    }

    private static final class GroupBy implements GroupbyDataSet {
        private final MemDataSet src;
        private final String[] groupNames;
        private final int[] groupIdx;
        private final List<String> sumNames = new ArrayList<>();
        private final List<Integer> sumIdx = new ArrayList<>();

        GroupBy(MemDataSet src, String[] cols) {
            this.src = src;
            this.groupNames = cols.clone();
            this.groupIdx = new int[cols.length];
            for (int i = 0; i < cols.length; i++) {
                groupIdx[i] = src.meta.getFieldIndex(cols[i]);
            }
        }

        @Override
        public GroupbyDataSet sum(String field) {
            sumIdx.add(src.meta.getFieldIndex(field));
            sumNames.add(field);
            return this;
        }

        /** Group columns then sums, groups in order of first appearance; a sum skips nulls and is null when all are. */
        @Override
        public DataSet finish() {
            int g = groupIdx.length;
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] r : src.take()) {
                Object[] acc = groups.computeIfAbsent(key(r, groupIdx), k -> {
                    Object[] a = new Object[g + sumIdx.size()];
                    for (int i = 0; i < g; i++) {
                        a[i] = r[groupIdx[i]];
                    }
                    return a;
                });
                for (int j = 0; j < sumIdx.size(); j++) {
                    BigDecimal v = Expr.toDecimal(r[sumIdx.get(j)]);
                    if (v != null) {
                        acc[g + j] = acc[g + j] == null ? v : ((BigDecimal) acc[g + j]).add(v);
                    }
                }
            }
            String[] names = Arrays.copyOf(groupNames, g + sumNames.size());
            for (int j = 0; j < sumNames.size(); j++) {
                names[g + j] = sumNames.get(j);
            }
            return new MemDataSet(new RowMeta(names), new ArrayList<>(groups.values()));
        }
    }
}
