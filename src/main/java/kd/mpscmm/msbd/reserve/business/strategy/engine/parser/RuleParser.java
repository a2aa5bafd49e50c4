/*
 * Builds the complete QFilter for one reservation rule. Each rule row is converted by
 * RuleRowParser, and the rows are folded left to right with LogicParser. The result is then
 * combined with a default filter that limits matches to the request entry's material and units.
 * The first variant uses fixed stock field names and requires material, unit and base unit. The
 * second translates field names through stdInv2Inv and skips whichever default condition cannot be
 * read.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class RuleParser {

    private static final Log logger = LogFactory.getLog(RuleParser.class);


    public static QFilter toQFilter(DynamicObject rule, DynamicObject requestBill, DynamicObject requestEntry) {
        DynamicObjectCollection rows = rule.getDynamicObjectCollection("rule_entry");
        if (rows.isEmpty()) {
            return getDefaultFilter(requestEntry);
        }

        QFilter filter = RuleRowParser.toQFilter(rows.get(0), requestBill, requestEntry);
        for (int i = 1; i < rows.size(); i++) {
            QFilter tmpFilter = RuleRowParser.toQFilter(rows.get(i), requestBill, requestEntry);
            // This is a left-to-right fold in which rows i-1 and i are joined using row i-1's
            // logic. For example, with logics AND and OR across three rows, the result is (r0 AND
            // r1) then combined OR with r2, and the last row's logic is never read.
            filter = LogicParser.mergeWithQFilter(filter, tmpFilter, rows.get(i - 1).getString("logic"));
        }

        // 默认的过滤条件
        filter.and(getDefaultFilter(requestEntry));

        return filter;
    }

    public static QFilter toQFilter(DynamicObject rule, Map<String, String> stdInv2Inv, DynamicObject requestBill, DynamicObject requestEntry) {
        if(rule == null){
            // A null rule, or one with no rows, yields only the default filter, so stock is
            // limited just by material and base unit.
            return getDefaultFilter(requestEntry, stdInv2Inv);
        }
        DynamicObjectCollection rows = rule.getDynamicObjectCollection("rule_entry");
        if (rows.isEmpty()) {
            return getDefaultFilter(requestEntry, stdInv2Inv);
        }

        QFilter filter = RuleRowParser.toQFilter(rows.get(0), stdInv2Inv, requestBill, requestEntry);
        for (int i = 1; i < rows.size(); i++) {
            QFilter tmpFilter = RuleRowParser.toQFilter(rows.get(i), stdInv2Inv, requestBill, requestEntry);
            filter = LogicParser.mergeWithQFilter(filter, tmpFilter, rows.get(i - 1).getString("logic"));
        }

        // 默认的过滤条件
        filter.and(getDefaultFilter(requestEntry, stdInv2Inv));

        // Logged at info level on every call, so each resolved rule filter appears in the log.
        logger.info("QFilter: " + filter);
        return filter;
    }

    private static QFilter getDefaultFilter(DynamicObject requestEntry) {
        DynamicObject materielValue = requestEntry.getDynamicObject("material");
        DynamicObject unit = requestEntry.getDynamicObject("unit");
        DynamicObject baseUnit = requestEntry.getDynamicObject("base_unit");

        // Materials and units are matched by primary key against the stock fields materiel, unit
        // and baseunit.
        QFilter materielFilter = new QFilter("materiel", "=", materielValue.getPkValue());
        QFilter unitFilter = new QFilter("unit", "=", unit.getPkValue());
        QFilter baseUnitFilter = new QFilter("baseunit", "=", baseUnit.getPkValue());

        return materielFilter.and(unitFilter).and(baseUnitFilter);
    }

    private static QFilter getDefaultFilter(DynamicObject requestEntry, Map<String, String> stdInv2Inv) {
        // Starting from the always-true "1 = 1" keeps the filter valid when no material applies. A
        // material condition replaces it, and the base unit condition is then ANDed on.
        QFilter filter = new QFilter("1", "=", 1);
        try{
            DynamicObject materielValue = requestEntry.getDynamicObject("material");
            // The material is filtered only when it is a bd_material object; null or other types
            // leave this condition out, and the unit is not used in this variant.
            if (materielValue == null || !materielValue.getDynamicObjectType().getName().equals("bd_material")) {

            } else {
                filter = new QFilter(stdInv2Inv.get("materiel"), "=", materielValue.getPkValue());
            }
        }catch (Exception e){
            logger.info("当前的分录没有物料这个属性:"+requestEntry.getDynamicObjectType().getName());
        }
        try{
            DynamicObject baseUnit = requestEntry.getDynamicObject("base_unit");
            if (baseUnit != null) {
                filter = filter.and(new QFilter(stdInv2Inv.get("baseunit"), "=", baseUnit.getPkValue()));
            }
        }catch (Exception e){
            logger.info("当前的分录没有基础单位这个属性:"+requestEntry.getDynamicObjectType().getName());
        }
        return filter;
    }
}
