/*
 * Releases reserve records in bulk. The operation first asks the platform to load the quantity,
 * balance, scheme, predict and aggregate-dimension fields. Inside the transaction it flattens each
 * record's reference fields to plain values and passes the whole list to
 * ReleaseHelper.removeReserveByReserveRecord. Only fields declared in onPreparePropertys are
 * present on the entities reaching beginOperationTransaction.
 */
package kd.mpscmm.msbd.reserve.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.reserve.business.ReleaseHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;

/**
 * 解除预留插件
 */
public class ReserveRemoveOp  extends AbstractOperationServicePlugIn {


    private static final Log logger = LogFactory.getLog(ReserveRemoveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("base_qty");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("qty2nd");
        e.getFieldKeys().add("bal_id");
        e.getFieldKeys().add("bal_obj");
        e.getFieldKeys().add("bal_id");
        e.getFieldKeys().add("reserve_scheme");
        e.getFieldKeys().add("ispredict");
//        总量预留
        e.getFieldKeys().add("aggregateid");
        // Aggregate dimension fields are loaded under an "s_" prefix, so a dimension named x is
        // read as property s_x.
        List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
        for (String field : aggregateField) {
            e.getFieldKeys().add("s_" + field);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataList = e.getDataEntities();
        String name = "bal_obj";
        String reserveScheme = "reserve_scheme";
        logger.info("解除预留，本次解除的记录数量为：" + dataList.length);
        List<DynamicObject> recordList = new ArrayList<>(dataList.length);
        for (DynamicObject reserveRecord : dataList) {
            // bal_obj is overwritten in place by the number of its referenced object, so the
            // helper receives a string rather than a reference; every record is expected to carry
            // a bal_obj reference here.
            reserveRecord.set(name, reserveRecord.getDynamicObject(name).getString("number"));
            // reserve_scheme is optional: when set it is replaced by its primary key, otherwise
            // left as is.
            if (reserveRecord.getDynamicObject(reserveScheme) != null) {
                reserveRecord.set(reserveScheme, reserveRecord.getDynamicObject(reserveScheme).getPkValue());
            }
            recordList.add(reserveRecord);
        }
        ReleaseHelper.removeReserveByReserveRecord(recordList);
    }
}
