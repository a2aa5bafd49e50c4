// Stand-in for the host platform: one property of an entity type, read from the metadata file.
package kd.bos.stub;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;

/** Types: pk, string, text, localestring, long, int, decimal, boolean, date, basedata, entry. */
public class Field implements IDataEntityProperty {

    private final String name;
    private final String type;
    private final String column;
    private final String group;
    private final String ref;
    private final Object defaultValue;
    private EntryType entryType;
    private boolean stringPk;

    public Field(String name, String type, String column, String group, String ref, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.column = column;
        this.group = group;
        this.ref = ref;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return column;
    }

    @Override
    public String getTableGroup() {
        return group;
    }

    public String getType() {
        return type;
    }

    public String getRef() {
        return ref;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    void setEntryType(EntryType entryType) {
        this.entryType = entryType;
    }

    /** For a pk field: the pk is a String; for a basedata field: the referenced entity has a String pk. */
    public boolean isStringKey() {
        return stringPk;
    }

    void setStringKey(boolean stringPk) {
        this.stringPk = stringPk;
    }

    public boolean isEntry() {
        return "entry".equals(type);
    }

    public boolean isBasedata() {
        return "basedata".equals(type);
    }

    public boolean isPk() {
        return "pk".equals(type);
    }

    public boolean isText() {
        return "string".equals(type) || "text".equals(type) || "localestring".equals(type);
    }

    /** The value a new object holds for this field. */
    public Object initialValue() {
        if (defaultValue != null) {
            return Values.toJava(this, Values.toDb(this, defaultValue));
        }
        switch (type) {
            case "string":
            case "text":
            case "localestring":
                return "";
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }
}
