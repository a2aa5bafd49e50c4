// Stand-in for the host platform: one condition of a filter condition: field, compare type, value.
package kd.bos.entity.filter;

public class FilterRow {

    private String fieldName;
    /** A QFilter operator: =, !=, >, <, >=, <=, in, not in, is null, is not null (also like). */
    private String compareType;
    /** A single value, or a list for in / not in. */
    private Object value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
