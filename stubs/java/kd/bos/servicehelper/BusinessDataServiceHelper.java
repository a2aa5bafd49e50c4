// Stand-in for the host platform: loads whole objects (entries as collections, basedata as nested objects read on first use) and makes new ones. The select list is not needed: every property is loaded.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Orm;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return Host.type(entityName).createInstance();
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        if (pks == null) {
            return new DynamicObject[0];
        }
        return Orm.loadByPks(Host.type(type.getName()), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.load(entityName, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    /** The object with that pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> r = Orm.loadByPks(Host.type(entityName), Arrays.asList(pk));
        return r.isEmpty() ? null : r.get(0);
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> r = Orm.load(entityName, filters, null, 1);
        return r.isEmpty() ? null : r.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /**
     * Reads the store again on each call, and no cache is kept here. The platform's FromCache
     * loads can serve an object from a cache instead.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /**
     * No cache is kept here either: each call runs a fresh load, and the result map keeps load
     * order, keyed by primary key.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(Orm.load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return byPk(Orm.load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        if (pks == null) {
            return new LinkedHashMap<>();
        }
        return byPk(Orm.loadByPks(Host.type(entityName), Arrays.asList(pks)));
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> list) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : list) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
