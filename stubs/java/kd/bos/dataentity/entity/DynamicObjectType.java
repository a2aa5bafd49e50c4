// Stand-in for the host platform: the type of a DynamicObject (an entity, an entry, or a query row).
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.stub.Field;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private String alias;
    private String dbRouteKey = "scm";
    private Field pkField;
    private String parentColumn;
    private DynamicObjectType parentType;
    /** Keyed by lower-case property name; entries appear as fields of type "entry". */
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Physical table (null for a query row type or a model without a table). */
    public String getAlias() {
        return alias;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public DynamicObject createInstance() {
        DynamicObject obj = new DynamicObject(this);
        if (pkField != null) {
            obj.putRaw("id", pkField.isStringKey() ? null : 0L);
        }
        for (Field f : fields.values()) {
            if (f.isEntry()) {
                obj.putRaw(f.getName(), new DynamicObjectCollection(f.getEntryType(), obj));
            } else {
                obj.putRaw(f.getName(), f.initialValue());
            }
        }
        return obj;
    }

    // ---- stand-in internals ----

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public Field getPkField() {
        return pkField;
    }

    public void setPkField(Field pkField) {
        this.pkField = pkField;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public DynamicObjectType getParentType() {
        return parentType;
    }

    public void setParent(DynamicObjectType parentType, String parentColumn) {
        this.parentType = parentType;
        this.parentColumn = parentColumn;
    }

    /** A field or entry by name (case-insensitive), or null. */
    public Field field(String name) {
        return name == null ? null : fields.get(name.trim().toLowerCase());
    }

    public Collection<Field> fieldList() {
        return fields.values();
    }

    public void addField(Field f) {
        fields.put(f.getName().toLowerCase(), f);
    }

    public EntryType entry(String name) {
        Field f = field(name);
        return f != null && f.isEntry() ? f.getEntryType() : null;
    }
}
