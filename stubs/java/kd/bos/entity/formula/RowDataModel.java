// Stand-in for the host platform: where a formula reads its fields: the active row of an entry, then the row's parent bill.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

    private final String entryKey;
    private final MainEntityType entityType;

    public RowDataModel(String entryKey, MainEntityType entityType) {
        this.entryKey = entryKey;
        this.entityType = entityType;
    }

    /**
     * "entry.field" (this entry) and "field" are read from the row when its type has the field (for a
     * dotted path, the first part); otherwise from the row's parent.
     */
    public Object getValue(DynamicObject row, String name) {
        String n = name.trim();
        if (entryKey != null && n.toLowerCase().startsWith(entryKey.toLowerCase() + ".")) {
            return row.get(n.substring(entryKey.length() + 1));
        }
        DynamicObject target = row;
        String head = n.contains(".") ? n.substring(0, n.indexOf('.')) : n;
        while (target != null && !has(target.getDataEntityType(), head) && target.getParent() instanceof DynamicObject) {
            target = (DynamicObject) target.getParent();
        }
        return target == null ? null : target.get(n);
    }

    private static boolean has(DynamicObjectType type, String field) {
        return type == null || "id".equalsIgnoreCase(field) || type.field(field) != null;
    }
}
