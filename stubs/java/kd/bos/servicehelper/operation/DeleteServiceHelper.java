// Stand-in for the host platform: deletes objects (with their split-table and entry rows) by filter or by pk.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Orm;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return Orm.delete(type.getName(), pks);
    }
}
