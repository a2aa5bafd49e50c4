// Stand-in for the host platform: a date property.
package kd.bos.entity.property;

import kd.bos.stub.Field;

public class DateProp extends Field {

    public DateProp(String name, String column, String group, Object defaultValue) {
        super(name, "date", column, group, null, defaultValue);
    }
}
