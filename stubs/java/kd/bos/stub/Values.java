// Stand-in for the host platform: conversions between Java values and H2 column values.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {

    private Values() {
    }

    /** A parameter for raw SQL: booleans as '1'/'0', dates as Timestamp, enums by name, objects by pk. */
    public static Object param(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof Timestamp) {
            return v;
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    /** The column value to write for a field (nulls of number fields become 0). */
    public static Object toDb(Field f, Object v) {
        v = param(v);
        switch (f.getType()) {
            case "string":
            case "text":
            case "localestring":
                return v == null ? null : v.toString();
            case "long":
            case "int":
                if (v == null) {
                    return 0L;
                }
                return v instanceof Number ? ((Number) v).longValue() : number(v.toString()).longValue();
            case "decimal":
                if (v == null) {
                    return BigDecimal.ZERO;
                }
                return v instanceof BigDecimal ? v : number(v.toString());
            case "boolean": {
                if (v == null) {
                    return "0";
                }
                if (v instanceof Number) {
                    return ((Number) v).intValue() != 0 ? "1" : "0";
                }
                String s = v.toString().trim();
                return "1".equals(s) || "true".equalsIgnoreCase(s) ? "1" : "0";
            }
            case "date":
                if (v == null || v instanceof Timestamp) {
                    return v;
                }
                if (v instanceof String && ((String) v).trim().isEmpty()) {
                    return null;
                }
                return new Timestamp(TypeUtils.castToDate(v).getTime());
            case "pk":
            case "basedata":
                if (f.isStringKey()) {
                    return v == null ? null : v.toString();
                }
                if (v == null) {
                    return 0L;
                }
                if (v instanceof Number) {
                    return ((Number) v).longValue();
                }
                String s = v.toString().trim();
                if (s.isEmpty()) {
                    return 0L;
                }
                try {
                    return number(s).longValue();
                } catch (NumberFormatException e) {
                    return s;
                }
            default:
                return v;
        }
    }

    /** The Java value of a column read for a field: "" for null text, 0 for null numbers, Boolean, java.util.Date. */
    public static Object toJava(Field f, Object v) {
        switch (f.getType()) {
            case "string":
            case "text":
            case "localestring":
                return v == null ? "" : v.toString();
            case "long":
                return v == null ? 0L : ((Number) v).longValue();
            case "int":
                return v == null ? 0 : ((Number) v).intValue();
            case "decimal":
                return v == null ? BigDecimal.ZERO : decimal(v);
            case "boolean": {
                if (v == null) {
                    return Boolean.FALSE;
                }
                String s = v.toString().trim();
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            }
            case "date":
                return v == null ? null : new Date(TypeUtils.castToDate(v).getTime());
            case "pk":
            case "basedata":
                if (f.isStringKey()) {
                    return v == null ? "" : v.toString();
                }
                return v == null ? 0L : ((Number) v).longValue();
            default:
                return v;
        }
    }

    /** A decimal without the column's trailing zeros (10.0000000000 reads as 10, 2.50 as 2.5). */
    public static BigDecimal decimal(Object v) {
        BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
        d = d.stripTrailingZeros();
        return d.scale() < 0 ? d.setScale(0) : d;
    }

    private static BigDecimal number(String s) {
        return new BigDecimal(s.trim());
    }
}
