/*
 * Decides which source bills a reservation service may act on. A service group is found by its
 * number, and the enabled service configurations of that group for one bill type become rules.
 * Each rule's stored filter formula is then run against every loaded bill through FilterParser.
 * getReserveFilter is the shared step that reads the rules and keeps only those for the current
 * operation. canReserveBillIds, canReserveBillIdDynamic and getTransType run the formulas and
 * return matching ids, matching objects, or ids grouped by transfer type, while
 * ReserveServiceDynamic loads a single configuration through the ORM.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;

/**
 * 动态预留过滤
 * 
 *
 */
public class ReserveServiceCfgFilterHelper {

    // region 属性

    private static final Log logger = LogFactory.getLog(ReserveServiceCfgFilterHelper.class);

    // endregion 属性

    // region 函数

    /**
     * 是否预测替代预留
     * 
     * @param billNumber
     * @return
     */
    public static String isPredictReplaceInv(String billNumber) {
        // Reads the transfer type of the enabled "ReserveReplace" service configured for this
        // bill; null when the bill has none.
        DynamicObject dynamicObject = ReserveServiceDynamic(billNumber, "ReserveReplace");
        return dynamicObject == null ? null : dynamicObject.getString("transfertype");
    }

    /**
     * 通过单据唯一标识和服务策略编码，获取动态预留对应的预留服务
     * 
     * @param billNumber
     * @param serviceName
     * @return
     */
    public static DynamicObject ReserveServiceDynamic(String billNumber, String serviceName) {

        // The service group is resolved by its number first; its primary key then scopes the
        // configuration query below.
        QFilter qFilter = new QFilter("number", "=", serviceName);
        DynamicObject serviceGroup =
            BusinessDataServiceHelper.loadSingle("msmod_reservesergroup", "id", qFilter.toArray());
        Object id = serviceGroup.getPkValue();

        qFilter = new QFilter("group", "=", id);

        // A configuration counts only when its group, its bill object and its enabled flag all
        // match.
        QFilter cfgFilter = qFilter.and(new QFilter("billobject", "=", billNumber)).and(new QFilter("enable", "=", "1"));

        // Only these four fields are requested, so they are the only values callers can read from
        // the returned object.
        return BusinessDataServiceHelper.loadSingle("msmod_reserve_service_cfg",
            "filter_value_tag,id,transfertype,billoperation", cfgFilter.toArray());

    }

    /**
     * 在来源单据集合中，获取符合预留过滤条件的来源单据
     * 
     * @param serviceNumber 策略编码
     * @param idArr 获取的来源单据集合
     * @param reserveBillName 需预留的来源单据编码
     * @param opNumber 当前操作单据的操作编码
     */
    public static List<Object> canReserveBillIds(String serviceNumber, Long[] idArr, String reserveBillName,
        String opNumber) {

        DynamicObject[] reserveBill = BusinessDataServiceHelper.load(idArr,
            MetadataServiceHelper.getDataEntityType(reserveBillName));
        // A set is used because canReserveBillIdDynamic adds a bill once for every rule it
        // satisfies, so a bill that matches two rules appears twice there but only once here.
        Set<Object> realIdSet = new HashSet<>(idArr.length);

        DynamicObject[] dynamicObjects = canReserveBillIdDynamic(serviceNumber, reserveBillName, reserveBill, opNumber);
        for (DynamicObject dynamicObject : dynamicObjects) {
            realIdSet.add(dynamicObject.getPkValue());
        }

        // The list follows the HashSet's iteration order, not the order of idArr.
        return new ArrayList<>(realIdSet);
    }

    public static DynamicObject[] canReserveBillIdDynamic(String serviceNumber, String billName,
        DynamicObject[] reserveBill, String opNumber) {
        List<DynamicObject> realObjSet = new ArrayList<>(8);

        List<DynamicObject> reserveFilterSet = getReserveFilter(serviceNumber, billName, opNumber);

        // With no rule for this bill type and operation, nothing is reservable, so no bill is
        // evaluated at all.
        if (reserveFilterSet.size() == 0) {
            return new DynamicObject[0];
        }
        // 遍历获取到的数据,如果有满足预留条件,则代表该来源单据可以预留
        for (DynamicObject bill : reserveBill) {
            for (DynamicObject obj : reserveFilterSet) {
                String filterStr = obj.getString("filter_value_tag");
                try {
                    // The same bill is added again for each further rule it matches. Any
                    // evaluation error is logged and then ends the whole call as a KDBizException
                    // that carries only the message.
                    if (FilterParser.execExcelFormula(filterStr, bill)) {
                        realObjSet.add(bill);
                    }
                } catch (Exception ex) {
                    logger.error(ex);
                    throw new KDBizException(ex.getMessage());
                }
            }
        }

        return realObjSet.toArray(new DynamicObject[realObjSet.size()]);
    }

    /**
     * 查询预留策略下的对该来源单据和操作的过滤规则
     * 
     * @param serviceNumber
     * @param billName
     * @param opNumber
     * @return
     */
    private static List<DynamicObject> getReserveFilter(String serviceNumber, String billName, String opNumber) {
        StringBuilder sql = new StringBuilder();
        // The first query finds the service group's id from its number, using plain SQL on the scm
        // route rather than the ORM.
        sql.append("select fid from t_msmod_reservesergroup where");
        sql.append(" fnumber = ?");

        // 查询策略组ID
        long id = 0;
        DataSet groupDataSet =
            DB.queryDataSet(ReserveServiceCfgFilterHelper.class.getName(), DBRoute.of("scm"), sql.toString(),
                new Object[] {serviceNumber});
        // If several groups share the number, the last row read wins. If none does, id stays 0 and
        // the rule query below runs with group id 0.
        while (groupDataSet.hasNext()) {
            Row row = groupDataSet.next();
            id = row.getLong("fid");
        }
        groupDataSet.close();

        // 查询该策略组下的所有规则
        String sqlCfg =
            "select fid,fbilloperation,f_filter_value_tag,ftransfertype,frecordid,fentryid from t_msmod_reserveservice"
                + " where fgroupid = ? and fbillobject = ? and fenable = '1'";
        // The query reads enabled rule rows of that group for this bill type; the columns include
        // the record id and entry id, which getTransType hands back to its callers.
        DataSet dataSetCfg = DB.queryDataSet(ReserveServiceCfgFilterHelper.class.getName(), DBRoute.of("scm"), sqlCfg,
            new Object[] {id, billName});
        DynamicObject obj = null;
        List<DynamicObject> filterSet = new ArrayList<>(8);
        Map<Long, DynamicObject> tmpMap = new HashMap<>(8);
        while (dataSetCfg.hasNext()) {
            Row row = dataSetCfg.next();
            String opName = row.getString("fbilloperation");
            String filterStr = row.getString("f_filter_value_tag");
            Long fid = row.getLong("fid");
            // A null operation key also lets every rule through the operation match below.
            if (opNumber == null || StringUtils.isEmpty(filterStr)) {
                // 如容器单据传入的操作编码为空,或者过滤规则为空,则代表当前所有来源单据或者来源单据所有分录都可以预留
                filterStr = "{\"filterRow\":[],\"forList\":false}";
            }
            obj = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_service_cfg");
            obj.set("billoperation", opName);
            obj.set("filter_value_tag", filterStr);
            obj.set("id", row.getLong("fid"));
            obj.set("transfertype", row.getString("ftransfertype"));
            obj.set("recordid", row.getString("frecordid"));
            obj.set("entryid", row.getString("fentryid"));
            // Rows that share an fid overwrite one another, so each rule keeps only the last row
            // read, including that row's recordid and entryid.
            tmpMap.put(fid, obj);
        }
        dataSetCfg.close();

        for (Map.Entry<Long, DynamicObject> operMap : tmpMap.entrySet()) {
            String opName = operMap.getValue().getString("billoperation");
            // billoperation holds comma-separated operation keys, and empty pieces are dropped.
            // For example, ",save,audit," yields [save, audit], and opNumber must equal one of
            // these exactly to match.
            String[] opNameArr = opName.split(",");
            DynamicObject tmpObj = operMap.getValue();
            List<String> tmpList = new ArrayList<>(8);
            for (String str : opNameArr) {
                if (StringUtils.isNotEmpty(str)) {
                    tmpList.add(str);
                }
            }
            if (opNumber == null || tmpList.contains(opNumber)) {
                filterSet.add(tmpObj);
            }
        }

        // The rules come back in HashMap order, so callers must not rely on any rule being
        // evaluated first.
        return filterSet;
    }

    /**
     * 根据单据的抽象预留服务的过滤方案、来源单据Id和操作编码，找出根据预设的过滤方案满足条件的预留类型及对应的单据Id集合
     * 
     * @param serviceNumber 单据的抽象预留服务表单唯一标识
     * @param billName 来源单据的标识
     * @param opNumber 单据操作标识
     * @param idSet 来源单据Id集合
     * @return Map<String, Object[]> 预留类型 - （满足条件的来源单据id，预留关系主键，分录主键）
     */
    public static Map<String, Object[]> getTransType(String serviceNumber, String billName, String opNumber,
        Set<Object> idSet) {
        // 返回的结果
        Map<String, Object[]> result = new HashMap<>(8);
        // 查询该单据和操作的过滤规则
        List<DynamicObject> reserveFilterSet = getReserveFilter(serviceNumber, billName, opNumber);
        // An empty map means that no rule applies; no bills are loaded in that case.
        if (reserveFilterSet.size() == 0) {
            return result;
        }
        // 为过滤出满足的条件，将来源单据Id加载出来
        DynamicObject[] reserveBill =
            BusinessDataServiceHelper.load(idSet.toArray(), MetadataServiceHelper.getDataEntityType(billName));
        // 遍历获取到的数据,如果有满足预留条件,则代表该来源单据可以预留
        for (DynamicObject bill : reserveBill) {
            for (DynamicObject obj : reserveFilterSet) {
                String transType = obj.getString("transfertype");
                String filterStr = obj.getString("filter_value_tag");
                try {
                    if (FilterParser.execExcelFormula(filterStr, bill)) {
                        // 过滤出的预留类型对应的预留类型下已预留的来源单据Id集合
                        Object[] objArray = result.get(transType);
                        if (objArray == null) {
                            // 不存在时初始化一个集合并添加到结果中
                            objArray = new Object[3];
                            objArray[0] = new HashSet<Object>(8);
                            objArray[1] = obj.getString("recordid"); // 预留关系id
                            objArray[2] = obj.getString("entryid"); // 分录主键
                            result.put(transType, objArray);
                        }
                        Set<Object> realIdSet = (Set<Object>)objArray[0];
                        realIdSet.add(bill.getPkValue());
                    }
                } catch (Exception ex) {
                    // Unlike canReserveBillIdDynamic, this path rethrows the error without logging
                    // it.
                    throw new KDBizException(ex.getMessage());
                }
            }
        }

        return result;
    }

    // endregion 函数

}
