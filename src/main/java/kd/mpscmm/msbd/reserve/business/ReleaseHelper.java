/*
 * Releases stock reservations, either from given reserve records or from bills selected by id. The
 * record path checks that no quantity exceeds what is stored, deletes the reserve records, returns
 * balance for those not flagged ispredict, and writes release records marked as removed. The bill
 * path parses the JSON id list and stops if any bill already has a release record. It then keeps
 * bills that pass the release scope but not the ReserveReplace scope, and loads the enabled
 * release rule and checks its field mapping. Last, in a new transaction, it matches reserve
 * records by rule priority and releases their quantities, putting any failure in the returned
 * result.
 */
package kd.mpscmm.msbd.reserve.business;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;
import kd.mpscmm.msbd.reserve.business.record.RecordReleaseModle;
import kd.mpscmm.msbd.reserve.business.record.ReleaseRecordHelper;
import kd.mpscmm.msbd.reserve.business.record.ReserveRecordHelper;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

public class ReleaseHelper {

    private static final Log logger = LogFactory.getLog(ReleaseHelper.class);

    private ReleaseHelper(){

    }

    /**
     * The check runs first, so an over-removal throws before any record is deleted or any balance
     * is changed.
     */
    public static void removeReserveByReserveRecord(List<DynamicObject> reserveRecordList) {
        checkOverRemove(reserveRecordList);
        //删除预留记录
        ReserveRecordHelper.removeReserveRecord(reserveRecordList);
        //退预留
        List<DynamicObject> balReserveRecords = new ArrayList<>();
        for (DynamicObject object : reserveRecordList) {
            // Records flagged ispredict are still deleted and still get release records, but they
            // are kept out of the balance rollback.
            if (!object.getBoolean("ispredict")){
                balReserveRecords.add(object);
            }
        }
        BalanceHelper.removeReservedBalance(balReserveRecords);
        //生成释放记录，标记为已解除
        ReleaseRecordHelper.createByReserveRecord(reserveRecordList, false);

    }

    /**
     * Loads the stored base_qty, qty and qty2nd for every record to remove, then throws on the
     * first one that asks for more than is stored; records not found in the store are not checked.
     */
    private static void checkOverRemove(List<DynamicObject> reserveRecordList) {
        Object[] ids = new Object[reserveRecordList.size()];
        for (int i = 0; i < reserveRecordList.size(); i++) {
            ids[i] = reserveRecordList.get(i).getPkValue();
        }
        QFilter filter = new QFilter("id", "in", ids);
        String selectProperties = "base_qty, qty, qty2nd";
        Map<Object, DynamicObject> values = BusinessDataServiceHelper
                .loadFromCache("msmod_reserve_record", selectProperties, filter.toArray());
        // 检查是否超额退预留判断
        reserveRecordList.forEach(recordForRemove -> {
            DynamicObject recordInDB = values.get(recordForRemove.getPkValue());
            if (recordInDB != null && isOverRemove(recordInDB, recordForRemove)) {
                throw new KDBizException(ResManager
                        .loadKDString("不能超额度解除预留，否则会产生负数", "ReleaseHelper_0",
                                "mpscmm-mscommon-reserve"));
            }
        });

    }

    /**
     * Returns true as soon as any of the three quantities to remove is larger than the stored one;
     * an equal amount is allowed. Example: stored base_qty 10 and remove 12 gives compareTo -1, so
     * true; stored 10 and remove 10 goes on to qty.
     */
    private static boolean isOverRemove(DynamicObject recordInDB, DynamicObject recordForRemove) {
        int baseQtyCompare = recordInDB.getBigDecimal("base_qty").compareTo(recordForRemove.getBigDecimal("base_qty"));
        if (baseQtyCompare < 0) {
            return true;
        }
        int qtyCompare = recordInDB.getBigDecimal("qty").compareTo(recordForRemove.getBigDecimal("qty"));
        if (qtyCompare < 0) {
            return true;
        }
        int qty2ndCompare = recordInDB.getBigDecimal("qty2nd").compareTo(recordForRemove.getBigDecimal("qty2nd"));
        if (qty2ndCompare < 0) {
            return true;
        }
        return false;
    }

    /**
     * 依据单据创建释放记录或改签
     */
    public static OperationResult reserveReleaseByBill(String billName,String ids,String releaseType,String releaseReserved,String opName){
        OperationResult result = new OperationResult();
        // ids must be non-null; an empty string fails with the "no bill selected" message.
        if(ids.length()<1){
            result.setSuccess(false);
            result.setMessage(ResManager
                    .loadKDString("预留释放操作失败：没有选择单据。", "ReserveService_3",
                            "mpscmm-mscommon-reserve"));
            return result;
        }
        // ids is JSON array text such as "[101,102]".
        Long[] idArr = JSON.parseObject(ids,Long[].class);
        //检查单据是否已创建释放记录
        QFilter releaseFilter = new QFilter("billid","in",idArr);
        releaseFilter = releaseFilter.and("deletestatus", "!=", "1");
        // If any selected bill already has a release record not marked deleted, the whole batch is
        // skipped and the result is returned unchanged.
        if(QueryServiceHelper.exists("msmod_release_record", releaseFilter.toArray())){
            return result;
        }
        List<DynamicObject> realReleaseBillList = getValidateReleaseBillList(billName,releaseReserved,opName,idArr);
        if(realReleaseBillList.size()==0){
            return result;
        }
        //获取预留释放规则
        logger.info("reserveReleaseByBill===开始查询预留释放规则");
        // The rule is picked by bill type and must be enabled.
        QFilter fs = new QFilter("release_bill", "=", billName);
        fs.and("enable", "=", "1");
        DynamicObject releaseRule = BusinessDataServiceHelper.loadSingle("msmod_release_rule",
                fs.toArray());
        // On failure checkReleaseCfg has already filled in the result's message and success flag.
        if(!checkReleaseCfg(billName,result,releaseRule)){
            return result;
        }
        //调用规则匹配算法
        try (TXHandle tx = TX.requiresNew("MpsReserveService-release")) {
            try {
                Object pkValue = releaseRule.getPkValue();
                QFilter q = new QFilter("id", "=", pkValue);
                // The rule's entry rows give each release type with its priority, and the model
                // uses them to match reserve records.
                DataSet releaseRuleDataSet = QueryServiceHelper
                        .queryDataSet(ReserveService.class.getName(), "msmod_release_rule", "entryentity.releasetype as releasetype,entryentity.priority as priority", q.toArray(), null);
                // Only bills that pass the rule's filter formula are handed to the model.
                RecordReleaseModle releaseModel = RecordReleaseModle.getInstance(billName, getValidateReleaseIdList(realReleaseBillList,releaseRule),releaseRule);
                List<DynamicObject> matchReleaseRecord = null;
                // "trans" selects matching for rebooking; any other value, null included, selects
                // plain release matching.
                if("trans".equals(releaseType)){
                    matchReleaseRecord = releaseModel.matchTransReleaseRecord(releaseRuleDataSet);
                }else{
                    matchReleaseRecord = releaseModel.matchReleaseRecord(releaseRuleDataSet);
                }
                if(matchReleaseRecord.size()==0){
                    logger.info("reserveReleaseByBill===没有匹配到可释放的预留记录");
                    return result;
                }
                ReserveRecordHandler.reserveReleaseQty(matchReleaseRecord);
            }catch (Exception e){
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(getMsgReleaseServiceFailOp() + e.getMessage() + getMsgGetCheckRuleConfig());
                logger.info("doAuditReleaseReserve===" + getMsgReleaseServiceFailOp() + e.getMessage() + getMsgGetCheckRuleConfig());
            }
        }
        return result;
    }

    /**
     * Loads the bills, keeps those allowed by the releaseReserved scope, then drops any that the
     * ReserveReplace scope also allows. Example: bills 1, 2 and 3 pass the release scope and bill
     * 2 passes ReserveReplace, so 1 and 3 are returned.
     */
    private static List<DynamicObject> getValidateReleaseBillList(String billName,String releaseReserved,String opName,Long[] idArr){
        //适用范围参数过滤
        DynamicObject[] releaseBillArray = BusinessDataServiceHelper.load(idArr, MetadataServiceHelper.getDataEntityType(billName));
        DynamicObject[] validateReleaseBillArray = ReserveServiceCfgFilterHelper.canReserveBillIdDynamic(releaseReserved, billName, releaseBillArray, opName);
        if(validateReleaseBillArray.length==0){
            return new ArrayList<>(0);
        }
        //释放、改签过滤
        List<DynamicObject> realReleaseBillList = new ArrayList<>(validateReleaseBillArray.length);
        DynamicObject[] validateTransBillArray = ReserveServiceCfgFilterHelper.canReserveBillIdDynamic("ReserveReplace", billName, validateReleaseBillArray, opName);
        if(validateTransBillArray.length>0){
            for(DynamicObject release:validateReleaseBillArray){
                boolean isFind = false;
                for(DynamicObject trans:validateTransBillArray){
                    // Bills are matched by id with a nested loop, so the cost grows with the size
                    // of both arrays multiplied together.
                    if(release.getLong("id")==trans.getLong("id")){
                        isFind=true;
                        break;
                    }
                }
                if(!isFind){
                    realReleaseBillList.add(release);
                }
            }
        }else{
            for(DynamicObject release:validateReleaseBillArray){
                realReleaseBillList.add(release);
            }
        }
        return realReleaseBillList;
    }

    /**
     * Keeps the primary key of each bill for which the rule's filter_value_tag formula is true; if
     * evaluating the formula throws, the bill is kept instead of dropped.
     */
    private static List<Object> getValidateReleaseIdList(List<DynamicObject> reserveBill,DynamicObject releaseRule){
        String schemeFilterStr =  releaseRule.getString("filter_value_tag");
        List<Object> realIdList = new ArrayList<>(reserveBill.size());
        for(DynamicObject releaseBill:reserveBill){
            try {
                if (FilterParser.execExcelFormula(schemeFilterStr, releaseBill)){
                    realIdList.add(releaseBill.getPkValue());
                }
            }catch (Exception e){
                realIdList.add(releaseBill.getPkValue());
            }
        }
        return realIdList;
    }

    /**
     * Fails with a message when no rule was found. Otherwise it fails when the bill's balance
     * mapping lacks a required field, and returns true when all are set.
     */
    private static boolean checkReleaseCfg(String billName,OperationResult result,DynamicObject releaseRule){
        if (releaseRule == null) {
            result.setSuccess(false);
            logger.info("doAuditReleaseReserve===" + ResManager
                    .loadKDString("预留释放操作失败：没有配置预留释放规则。", "ReserveService_4",
                            "mpscmm-mscommon-reserve"));
            result.setMessage(ResManager
                    .loadKDString("预留释放操作失败：没有配置预留释放规则。", "ReserveService_4",
                            "mpscmm-mscommon-reserve"));
            return false;
        }
        //依据规则配置检查依据字段映射是否填写
        ColsMap releaseBillColMap = ColsMapHelper.findReleaseBillColMap(billName);
        Map<String, String> balColMap = releaseBillColMap.getBalColMap();
        // Only one field is required for now; the loop below collects every missing one into a
        // comma list.
        List<String> mustSetFieldList = Collections.singletonList("entryentity.baseqty");
        StringBuilder sb = new StringBuilder();
        for (String field : mustSetFieldList) {
            if (balColMap.get(field) == null) {
                sb.append(field).append(',');
            }
        }
        if (sb.length() > 0) {
            // Strips the trailing comma, e.g. "entryentity.baseqty," becomes "entryentity.baseqty"
            // in the message.
            sb.deleteCharAt(sb.length() - 1);
            result.setSuccess(false);
            logger.info("doAuditReleaseReserve===" + ResManager.loadKDString(
                    "预留释放操作失败：预留映射配置。", "ReserveService_4", "mpscmm-mscommon-reserve"));
            result.setMessage(String.format(ResManager
                            .loadKDString("预留释放映射配置必须包含以下字段：%1$s", "ReserveService_7",
                                    "mpscmm-mscommon-reserve"),
                    sb));
         return false;
        }
        return true;
    }

    /**
     * The failure prefix and the hint below are joined around the exception text in
     * reserveReleaseByBill.
     */
    private static String getMsgReleaseServiceFailOp(){
        return ResManager.loadKDString("预留释放操作失败：", "MpsReserveService_0", "mpscmm-mscommon-reserve");
    }

    private static String getMsgGetCheckRuleConfig(){
        return ResManager.loadKDString("  请检查预留释放规则、预留映射配置（预留释放模型）。", "MpsReserveService_2", "mpscmm-mscommon-reserve");
    }
}
