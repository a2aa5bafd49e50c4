/*
 * Joins two filters with the logic code of a rule row or a filter row. "1" or "or" (any case)
 * means OR; "0", "and", blank or any other code means AND.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import kd.bos.orm.query.QFilter;

public class LogicParser {

    /** 逻辑关系：或者 */
    private static final String OR = "1";

    private LogicParser() {
    }

    /**
     * 按逻辑关系合并过滤条件
     *
     * @param left  左侧条件（原地修改并返回）
     * @param right 右侧条件
     * @param logic 逻辑关系
     * @return 合并后的条件
     */
    public static QFilter mergeWithQFilter(QFilter left, QFilter right, String logic) {
        return isOr(logic) ? left.or(right) : left.and(right);
    }

    static boolean isOr(String logic) {
        return logic != null && (OR.equals(logic.trim()) || "or".equalsIgnoreCase(logic.trim()));
    }
}
