// Stand-in for the host platform: the type of an entry row (pk fentryid, parent key fid) or of a sub-entry row (pk fdetailid, parent key fentryid).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    public EntryType(String name) {
        super(name);
    }
}
