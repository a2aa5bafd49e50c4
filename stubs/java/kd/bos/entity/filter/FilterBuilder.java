// Stand-in for the host platform: turns a filter condition into a QFilter on an entity.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** ANDs the rows; no rows gives the always-true filter "1 = 1". */
    public void buildFilter() {
        QFilter f = null;
        if (condition != null) {
            for (FilterRow row : condition.getFilterRow()) {
                QFilter q = new QFilter(row.getFieldName(), row.getCompareType().trim().toLowerCase(), row.getValue());
                f = f == null ? q : f.and(q);
            }
        }
        qFilter = f == null ? new QFilter("1", "=", 1) : f;
    }

    /** The filter made by buildFilter (null before it). */
    public QFilter getQFilter() {
        return qFilter;
    }
}
