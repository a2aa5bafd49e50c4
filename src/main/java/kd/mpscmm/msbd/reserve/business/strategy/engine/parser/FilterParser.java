/*
 * Evaluates a stored filter condition against a bill or one entry row, in memory.
 *
 * The condition is JSON: {"filterRow":[row, ...],"forList":false}. A null, blank or empty
 * condition lets everything through. Each row is
 *   {"leftBracket":"(", "fieldName":"bill_entry.material.number", "compareType":"=",
 *    "value":["M1"], "rightBracket":")", "logic":"0"}
 * fieldName is a property path of the bill; a path whose first segment is an entry collection
 * reads that entry's rows. value is a scalar, an array of scalars, or an array of {"value":x}.
 * logic joins the row to the next one ("0"/"and" AND, "1"/"or" OR, as in LogicParser); AND binds
 * tighter than OR and brackets group (unbalanced ones are mended). A reference value compares by
 * its primary key unless the path goes on into it (material.number). Compare types: = != <>
 * > >= < <= in, not in, like, not like, is null, is not null (case-insensitive); anything else
 * throws KDBizException. Numbers compare numerically, other values as text; a multi-value field
 * matches when one of its values does. On a whole bill, a condition on entry fields holds when
 * some row of that entry satisfies the whole condition.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

public class FilterParser {

    private FilterParser() {
    }

    /**
     * 按过滤条件判断单据是否满足
     *
     * @param filter 过滤条件（JSON）
     * @param bill   单据
     * @return 是否满足；没有条件时为true
     */
    public static boolean execExcelFormula(String filter, DynamicObject bill) {
        List<JSONObject> rows = parseRows(filter);
        if (rows.isEmpty()) {
            return true;
        }
        // The first entry collection named by the condition is iterated: the bill passes when one
        // of its rows makes the whole condition true.
        String entryKey = null;
        for (JSONObject row : rows) {
            String fieldName = row.getString("fieldName");
            if (StringUtils.isNotBlank(fieldName) && fieldName.contains(".")) {
                String head = fieldName.trim().split("\\.")[0];
                if (bill.get(head) instanceof DynamicObjectCollection) {
                    entryKey = head;
                    break;
                }
            }
        }
        if (entryKey == null) {
            return evaluate(rows, bill, null, null);
        }
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
        if (entries == null || entries.isEmpty()) {
            return evaluate(rows, bill, entryKey, null);
        }
        for (DynamicObject entry : entries) {
            if (evaluate(rows, bill, entryKey, entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按过滤条件判断单据的一行分录是否满足，不遍历单据的分录
     *
     * @param filter   过滤条件（JSON）
     * @param entryRow 分录行；单据头字段从其所属单据读取
     * @return 是否满足；没有条件时为true
     */
    public static boolean execExcelFormulaHasNoEntry(String filter, DynamicObject entryRow) {
        List<JSONObject> rows = parseRows(filter);
        if (rows.isEmpty()) {
            return true;
        }
        Object parent = entryRow.getParent();
        if (parent instanceof DynamicObject) {
            return evaluate(rows, (DynamicObject) parent, entryRow.getDataEntityType().getName(), entryRow);
        }
        // A row without a parent (for example a bill used as its own entry) is read directly.
        return evaluate(rows, entryRow, null, null);
    }

    private static List<JSONObject> parseRows(String filter) {
        if (StringUtils.isBlank(filter)) {
            return Collections.emptyList();
        }
        JSONObject json = JSON.parseObject(filter);
        JSONArray filterRow = json == null ? null : json.getJSONArray("filterRow");
        if (filterRow == null || filterRow.isEmpty()) {
            return Collections.emptyList();
        }
        List<JSONObject> rows = new ArrayList<>(filterRow.size());
        for (int i = 0; i < filterRow.size(); i++) {
            JSONObject row = filterRow.getJSONObject(i);
            if (row != null && StringUtils.isNotBlank(row.getString("fieldName"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Builds the token list "( cond ) op ( cond ) ..." and evaluates it with AND before OR.
     */
    private static boolean evaluate(List<JSONObject> rows, DynamicObject bill, String entryKey, DynamicObject entry) {
        List<Object> tokens = new ArrayList<>(rows.size() * 4);
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.get(i);
            for (int j = 0; j < StringUtils.countMatches(StringUtils.defaultString(row.getString("leftBracket")), '('); j++) {
                tokens.add("(");
            }
            tokens.add(Boolean.valueOf(matchRow(row, bill, entryKey, entry)));
            for (int j = 0; j < StringUtils.countMatches(StringUtils.defaultString(row.getString("rightBracket")), ')'); j++) {
                tokens.add(")");
            }
            if (i < rows.size() - 1) {
                tokens.add(LogicParser.isOr(row.getString("logic")) ? "or" : "and");
            }
        }
        return parseOr(balance(tokens), new int[] {0});
    }

    /**
     * Drops closing brackets that close nothing and adds the missing ones at the end.
     */
    private static List<Object> balance(List<Object> tokens) {
        List<Object> balanced = new ArrayList<>(tokens.size() + 2);
        int depth = 0;
        for (Object token : tokens) {
            if ("(".equals(token)) {
                depth++;
            } else if (")".equals(token)) {
                if (depth == 0) {
                    continue;
                }
                depth--;
            }
            balanced.add(token);
        }
        for (; depth > 0; depth--) {
            balanced.add(")");
        }
        return balanced;
    }

    private static boolean parseOr(List<Object> tokens, int[] pos) {
        boolean value = parseAnd(tokens, pos);
        while (pos[0] < tokens.size() && "or".equals(tokens.get(pos[0]))) {
            pos[0]++;
            boolean right = parseAnd(tokens, pos);
            value = value || right;
        }
        return value;
    }

    private static boolean parseAnd(List<Object> tokens, int[] pos) {
        boolean value = parseTerm(tokens, pos);
        while (pos[0] < tokens.size() && "and".equals(tokens.get(pos[0]))) {
            pos[0]++;
            boolean right = parseTerm(tokens, pos);
            value = value && right;
        }
        return value;
    }

    private static boolean parseTerm(List<Object> tokens, int[] pos) {
        if (pos[0] >= tokens.size()) {
            throw badFilter("missing condition");
        }
        Object token = tokens.get(pos[0]++);
        if ("(".equals(token)) {
            boolean value = parseOr(tokens, pos);
            if (pos[0] < tokens.size() && ")".equals(tokens.get(pos[0]))) {
                pos[0]++;
            }
            return value;
        }
        if (token instanceof Boolean) {
            return (Boolean) token;
        }
        throw badFilter("unexpected '" + token + "'");
    }

    private static boolean matchRow(JSONObject row, DynamicObject bill, String entryKey, DynamicObject entry) {
        String fieldName = row.getString("fieldName").trim();
        String compareType = StringUtils.defaultString(row.getString("compareType")).trim().toLowerCase(Locale.ROOT);
        List<Object> filterValues = getFilterValues(row.get("value"));
        String[] path = fieldName.split("\\.");

        List<Object> fieldValues;
        if (entryKey != null && entry != null && path.length > 1 && entryKey.equals(path[0])) {
            fieldValues = readPath(entry, path, 1);
        } else if (path.length > 1 && bill.get(path[0]) instanceof DynamicObjectCollection) {
            // Another entry collection: the condition holds when one of its rows satisfies it.
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(path[0]);
            for (DynamicObject other : rows) {
                if (compare(compareType, readPath(other, path, 1), filterValues)) {
                    return true;
                }
            }
            return rows.isEmpty() && compare(compareType, Collections.emptyList(), filterValues);
        } else if (entryKey != null && entry == null && path.length > 1 && entryKey.equals(path[0])) {
            fieldValues = Collections.emptyList();
        } else {
            fieldValues = readPath(bill, path, 0);
        }
        return compare(compareType, fieldValues, filterValues);
    }

    /**
     * Reads a property path. A reference ends in its primary key; a multi-value field gives one value
     * per element. The result holds no nulls: an empty list means "no value".
     */
    private static List<Object> readPath(DynamicObject obj, String[] path, int start) {
        List<Object> values = new ArrayList<>(1);
        collect(obj, path, start, values);
        return values;
    }

    private static void collect(Object current, String[] path, int index, List<Object> values) {
        if (current == null) {
            return;
        }
        if (index >= path.length) {
            addValue(current, values);
            return;
        }
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject element : (DynamicObjectCollection) current) {
                collect(element, path, index, values);
            }
            return;
        }
        if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(path[index]), path, index + 1, values);
        }
    }

    private static void addValue(Object value, List<Object> values) {
        if (value instanceof DynamicObjectCollection) {
            // Multi-value base data: each row holds its reference under fbasedataid.
            for (DynamicObject element : (DynamicObjectCollection) value) {
                Object id = element.get("fbasedataid_id");
                addValue(id != null ? id : element.getPkValue(), values);
            }
        } else if (value instanceof DynamicObject) {
            addValue(((DynamicObject) value).getPkValue(), values);
        } else if (value instanceof OrmLocaleValue) {
            addValue(((OrmLocaleValue) value).getLocaleValue(), values);
        } else if (value != null && !"".equals(value.toString().trim())) {
            values.add(value);
        }
    }

    private static List<Object> getFilterValues(Object value) {
        List<Object> values = new ArrayList<>(4);
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                values.addAll(getFilterValues(element));
            }
        } else if (value instanceof JSONObject) {
            Object inner = ((JSONObject) value).get("value");
            if (inner != null) {
                values.addAll(getFilterValues(inner));
            }
        } else if (value != null && !"".equals(value.toString().trim())) {
            values.add(value);
        }
        return values;
    }

    private static boolean compare(String compareType, List<Object> fieldValues, List<Object> filterValues) {
        switch (compareType) {
            case "is null":
                return fieldValues.isEmpty();
            case "is not null":
                return !fieldValues.isEmpty();
            case "=":
            case "in":
                return anyEquals(fieldValues, filterValues);
            case "!=":
            case "<>":
            case "not in":
                return !anyEquals(fieldValues, filterValues);
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (filterValues.isEmpty()) {
                    return false;
                }
                for (Object fieldValue : fieldValues) {
                    Integer result = compareValue(fieldValue, filterValues.get(0));
                    if (result != null && checkOrder(compareType, result)) {
                        return true;
                    }
                }
                return false;
            case "like":
                return anyContains(fieldValues, filterValues);
            case "not like":
                return !anyContains(fieldValues, filterValues);
            default:
                throw badFilter(String.format(ResManager.loadKDString("不支持此类的比较符: %1$s", "FilterParser_0",
                        "mpscmm-mscommon-reserve"), compareType));
        }
    }

    private static boolean checkOrder(String compareType, int result) {
        switch (compareType) {
            case ">":
                return result > 0;
            case ">=":
                return result >= 0;
            case "<":
                return result < 0;
            default:
                return result <= 0;
        }
    }

    private static boolean anyEquals(List<Object> fieldValues, List<Object> filterValues) {
        for (Object fieldValue : fieldValues) {
            for (Object filterValue : filterValues) {
                Integer result = compareValue(fieldValue, filterValue);
                if (result != null && result == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean anyContains(List<Object> fieldValues, List<Object> filterValues) {
        for (Object fieldValue : fieldValues) {
            for (Object filterValue : filterValues) {
                String pattern = filterValue.toString().replace("%", "");
                if (fieldValue.toString().contains(pattern)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Numbers (and numeric text) compare as numbers, booleans as 1/0, everything else as text.
     */
    private static Integer compareValue(Object left, Object right) {
        BigDecimal leftNumber = toNumber(left);
        BigDecimal rightNumber = toNumber(right);
        if (leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber);
        }
        return left.toString().trim().compareTo(right.toString().trim());
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        if ("true".equalsIgnoreCase(text)) {
            return BigDecimal.ONE;
        }
        if ("false".equalsIgnoreCase(text)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static KDBizException badFilter(String msg) {
        return new KDBizException(msg);
    }
}
