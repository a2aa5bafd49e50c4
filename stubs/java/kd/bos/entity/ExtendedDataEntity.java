// Stand-in for the host platform: one data entity handed to a validator, with its position in the operation.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The bill's primary key. */
    public Object getBillPkId() {
        return dataEntity == null ? null : dataEntity.getPkValue();
    }
}
