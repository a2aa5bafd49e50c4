// Stand-in for the host platform: basedata helpers (the org-sharing filter, unit conversion).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /**
     * The filter of the basedata rows an org may use: the rows that org created, where the entity
     * records a creating org (createorg); otherwise every row ("1 = 1"). Callers AND their own
     * conditions onto it.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (MetadataServiceHelper.getDataEntityType(entity).getAllFields().containsKey("createorg")) {
            return new QFilter("createorg", "=", orgId);
        }
        return new QFilter("1", "=", 1);
    }

    /**
     * The conversion between two units of a material, read from bd_measureunitconv (material,
     * srcunit, desunit, numerator, denominator): the material's own row, else a row with no material
     * (material 0), else null.
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        DynamicObject conv = queryConv(materialId == null ? 0L : materialId, srcUnitId, desUnitId);
        if (conv == null && materialId != null && materialId != 0L) {
            conv = queryConv(0L, srcUnitId, desUnitId);
        }
        return conv;
    }

    private static DynamicObject queryConv(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter f = new QFilter("material", "=", materialId)
                .and("srcunit", "=", srcUnitId)
                .and("desunit", "=", desUnitId);
        return QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator", f.toArray());
    }
}
