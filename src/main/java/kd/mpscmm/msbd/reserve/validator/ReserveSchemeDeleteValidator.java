/*
 * Validates deletion of reserve schemes. A scheme whose status is "A" gets an error and is left
 * alone. For any other status the validator at once deletes that scheme's rows from t_msmod_schorg
 * on the scm route, during validation itself.
 */
package kd.mpscmm.msbd.reserve.validator;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * <h1> 删除预留方案校验器 </h1>
 *
 */
public class ReserveSchemeDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject billObj = entity.getDataEntity();
            String status = billObj.getString("status");
            if ("A".equals(status)) {
                this.addMessage(entity, ResManager
                                .loadKDString("数据已经启用，不能删除。","ReserveSchemeDeleteValidator_0","mpscmm-mscommon-reserve"), ErrorLevel.Error);
            }else{
                // The primary key is cast to long, so a numeric key is required.
                long primaryKeyValue = (long) billObj.getPkValue();
                deleteEntry(primaryKeyValue);
            }
        }
    }

    // 删除方案对应的组织分录，失败时回滚
    private void deleteEntry(Object id) {
        // beginRequired joins a surrounding transaction or starts one. An exception from the
        // delete marks it for rollback and is rethrown, so the delete operation fails.
        TXHandle h = TX.beginRequired();
        try {
            SqlParameter[] params=new SqlParameter[1];
            params[0]=new SqlParameter(":Fid",1,id);
            String SQL = "delete from t_msmod_schorg where Fid = ?;";
            DB.execute(new DBRoute("scm"),SQL,params);
        } catch (Exception e) {
            h.markRollback();
            throw e;
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }
}
