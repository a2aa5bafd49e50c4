/*
 * Turns the argument map into the root of a WarehouseNode tree. The compare property defaults to
 * warehouse and is trimmed. The warehouse list becomes distinct compare values in caller order, so
 * when comparing by id, a warehouse given as 7, 7.0 or "7" ends up as a single Long entry. The
 * request bill and context are passed from the map as they are. A missing or non-collection
 * warehouse_list gives an empty list, and so a tree that is only its root.
 */
package kd.mpscmm.msbd.reserve.business.decision;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.business.ReserveContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 仓库决策树工厂
 * <p>
 * 参数：
 * <ul>
 * <li>request_bill：需求单据（必填）；</li>
 * <li>context：预留上下文（必填）；</li>
 * <li>warehouse_list：仓库范围，元素为仓库内码或仓库对象（按其他属性比较时为该属性的值），按优先级排列，重复和空值忽略；</li>
 * <li>compare_property：供应（余额或总量预留表）上与仓库范围比较的属性，例如 warehouse 或 warehouse.number，为空时取 warehouse。</li>
 * </ul>
 */
public class WarehouseTreeFactory implements TreeFactory {

    /** 供应上默认的仓库属性 */
    private static final String DEFAULT_COMPARE_PROPERTY = "warehouse";

    @Override
    public Node newTree(Map<Object, Object> args) {
        String compareProperty = StringUtils.defaultIfBlank((String) args.get("compare_property"), DEFAULT_COMPARE_PROPERTY).trim();
        return new WarehouseNode((DynamicObject) args.get("request_bill"), (ReserveContext) args.get("context"),
                getWarehouseIds(args.get("warehouse_list"), compareProperty), compareProperty);
    }

    /**
     * 把仓库范围整理为不重复的比较值列表，保持调用者的顺序
     * <p>
     * 仓库对象取其内码；比较属性就是仓库本身（不带路径）时，整数和数字文本按内码（Long）比较，
     * 按仓库的其他属性比较时（例如 warehouse.number）文本保持原样。
     */
    private static List<Object> getWarehouseIds(Object warehouseList, String compareProperty) {
        // A property without a dot compares the warehouse itself, so plain numeric text is turned
        // into an id.
        boolean compareById = !compareProperty.contains(".");
        // The linked set drops duplicates while keeping the position of each value's first
        // occurrence.
        Set<Object> warehouseIds = new LinkedHashSet<>(16);
        if (warehouseList instanceof Collection) {
            for (Object warehouse : (Collection<?>) warehouseList) {
                Object warehouseId = toCompareValue(warehouse, compareById);
                if (warehouseId != null) {
                    warehouseIds.add(warehouseId);
                }
            }
        }
        return new ArrayList<>(warehouseIds);
    }

    private static Object toCompareValue(Object warehouse, boolean compareById) {
        if (warehouse instanceof DynamicObject) {
            return ((DynamicObject) warehouse).getPkValue();
        }
        // Ids that crossed a service call may arrive as Integer, Double or text, while the supply
        // holds Long ids.
        if (warehouse instanceof Number) {
            BigDecimal number = new BigDecimal(warehouse.toString());
            // Whole numbers become Long: 3.0 becomes 3L, and 100 strips to 1E+2 (scale -2) and
            // still gives 100L. A fraction such as 2.5 keeps its original object.
            return number.stripTrailingZeros().scale() <= 0 ? number.longValue() : warehouse;
        }
        if (warehouse instanceof String) {
            String text = ((String) warehouse).trim();
            if (text.isEmpty()) {
                return null;
            }
            // isNumeric accepts digits only, so "-5", "1.0" or a code like "W01" stay text, and so
            // does every text when comparing by a dotted property.
            return compareById && StringUtils.isNumeric(text) ? Long.valueOf(text) : text;
        }
        // Any other type passes through unchanged.
        return warehouse;
    }
}
