/*
 * Converts one rule row into a QFilter, where std_inv_col_no names the stock field and
 * compare_type the operator. For value types A to D, the value is a literal on the rule; otherwise
 * it is read from the request bill or entry via ReserveHelper.getProValue. Whenever the field,
 * operator or value is missing, an always-true "1 = 1" filter is returned, so that row does not
 * narrow the rule. The mapped variant also translates the field through stdInv2Inv. It handles the
 * null checks E and F, the keep-same type G, comma lists for "in", and base data collections.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;

import org.apache.commons.lang3.StringUtils;

public class RuleRowParser {
    private static final Log logger = LogFactory.getLog(RuleRowParser.class);

    public static QFilter toQFilter(DynamicObject ruleRow, DynamicObject requestBill, DynamicObject requestEntry) {
        String property = ruleRow.getString("std_inv_col_no");
        String compareType = ruleRow.getString("compare_type");

        Object value;
        if (CompareTypeParser.isValueType(compareType)) {
            // The literal comes from require_bill_col_no, converted to Long when numeric. It falls
            // back to require_bill_col only when the first is null or an empty string.
            value = parseToLong(ruleRow.get("require_bill_col_no"));
            if (value == null || value.equals("")) {
                value = parseToLong(ruleRow.get("require_bill_col"));
            }
        } else {
            String valueKey = ruleRow.getString("require_bill_col_no");
            // For non-value types, require_bill_col_no is treated as a field key and its value is
            // read from the request bill or entry.
            value = ReserveHelper.getProValue(valueKey, requestBill, requestEntry);
        }

        if (value == null || property == null || compareType == null) {
            return new QFilter("1", "=", 1);
        }

        return new QFilter(property, CompareTypeParser.toQFilterType(compareType), value);
    }

    public static QFilter toQFilter(DynamicObject ruleRow, Map<String, String> stdInv2Inv, DynamicObject requestBill, DynamicObject requestEntry) {
        String property = ruleRow.getString("std_inv_col_no");
        String compareType = ruleRow.getString("compare_type");

        // 转换为实际库存字段
        String propertyKey = property == null ? null : getDBField(stdInv2Inv, property);
        // A missing field, operator or mapping gives the neutral filter rather than failing.
        if (property == null || property.isEmpty() ||
                compareType == null || propertyKey == null || propertyKey.trim().isEmpty()) {
            return new QFilter("1", "=", 1);
        }

        Object value;
        if (CompareTypeParser.isValueType(compareType)) {
            value = parseToLong(ruleRow.get("require_bill_col_no"));
            if (value == null || value.equals("")) {
                value = parseToLong(ruleRow.get("require_bill_col"));
            }
        } else {
            //单据值类型为 非空
            if (compareType.equals("E")) {
                // E and F compare against nothing, producing "is not null" or "is null" on the
                // mapped field.
                return new QFilter(propertyKey, CompareTypeParser.toQFilterType(compareType), null);
            }
            //单据值类型为 空
            if (compareType.equals("F")) {
                return new QFilter(propertyKey, CompareTypeParser.toQFilterType(compareType), null);
            }
            if (compareType.equals("G")) {
                //需求字段编号
                String valueKey = ruleRow.getString("require_bill_col_no");
                //需求字段值
                Object requestValue = ReserveHelper.getProValue(valueKey, requestBill, requestEntry);
                // For G, an empty request value (null, blank or an empty collection) matches stock
                // rows whose field is null or a single space, so empty matches empty. Any other
                // value becomes an equality test.
                if(requestValue == null || requestValue.toString().trim().isEmpty() ||
                        (requestValue instanceof DynamicObjectCollection && ((DynamicObjectCollection)requestValue).isEmpty())) {
                    return new QFilter(propertyKey,"is null",null).or(new QFilter(propertyKey,"="," "));
                }
                return new QFilter(propertyKey, CompareTypeParser.toQFilterType(compareType), requestValue);
            }

            String valueKey = ruleRow.getString("require_bill_col_no");
            value = ReserveHelper.getProValue(valueKey, requestBill, requestEntry);
        }
        // An empty value makes this row neutral instead of filtering on a blank.
        if (value == null || value.toString().trim().isEmpty() ||
                (value instanceof DynamicObjectCollection && ((DynamicObjectCollection)value).isEmpty())) {
            return new QFilter("1", "=", 1);
        }
        // For "in" (type D), the value is split on commas and parsed, e.g. "3,7" becomes 3L and
        // 7L. If any part is not numeric, the raw strings are used instead.
        if ("in".equals(CompareTypeParser.toQFilterType(compareType))){
            Object[] values = parseToLong(value.toString().split(","));
            return new QFilter(propertyKey, CompareTypeParser.toQFilterType(compareType), values);
        }
        // A collection value, such as multi-select base data, becomes an "in" filter over each
        // row's fbasedataid_id, whatever operator the compare type gives.
        if(value instanceof DynamicObjectCollection){
            DynamicObjectCollection valueCol = (DynamicObjectCollection)value;
            int size = valueCol.size();
            Object[] valueList = new Object[size];
            for (int i=0;i<size;i++){
                valueList[i] = valueCol.get(i).get("fbasedataid_id");
            }
            return new QFilter(propertyKey, "in", valueList);
        }

        return new QFilter(propertyKey, CompareTypeParser.toQFilterType(compareType), value);
    }


    /**
     * Returns a Long when the string form parses and the original object otherwise, e.g. "12"
     * gives 12L and "abc" stays "abc". Null comes back as null because the exception from toString
     * is caught.
     */
    private static Object parseToLong(Object value) {
        try {
            return Long.valueOf(value.toString());
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * This is all or nothing: if any element fails to parse, a warning is logged and the original
     * strings are returned, e.g. "1" and "x" stay as strings.
     */
    private static Object[] parseToLong(String[] split) {
        Object[] values = new Object[split.length];
        try {
            for (int i = 0; i < split.length; i++) {
                values[i] = Long.valueOf(split[i]);
            }
            return values;
        } catch (Exception e) {
            logger.warn("过滤条件：" + String.join(",", split));
            return split;
        }
    }


    private static String getDBField(Map<String, String> stdInv2Inv, String stdInvField) {
        String value;
        if (!stdInvField.contains(".")) {
            // For a plain key, a missing mapping yields null, which the caller turns into the
            // neutral filter.
            value = stdInv2Inv.get(stdInvField);
        } else {
            String[] keys = StringUtils.split(stdInvField, ".");
            // 将第一层的key换成对应的
            String key = keys[0];
            String firstKey = stdInv2Inv.get(key);
            keys[0] = firstKey;
            value = firstKey == null ? null : StringUtils.join(keys, ".");
        }

        // A missing mapping is only logged here; deciding what to do with it is left to the
        // caller.
        if (value == null || value.isEmpty()) {
            logger.warn("没找到映射字段, 标准库存字段： " + stdInvField);
        }

        return value;
    }

}
