// Stand-in for the host platform: the type of a main entity (bill or basedata), built from metadata/<formId>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.stub.Field;

public class MainEntityType extends DynamicObjectType {

    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    /** Top-level fields (not id, not entries), keyed by property name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (Field f : fieldList()) {
            if (!f.isEntry()) {
                map.put(f.getName(), f);
            }
        }
        return map;
    }

    /** Top-level fields, then the fields of entries and sub-entries (a name already present is kept). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        collect(this, map);
        return map;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> map) {
        for (Field f : type.fieldList()) {
            if (!f.isEntry()) {
                map.putIfAbsent(f.getName(), f);
            }
        }
        for (Field f : type.fieldList()) {
            if (f.isEntry()) {
                collect(f.getEntryType(), map);
            }
        }
    }

    /** A top-level field or entry, "id", or an entry path "entry.field"; null when absent. */
    public IDataEntityProperty getProperty(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        if ("id".equalsIgnoreCase(n)) {
            return getPkField();
        }
        int dot = n.indexOf('.');
        if (dot > 0) {
            EntryType e = entry(n.substring(0, dot));
            if (e == null) {
                return null;
            }
            String rest = n.substring(dot + 1);
            return "id".equalsIgnoreCase(rest) ? e.getPkField() : e.field(rest);
        }
        return field(n);
    }

    /** Like getProperty, but also finds a field of an entry by its bare name. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        if (p == null && name != null) {
            p = getAllFields().get(name.trim());
        }
        return p;
    }

    /** Name of the main-org property (metadata key "mainOrg"), or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }
}
