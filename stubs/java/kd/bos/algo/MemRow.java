// Stand-in for the host platform: a Row held in memory.
package kd.bos.algo;

import java.math.BigDecimal;

final class MemRow implements Row {

    private final RowMeta meta;
    private final Object[] values;

    MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Long getLong(String field) {
        Object v = get(field);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        BigDecimal d = toDecimal(field, v);
        return d == null ? null : d.longValue();
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return toDecimal(field, get(field));
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    @Override
    public boolean getBoolean(String field) {
        return Expr.truth(get(field));
    }

    private static BigDecimal toDecimal(String field, Object v) {
        try {
            return Expr.toDecimal(v);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Field '" + field + "' holds no number: " + v, e);
        }
    }
}
