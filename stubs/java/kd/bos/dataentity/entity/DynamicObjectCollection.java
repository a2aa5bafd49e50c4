// Stand-in for the host platform: the rows of an entry, or the rows of a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private transient DynamicObjectType type;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    /** Creates a row of the entry type, adds it and returns it. */
    public DynamicObject addNew() {
        if (type == null) {
            throw new IllegalStateException("stand-in: addNew on a collection without an entry type");
        }
        DynamicObject row = type.createInstance();
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject o) {
        adopt(o);
        return super.add(o);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> c) {
        for (DynamicObject o : c) {
            adopt(o);
        }
        return super.addAll(c);
    }

    private void adopt(DynamicObject o) {
        if (parent != null && o != null) {
            o.setParent(parent);
        }
    }
}
