/*
 * Runs real-time reservation for standard request bills. Each entity in the transaction is
 * reloaded as msmod_std_request_bill by its primary key and passed to ReserveHelper.reserveBill,
 * and the result is serialized to JSON. The msg field carries that JSON from the transaction step
 * to afterExecuteOperationTransaction, which shows it as the operation message.
 */
package kd.mpscmm.msbd.reserve.op;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;

/**
 * <h1> 标准需求单据触发实时预留 </h1>
 *
 */
public class StdRequestBillReserveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(StdRequestBillReserveOp.class);
    /**
     * Each bill's result overwrites the previous one, so only the last bill's JSON is shown; it
     * stays null when no entities arrive.
     */
    private volatile String msg = null;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataList = e.getDataEntities();
        for (int i = 0; i < dataList.length; i++) {
            DynamicObject requestBill = dataList[i];
            requestBill.getPkValue();
            // The loaded bill replaces the operation's entity, so reserveBill works on the object
            // read by loadSingle.
            requestBill= BusinessDataServiceHelper
                    .loadSingle(requestBill.getPkValue(),"msmod_std_request_bill");
            BillReserveResult result = ReserveHelper.reserveBill(requestBill);
            msg =  JSON.toJSONString(result);
            logger.info("标准需求单据预留结果： " + msg);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        OperationResult op = this.getOperationResult();
        op.setShowMessage(true);
        op.setMessage(msg);
    }
}
