/*
 * Moves reserve records from one inventory balance to another when a bill changes stock, and
 * undoes those moves. For predicted reserves, replacePredictRecord reads the bill's balance
 * snapshot and finds the predicted records that hang on the bill's own or upstream entries. It
 * splits each record between the old row and a new row on the real balance, and a
 * msmod_reservetrans row links each old and new record. For committed replace operations,
 * dealReserveReplace pairs incoming and outgoing operations per balance and entry, builds the new
 * records and moves lock quantities with batched SQL. unReplace, reserveReplaceRollBack and their
 * helpers read the transfer rows back to restore the old records and reverse the lock changes.
 */
package kd.mpscmm.msbd.reserve.business.replace;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.mpscmm.msbd.reserve.business.ReserveServiceCfgFilterHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.datasource.DefaultDataReader;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;
import kd.mpscmm.msbd.reserve.common.constant.ReplaceOpStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Transfers reserve records between predicted and real balances and rolls such transfers back.
 */
public class ReserveReplaceHelper {

    private static final Log log = LogFactory.getLog(ReserveReplaceHelper.class);

    /**
     * Bill-side fields that are copied unchanged from an old reserve record to its successor. The
     * balance fields, quantities, creator and dates are set separately by createNewReserveRecord
     * and buildNewReserveRecord.
     */
    private static String [] reserveFields = new String [] {"bill_obj","bill_no","bill_id","billentry_id","bill_source","entry_name"
            ,"billentry_seq","reserve_scheme","reservemethod","reserveobjtype","reserveobj"};
    /**
     * Wrapped in a mutable list because createNewReserveRecord and dealReserveReplace append
     * the r_ fields of the reserve record entity to it; a bare Arrays.asList list is fixed size
     * and would throw on addAll. The list is static, so the extension made by the first caller is
     * seen by every later call in the same process; it is made once under the list's lock, and
     * the copy-on-write list lets loops over it run while another request extends it.
     */
    private static List<String> reserveFieldList = new CopyOnWriteArrayList<>(Arrays.asList(reserveFields));

    /**
     * Reserve quantity properties of the standard inventory field model.
     */
    public static final String [] RESERVE_QTY_PROS = new String [] {"reserve_base_qty", "reserve_qty", "reserve_qty2nd"};
    public static final String INTRANSIT_INSTOCK  = "1";
    public static final String INSTOCK_INSTOCK = "2";
    public static final String INSTOCK_INSTOCK_NO = "3";
    public static final String BY_RESERVERECORD = "4";

    /**
     * Moves predicted reserve records of the source entries onto the balances updated by this bill.
     *
     * @param args balance update arguments
     * @param realBillIdSet ids of the bills to handle
     * @return whether any record was transferred
     */
    public static boolean replacePredictRecord(BalanceUpdateArgs args,Set<Object>  realBillIdSet){

        // The try-with-resources closes the trace span on every exit from this block, including
        // the early false returns below.
        try (TraceSpan ruleSpan = Tracer.create("ReserveReplaceHelper", "replacePredictRecord")) {
            String entityNumber = args.getCtx().getEntityNumber();
            UpdateRule rule = args.getRule();
            String entryName = rule.getEntryName();
            BalanceTB balanceTB = rule.getBalanceTB();
            // only incoming updates are handled
            if(rule.getUpdateType() < 0){
                return false;
            }
            log.info("ReserveReplaceHelper ==replacePredictRecord==billIds: " + realBillIdSet);
            // Each snapshot row carries one bill entry's summed snapshot quantities together with
            // the id, material and units of the balance row that entry updated. Rows whose balance
            // row had no positive snapshot quantity are already dropped by the inner join in
            // getSnapData.
            DataSet snapData = getSnapData(args,realBillIdSet);

            // bill entry id -> updated balance record
            Map<Long, ReserveReplaceBalRecordModel> entry4BalIdMap = getEntryBalRecordMap(snapData,balanceTB.getName());
            // No snapshot row means the bill put nothing onto a balance, so nothing can be
            // transferred and false is returned before any reserve record is read.
            if(entry4BalIdMap.isEmpty()){
                return false;
            }
            // Each current entry id maps to itself plus its upstream entry ids. For example, entry
            // 101 converted from entry 55 gives {101, 55}, and a predicted record made against
            // entry 55 is found through that set.
            Map<Object, Set<Object>> srcEntryMap = getBotpSrcEntryMap(entityNumber,entryName,entry4BalIdMap);
            log.info("\u5355\u636e\u5173\u8054\u5173\u7cfb\u4fe1\u606f\uff1a" + srcEntryMap);
            // The union of all entry sets becomes the bal_entryid filter, so a predicted record is
            // picked up when it hangs on any current or upstream entry of the bill.
            Set<Object> reserveBalIds = new HashSet<>(1024);
            for(Set<Object> srcEntryIds:srcEntryMap.values()){
                reserveBalIds.addAll(srcEntryIds);
            }
            QFilter idF= new QFilter("bal_entryid","in",reserveBalIds);
            // Only predicted records (ispredict "1") that still hold a positive base quantity are
            // candidates; records already drained to zero by earlier transfers are left alone.
            idF=  idF.and(new QFilter("base_qty",">",BigDecimal.ZERO));
            idF=  idF.and(new QFilter("ispredict","=","1"));

          // For an ordinary balance the scheme filter keeps records whose scheme does not
          // aggregate or that have no scheme (id 0). For the msmod_reserveaggre balance the filter
          // is replaced, so only records under an aggregating scheme are taken.
          QFilter schemeF = new QFilter("reserve_scheme.aggregate","=","0");
            schemeF = schemeF.or(new QFilter("reserve_scheme","=",Long.valueOf(0)));
            if ("msmod_reserveaggre".equals(balanceTB.getName())){
                schemeF =new QFilter("reserve_scheme.aggregate","=","1");
            }
            // Fixed columns needed to copy and split a record. The r_ and s_ fields of the reserve
            // record entity are appended below so that the copies made later find those values
            // loaded.
            StringBuilder reserveCols = new StringBuilder("bill_obj,bill_no,bill_id,billentry_id,bill_source,entry_name" +
                    ",billentry_seq,bal_obj,bal_id,bal_entryid,base_qty,qty,qty2nd,reserve_scheme,bal_source,reservemethod,reserveobjtype,reserveobj");
            Map<String, IDataEntityProperty> allFieldMap = MetadataServiceHelper.getDataEntityType("msmod_reserve_record").getAllFields();
            Set<String> billModelFieldSet = new HashSet<>(16);
            Set<String> balModelFieldSet = new HashSet<>(16);
            // Fields are sorted by prefix: r_ names go into billModelFieldSet and are copied from
            // the old record, s_ names go into balModelFieldSet and are filled from the target
            // balance row. Fields with neither prefix are loaded only if they are among the fixed
            // columns.
            for(String key : allFieldMap.keySet()){
                if(key.startsWith("r_")){
                    billModelFieldSet.add(key);
                }else if(key.startsWith("s_")){
                    balModelFieldSet.add(key);
                }
            }
            for(String requesFiledInfo : billModelFieldSet){
                reserveCols.append(',').append(requesFiledInfo);
            }
            for(String suppleFiledInfo : balModelFieldSet){
                reserveCols.append(',').append(suppleFiledInfo);
            }

            log.info("\u8fc7\u6ee4\u9884\u7559\u8bb0\u5f55\u7684\u6761\u4ef6\u4e3a\uff1a" + idF);
            // Ordered by create_date, so when several records compete for one balance row the
            // oldest is served first; getEntryReserveMap keeps this order inside each entry's
            // list.
            DynamicObject[] reserveRecords = BusinessDataServiceHelper.load("msmod_reserve_record",reserveCols.toString()
                    ,new QFilter[]{idF,schemeF},"create_date");
            if(reserveRecords.length == 0){
                return false;
            }
            // The loaded record objects are passed on by reference: the split lowers base_qty, qty
            // and qty2nd on these very objects, and savePredictReplaceResult then saves them.
            savePredictReplaceResult(entityNumber,balanceTB,entry4BalIdMap,srcEntryMap,billModelFieldSet,balModelFieldSet,reserveRecords);
        }

        // true is returned once candidate records were found and handed on, even when every one of
        // them was skipped during the split for lack of quantity or unit data.
        return true;
    }

    /**
     * Persists one predicted-replace pass. The split has to run before any save, because it both
     * builds the new and transfer rows and lowers the quantities on the loaded old records.
     */
    private static void savePredictReplaceResult(String entityNumber,BalanceTB balanceTB,Map<Long, ReserveReplaceBalRecordModel> entry4BalIdMap,Map<Object, Set<Object>> srcEntryMap,
                                                 Set<String> billModelFieldSet,Set<String> balModelFieldSet,DynamicObject[] reserveRecord){
        if(reserveRecord.length == 0){
            return;
        }
        Map<String, List<DynamicObject>> recordsMap = getHandleRecords(entityNumber,entry4BalIdMap,reserveRecord,srcEntryMap,balanceTB,balModelFieldSet,billModelFieldSet);

        // Each transfer row holds bfrecordid and afrecordid; afrecordid is a pre-generated id that
        // the matching new record receives, so the pair can be found again by unReplace.
        List<DynamicObject> reserveTransList = recordsMap.get("msmod_reservetrans");

        SaveServiceHelper.save(reserveTransList.toArray(new DynamicObject[reserveTransList.size()]));

		// the old records keep the quantity that was not transferred
        SaveServiceHelper.save(reserveRecord);

        // New records go through ReserveRecordHandler.saveReserveRecordNoTrans rather than a plain
        // save. Their ids were fixed during the split, so they match afrecordid on the transfer
        // rows saved above.
        List<DynamicObject> newReserveRecords = recordsMap.get("msmod_reserve_record");
        ReserveRecordHandler.saveReserveRecordNoTrans(newReserveRecords);
        log.info("\u9884\u7559\u8bb0\u5f55\u8f6c\u79fb\u6210\u529f-----");
    }

    /**
     * Single place where collected parameter rows are sent to the database as one batch on the
     * given route.
     */
    private static void executeMethod(String sql, List<Object[]> pramsList, DBRoute scmRoute) {
        DB.executeBatch(scmRoute,sql,pramsList);
    }

    /**
     * Groups records under every current entry whose source set contains the record's bal_entryid.
     * Example: entries 101 → {101, 55} and 102 → {102, 55}; a record with bal_entryid 55 lands in
     * both lists. Records that match no entry are left out, and each list keeps the input order.
     */
    private static Map<Long, List<DynamicObject>> getEntryReserveMap(Map<Object, Set<Object>> srcEntryMap,
                                                                     DynamicObject[] reserveRecords){
        Map<Long, List<DynamicObject>> entryIdReserveMap = new HashMap<>(reserveRecords.length);
        for(DynamicObject reserveRecord : reserveRecords){
            long balId = reserveRecord.getLong("bal_entryid");
            for(Map.Entry<Object, Set<Object>> entrySet : srcEntryMap.entrySet()){
                Set<Object> entryIds = entrySet.getValue();
                // The cast relies on the keys being the Long entry ids put in by
                // getBotpSrcEntryMap.
                Long key = (Long)entrySet.getKey();
                if(entryIds.contains(balId)){
                    List<DynamicObject> reserveRecordList = entryIdReserveMap.get(key);
                    if(reserveRecordList == null){
                        reserveRecordList = new ArrayList<>(16);
                    }
                    reserveRecordList.add(reserveRecord);
                    entryIdReserveMap.put(key, reserveRecordList);
                }
            }
        }
        return entryIdReserveMap;
    }

    /**
     * Sums the snapshot quantities per key column, bill and entry and joins them with the updated balance rows.
     */
    private static DataSet getSnapData(BalanceUpdateArgs args,Set<Object>  realBillIdSet){

        String snapCols = "fkeycol,fbillid,fentryid,fbaseqty_sp,fqty_sp,fqty2nd_sp";
        // The positive-quantity condition is first used alone for the balance rows. The same
        // builder is then extended with the bill id list for the snapshot query, so the two reads
        // must happen in this order.
        StringBuilder balSpQfb= new StringBuilder("fbaseqty_sp > 0 or fqty_sp > 0 or fqty2nd_sp > 0 ");
        DataSet balData = args.getUpdatedBalData("fid,fkeycol,fmaterialid,fbaseunitid,funitid",null, balSpQfb.toString());
        int i = 0;
        balSpQfb.append(" and fbillid in ( ");
        // Bill ids are written into the condition text as they stand, comma separated; {7, 9}
        // gives "... and fbillid in ( 7,9 )".
        for(Object billId : realBillIdSet){
            if(i > 0){
                balSpQfb.append(',');
            }
            balSpQfb.append(billId);
            i++;
        }
        balSpQfb.append(" )");
        // Several snapshot rows for one key column, bill and entry collapse into one row with
        // summed quantities; base quantities 3 and 2 on the same triple give 5.
        DataSet snapData = args.getUpdatedSnapData(snapCols,balSpQfb.toString())
                .groupBy(new String[] {"fkeycol","fbillid","fentryid"})
                .sum("fbaseqty_sp").sum("fqty_sp").sum("fqty2nd_sp")
                .finish();
        // The inner join on fkeycol attaches the balance row id, material and units. Snapshot rows
        // whose key column has no updated balance row with positive quantity disappear here.
        return snapData.join(balData, JoinType.INNER).on("fkeycol", "fkeycol")
                .select(new String[] {"fbillid","fentryid","fbaseqty_sp", "fqty_sp", "fqty2nd_sp"},
                        new String[] {"fid", "fmaterialid", "fbaseunitid", "funitid"})
                .finish();
    }

    /**
     * Builds the new reserve records and the transfer records; the old records are reduced in place.
     */
    private static Map<String, List<DynamicObject>> getHandleRecords(String entityNumber,
                                                                     Map<Long, ReserveReplaceBalRecordModel> entry4BalIdMap, DynamicObject[] reserveRecords,
                                                                     Map<Object, Set<Object>> srcEntryMap, BalanceTB balanceTB, Set<String> balModelFieldSet, Set<String> billModelFieldSet){
        // Records grouped per current entry. When no record matches any entry, the returned map
        // holds neither the record list nor the transfer list.
        Map<Long, List<DynamicObject>> entryIdReserveMap = getEntryReserveMap(srcEntryMap,reserveRecords);
        Map<String, List<DynamicObject>> result = new HashMap<>(2);
        if(entryIdReserveMap.isEmpty()){
            return result;
        }
        String balName = balanceTB.getName();
        // Material and unit ids keyed by the balance entry id that each old record points at; used
        // for converting base quantity to qty.
        Map<Long, Map<String,Long>> entryUnitMap = getEntryUnitMap(reserveRecords);

        ConvRateContext convRate = new ConvRateContext();
        log.info("\u9884\u7559\u8bb0\u5f55\u7684Map\u4e3a\uff1a" + entryIdReserveMap);
        List<DynamicObject> newReserveRecords = new ArrayList<>(reserveRecords.length);
        List<DynamicObject> reserveTransRecords = new ArrayList<>(reserveRecords.length);
        result.put("msmod_reserve_record",newReserveRecords);
        result.put("msmod_reservetrans",reserveTransRecords);
        long userId =RequestContext.get().getCurrUserId();
        Date date = new Date();
        // The count includes a record once for every entry list it sits in, so one id is reserved
        // per possible new record. Ids are consumed through the index i only by records that are
        // actually split.
        int length=0;
        for(List<DynamicObject> values :entryIdReserveMap.values()){
            length+= values.size();
        }
        long[] ids = DB.genLongIds("t_msmod_reserverecord",length);
        int i = 0;
        log.info("reserveentryId: + " + entryIdReserveMap.keySet());
        log.info("balentryId: + " + entry4BalIdMap.keySet());
        // Entry id → id of the real balance row, used to find expiry periods, loaded balance rows
        // and aggregate rows.
        Map<Long, Long> entryIdInvIdMap = new HashMap<>(1024);
        for(Map.Entry<Long, ReserveReplaceBalRecordModel> entry : entry4BalIdMap.entrySet() ){
            entryIdInvIdMap.put(entry.getKey(),entry.getValue().getBalId());
        }
        // Expiry periods are keyed by the id column chosen in getInventoryExpireMap and looked up
        // below by balance row id.
        Map<Long, Integer> entryIdExpireDateMap = getInventoryExpireMap(balName,entryIdInvIdMap.values());

        Map<Long, DynamicObject>  invBalanceMap= getInvBillInfo(entryIdReserveMap,balName,entryIdInvIdMap);
        Map<Long, Long> aggInvMap = getAggInvMap(balName, entryIdInvIdMap.values(), null);
        for(Map.Entry<Long, List<DynamicObject>> entryIdReserve:entryIdReserveMap.entrySet()){

            List<DynamicObject> reserveRecordList = entryIdReserve.getValue();
            Long entryId = entryIdReserve.getKey();
            ReserveReplaceBalRecordModel balRecordModel = entry4BalIdMap.get(entryId);
            // An entry that has matched records but no snapshot row is skipped and its records
            // stay untouched.
            if(balRecordModel == null){
                continue;
            }
            for(DynamicObject reserveRecord : reserveRecordList){

                long newEntryID = balRecordModel.getBalId();
                // The unit lookup falls back first to key 0, then to the single entry when the map
                // holds exactly one. A record with no unit data at all is skipped without
                // consuming an id.
                Map<String,Long> unitMap = entryUnitMap.get(reserveRecord.getLong("bal_entryid"));
                if(unitMap == null){
                    unitMap = entryUnitMap.get(0l);
                }
                if(unitMap == null && entryUnitMap.size() == 1){
                    unitMap = entryUnitMap.get(entryUnitMap.keySet().toArray()[0]);
                }
                if(unitMap == null){
                    continue;
                }
                BigDecimal baseQty = reserveRecord.getBigDecimal("base_qty");
                BigDecimal qty = reserveRecord.getBigDecimal("qty");
                BigDecimal qty2nd = reserveRecord.getBigDecimal("qty2nd");
                Long reMaterialId = unitMap.get("materiel");
                Long reBaseUnitId = unitMap.get("baseunit");
                Long reUnitId = unitMap.get("unit");
                // Available quantities are read afresh for each record; the addLock* calls for
                // earlier records of the same entry are made on this same model before the next
                // read.
                BigDecimal balbaseQty = balRecordModel.getAvbBaseQty();
                BigDecimal balQty = balRecordModel.getAvbQty();
                BigDecimal balQty2nd = balRecordModel.getAvbQty2nd();
                Long materialId = balRecordModel.getMaterialId();
                Long baseUnitId = balRecordModel.getBaseUnitId();
                Long unitId = balRecordModel.getUnitId();
                // Nothing moves when the old record has no base quantity left or the balance
                // reports no available base quantity.
                if(baseQty.compareTo(BigDecimal.ZERO) == 0 || balbaseQty.compareTo(BigDecimal.ZERO) == 0){
                    continue;
                }
                DynamicObject  reserveTrans =  BusinessDataServiceHelper.newDynamicObject("msmod_reservetrans");
                reserveTrans.set("transbill",entityNumber);
                reserveTrans.set("bfrecordid",reserveRecord.getPkValue());
                // The transfer row points at ids[i], which the new record receives in both
                // branches below, linking the pair for unReplace.
                reserveTrans.set("afrecordid",ids[i]);
                reserveTrans.set("billid",balRecordModel.getBillId());
                reserveTrans.set("billentryid",entryId);
                reserveTrans.set("transtype","trans");
                reserveTrans.set("creater",userId);
                reserveTrans.set("createdate",date);
                reserveTrans.set("invid",newEntryID);
                reserveTrans.set("baltablename",balanceTB.getTb());
                reserveTransRecords.add(reserveTrans);

                log.info("reserveRecord+ basetQty:" + baseQty + " --- balbaseQty : " + balbaseQty);
                // suppleBill is the loaded balance row; it supplies the s_ fields and, on the
                // aggregate balance, the barobj value.
                DynamicObject suppleBill = invBalanceMap.get(newEntryID);
                DynamicObject newReserveRecord =  createNewReserveRecord(reserveRecord, userId, date, newEntryID,billModelFieldSet);
                // On an ordinary balance the new record points at the balance row by both bal_id
                // and bal_entryid. On the aggregate balance these two are not set here, and
                // bal_obj is taken from the row's barobj field.
                if(!"msmod_reserveaggre".equals(balName)){
                    newReserveRecord.set("bal_id",newEntryID);
                    newReserveRecord.set("bal_entryid",newEntryID);
                    newReserveRecord.set("bal_obj",balName);
                }else{
                    newReserveRecord.set("bal_obj",suppleBill.getString("barobj"));
                }
                // aggregateid is set only when getAggInvMap matched this balance row to an
                // aggregate row on all aggregate fields.
                if(aggInvMap.get(newEntryID) != null){
                    newReserveRecord.set("aggregateid", aggInvMap.get(newEntryID));
                }
                // copy the supply fields from the balance
                setRserveeRcordInfo(newReserveRecord,balName,suppleBill,balModelFieldSet);
                newReserveRecord.set("bal_source","1");
                // With a reservation period of N days the expiry is today plus N days with hour,
                // minute and second set to zero. Day D with N = 3 gives day D+3 at 00:00:00.
                // Without a period the expiry is cleared.
                if(entryIdExpireDateMap.get(newEntryID) != null  ){
                    int expireDay = entryIdExpireDateMap.get(newEntryID);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.add(Calendar.DAY_OF_MONTH, expireDay);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    newReserveRecord.set("expiredate",cal.getTime());
                }else{
                    newReserveRecord.set("expiredate",null);
                }
                BigDecimal subBaseQty = BigDecimal.ZERO;
                BigDecimal subQty = BigDecimal.ZERO;
                // In both branches the secondary quantity moved is the smaller of what the record
                // holds and what the balance offers.
                BigDecimal subQty2nd = qty2nd.min(balQty2nd);
                // Example for this branch: record base 10, balance available 6. The new record
                // gets base 6 and the old record keeps 4. subQty is 6 converted with the record's
                // own material and units, capped at the record's qty.
                if(baseQty.compareTo(balbaseQty) >= 0){
                    // the balance takes only part of the reserved quantity
                    subBaseQty = balbaseQty;
                    subQty = convRate.getSrcQty(subBaseQty,reMaterialId,reUnitId,reBaseUnitId).min(qty);
                    balRecordModel.addLockBaseQty(balbaseQty);
                    balRecordModel.addLockQty(balQty);
                    balRecordModel.addLockQty2nd(balQty2nd);
                    reserveRecord.set("base_qty",baseQty.subtract(subBaseQty));
                    reserveRecord.set("qty",qty.subtract(subQty));
                    reserveRecord.set("qty2nd",qty2nd.subtract(subQty2nd));
                    newReserveRecord.set("id", ids[i]);
                    newReserveRecord.set("base_qty", subBaseQty);
                    // The new record's qty is the balance's available qty, while the old record is
                    // reduced by subQty.
                    newReserveRecord.set("qty", balQty);
                    newReserveRecord.set("qty2nd", subQty2nd);
                    reserveTrans.set("replacebaseqty", subBaseQty);
                    // replaceqty stays unset when the converted quantity is zero; replacebaseqty
                    // and replaceqty2nd are always written.
                    if(subQty.compareTo(BigDecimal.ZERO) > 0 ){
                        reserveTrans.set("replaceqty",balQty);
                    }
                    reserveTrans.set("replaceqty2nd", subQty2nd);

                    newReserveRecords.add(newReserveRecord);

                }else{
                    // the whole reserved quantity moves to the balance
                    subBaseQty = baseQty;
                    // Example for this branch: record base 4, balance available 6. All 4 moves and
                    // the old record drops to zero in all three quantities. Here qty is converted
                    // with the balance's material and units and capped at the record's qty.
                    subQty = convRate.getSrcQty(baseQty,materialId,unitId,baseUnitId).min(qty);
                    balRecordModel.addLockBaseQty(baseQty);
                    balRecordModel.addLockQty(qty);
                    balRecordModel.addLockQty2nd(qty2nd);
                    reserveRecord.set("base_qty",BigDecimal.ZERO);
                    reserveRecord.set("qty",BigDecimal.ZERO);
                    reserveRecord.set("qty2nd",BigDecimal.ZERO);
                    newReserveRecord.set("id",ids[i]);
                    newReserveRecord.set("base_qty",baseQty);
                    newReserveRecord.set("qty",subQty);
                    newReserveRecord.set("qty2nd",subQty2nd);


                    reserveTrans.set("replacebaseqty",baseQty);
                    reserveTrans.set("replaceqty",subQty);
                    reserveTrans.set("replaceqty2nd",subQty2nd);
                    newReserveRecords.add(newReserveRecord);
                }
                // i advances only after a record has been split, so skipped records leave trailing
                // ids unused rather than creating gaps between used ones.
                i++;
            }
        }
        return result;
    }

    /**
     * Loads the balance rows that belong to the given bill entries, keyed by balance id.
     */
    private static  Map<Long, DynamicObject>  getInvBillInfo( Map<Long, List<DynamicObject>> entryIdReserveMap
            ,String balName,Map<Long, Long> entry4BalIdMap){
        // Collects the balance row id of each entry that has matched records; an entry missing
        // from the map contributes null to the id list.
        List<Long> balIds = new ArrayList<>(entryIdReserveMap.size());
        for(Map.Entry<Long, List<DynamicObject>> entryIdReserve:entryIdReserveMap.entrySet()) {
            Long entryId = entryIdReserve.getKey();
            balIds.add(entry4BalIdMap.get(entryId));
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(balName);
        // Rows are loaded by primary key with the metadata of balName, so balName must be the form
        // id of the balance entity.
        DynamicObject [] invBalance = BusinessDataServiceHelper.load(balIds.toArray(),dataEntityType);
        Map<Long, DynamicObject> invBalanceMap = new HashMap<>(invBalance.length);
        for(int i=0;i<invBalance.length;i++){
            invBalanceMap.put(invBalance[i].getLong("id") ,invBalance[i]);
        }
        return invBalanceMap;
    }

    /**
     * @return balance id mapped to the id of its aggregate row
     */
    public static Map<Long, Long> getAggInvMap(String balName, Collection<Long> balIdSet, QFilter[] aggFilter){
        Map<Long, Long> aggInvMap = new HashMap<>(16);

        if (!ReserveAggregateHelper.isAggregateInit()){
            return aggInvMap;
        }
        // Column paths come from the mapping between msmod_reserveaggre and the standard inventory
        // field model. They are used for both queries, so balName has to expose the same column
        // paths.
        Map<String, String> aggBalMap = ColsMapHelper.findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field").getBalColMap();
        List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
        StringBuilder sb = new StringBuilder();
        for (String field :aggregateField){
            // Example: aggregate fields a and b mapped to columns x and y give "x as a,y as b,";
            // joining "id as aggid" onto it without a separator completes the select list.
            sb.append(aggBalMap.get(field)).append(" as ").append(field).append(',');
        }
        // A null aggFilter reads every aggregate row.
        DataSet aggSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(), "msmod_reserveaggre"
                , StringUtils.join(new String []{sb.toString(),"id as aggid"}), aggFilter, null);

        QFilter qFilter = new QFilter("id","in",balIdSet);
        DataSet invSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(),balName, StringUtils.join(new String []{sb.toString(),"id as invId"}),qFilter.toArray(),null);
        JoinDataSet joinDataSet = invSet.join(aggSet);

        // balance and aggregate rows match on all aggregate dimensions
        for (String field :aggregateField){
            // Every aggregate field becomes one join key, so a balance row maps only to an
            // aggregate row that agrees on all of them.
            joinDataSet.on(field,field);
        }
        invSet = joinDataSet.select(new String [] {"aggid","invId"}).finish();
        while (invSet.hasNext()){
            Row row = invSet.next();
            // If several aggregate rows match one balance row, the last one read wins in the map.
            aggInvMap.put(row.getLong("invId"),row.getLong("aggid"));
        }
        return aggInvMap;
    }

    // copies the supply model fields of the balance into the reserve record
    private static void setRserveeRcordInfo(DynamicObject newReserveRecord,String balName,DynamicObject suppleBill ,Set<String> balModelFieldSet){
        // Looks up the balance's mapping to the standard field model; without a mapping nothing is
        // copied.
        ColsMap supColsMap = ColsMapHelper.findBillColMaps(balName, "msmod_std_inv_field");
        if(supColsMap != null){

            Map<String,String> balColMap = supColsMap.getBalColMap();

            for(String suppleModleInfo : balModelFieldSet){
                String fild = suppleModleInfo;
                // The s_ prefix is stripped to find the balance column: s_x looks up x, and the
                // value of the mapped column on the balance row is stored under s_x.
                if(suppleModleInfo.startsWith("s_")){
                    fild = suppleModleInfo.substring(2);
                }
                String billkey= balColMap.get(fild);
                // Fields with no or an empty mapping are left as the new record was created.
                if(billkey != null && billkey.length() > 0){
                    Object value = suppleBill.get(billkey);
                    newReserveRecord.set(suppleModleInfo, value);
                }
            }
        }
    }

    /**
     * Reads the reservation period (in days) of the material of each balance row.
     */
    private static Map<Long, Integer> getInventoryExpireMap(String balName, Collection<Long> invIdList){
        Map<Long, Integer> entryIdExpireDateMap = new HashMap<>(8);
        // Returns an empty map unless the scm parameter RESERVE002 is on; callers then clear
        // expiredate on every new record.
        if(!ReserveCommonHelper.getScmParam("RESERVE002")){
            return entryIdExpireDateMap;
        }
        ColsMap colsMap = ColsMapHelper.findBillColMaps(balName, "msmod_std_inv_field");
        StringBuilder sb = new StringBuilder();
        // The key column is the balance row id, or the id of the billentry path when the mapping
        // defines one. The same expression filters the query and is returned as entryID.
        String selectEntryId = " id ";
        if(colsMap.getByBalCol("billentry") != null){
            selectEntryId =kd.bos.dataentity.utils.StringUtils.join(new String []{colsMap.getByBalCol("billentry"),".id "});
        }
        sb.append(selectEntryId).append(" as entryID,");
        sb.append(colsMap.getByBalCol("materiel")).append(" as ").append("materialId,");;
        sb.append(colsMap.getByBalCol("org")).append(" as ").append("orgId");
        if(sb.length() < 1){
            return entryIdExpireDateMap;
        }
        QFilter qFilter = new QFilter(selectEntryId,"in",invIdList);
        DataSet materialDataSet =QueryServiceHelper.queryDataSet("ReserveReplaceHelper:getInventoryExpireMap",
                balName,sb.toString(),new QFilter [] {qFilter} ,null);
        String entityID = "bd_materialinventoryinfo";
        while (materialDataSet.hasNext()) {
            Row row = materialDataSet.next();
            // One base data query per balance row: the material's inventory info visible to the
            // row's organisation, with a set and non-zero reservationperiod. Rows without such
            // info get no map entry, which leaves expiredate null.
            QFilter orgQFilter = BaseDataServiceHelper.getBaseDataFilter(entityID, row.getLong("orgId"));
            QFilter materialQFilter = new QFilter("masterid", "=", row.getLong("materialId"));
            materialQFilter.and("reservationperiod", "!=", null);
            materialQFilter.and("reservationperiod", "!=", 0);
            String selectProperties = "reservationperiod";
            DynamicObject inventoryInfo = BusinessDataServiceHelper.loadSingle(entityID, selectProperties, new QFilter[]{orgQFilter, materialQFilter});
            if (inventoryInfo != null) {
                entryIdExpireDateMap.put(row.getLong("entryID"), inventoryInfo.getInt("reservationperiod"));
            }
        }
        return entryIdExpireDateMap;
    }

    /**
     * Maps the balance entry id of each reserve record to its material, base unit and unit.
     */
    private static Map<Long,Map<String,Long>> getEntryUnitMap(DynamicObject[]  reserveRecords){
        Map<Long,Map<String,Long>> entryUnitMap = new HashMap<> (reserveRecords.length);
        // Balance ids are grouped by balance form so that each form is queried only once.
        Map<String, Set<Long>> formBalIdMap = new HashMap<>(8);
        for(DynamicObject reserveRecord : reserveRecords){
           String formId = reserveRecord.getString("bal_obj.id");
           Set<Long> balIds = formBalIdMap.get(formId);
           if(balIds == null){
               balIds = new HashSet<>(16);
               formBalIdMap.put(formId, balIds);
           }
           balIds.add(reserveRecord.getLong("bal_id"));
        }
        Map<String, ColsMap> colsMapMap = ColsMapHelper.findBillColMaps(formBalIdMap.keySet(),"msmod_std_inv_field");
        for (Map.Entry<String, Set<Long>> entry : formBalIdMap.entrySet() ){
            String formId = entry.getKey();
            Set<Long> balIds= entry.getValue();
            ColsMap colsMap = colsMapMap.get(formId);
            // A form with no balance ids, an empty form id or no mapping ends the whole method,
            // returning only the units gathered for forms handled so far.
            if(balIds.isEmpty() || StringUtils.isEmpty(formId) || colsMap == null){
                return entryUnitMap;
            }
            Map<String,String> colMap = colsMap.getBalColMap();
            StringBuilder sb = new StringBuilder();
            sb.append(colMap.get("materiel")).append(" as ").append("materiel");
            sb.append(" , ").append(colMap.get("baseunit")).append(" as ").append("baseunit");
            sb.append(" , ").append(colMap.get("unit")).append(" as ").append("unit");
            String materiel = colMap.get("materiel");
            if(materiel != null){
                // A single-segment materiel path puts the material on the header, so the balance
                // row id is the entry id. A dotted path puts it on an entry, which needs the
                // billentry mapping; without it a KDBizException naming the form is thrown.
                String [] materielArray =  materiel.split("\\.");
                if(materielArray.length == 1){
                    sb.append(" , ").append("id").append(" as ").append("entryid");
                 } else{
                    if (colMap.get("billentry") == null){
                        throw   new KDBizException(String.format(ResManager.loadKDString("%s\u7684\u9884\u7559\u4f9b\u5e94\u6a21\u578b\u914d\u7f6e\u4e2d\u6ca1\u6709\u914d\u7f6e\u5355\u636e\u4f53\u6807\u8bc6\uff0c\u8bf7\u68c0\u67e5\u9884\u7559\u4f9b\u5e94\u6a21\u578b\u914d\u7f6e\u3002",
                                "ReserveTransHelper_0", "scmc-im-business", new Object[0]), formId));
                     }
                    sb.append(" , ").append(colMap.get("billentry")).append(".id").append(" as ").append("entryid");
                }
            }
            DataSet bal = QueryServiceHelper.queryDataSet(ReserveReplaceHelper.class.getName()+":getEntryUnitMap",
                    formId,sb.toString(),new QFilter("id","in",balIds).toArray(),null);
            // Rows with the same entry id overwrite each other. Each map holds the materiel,
            // baseunit and unit ids passed to ConvRateContext.
            bal.forEach(v -> {
                Long balEntryId = v.getLong("entryid");
                Map<String, Long> unitMap = new HashMap<>(16);
                unitMap.put("materiel",v.getLong("materiel"));
                unitMap.put("baseunit",v.getLong("baseunit"));
                unitMap.put("unit",v.getLong("unit"));
                entryUnitMap.put(balEntryId, unitMap);
            });

        }
        return entryUnitMap;

    }

    /**
     * The new object has the same entity type as the old record.
     */
    private static DynamicObject createNewReserveRecord(DynamicObject reserveRecord, long userId, Date date, Long balId,Set<String> billModelFieldSet){
        DynamicObject newReserveRecord =  BusinessDataServiceHelper.newDynamicObject(reserveRecord.getDataEntityType().getName());
        // Extends the static field list with the r_ fields; once it holds 15 or more names every
        // later copy, here and in buildNewReserveRecord, includes them.
        synchronized (reserveFieldList) {
            if(reserveFieldList.size() < 15 ){
                reserveFieldList.addAll(billModelFieldSet);
            }
        }
        for(String reserveKey : reserveFieldList){
            // reserve_scheme is a reference field, so the id of the loaded scheme is written
            // instead of the object. Any failure is logged and the scheme stays empty on the new
            // record.
            if("reserve_scheme".equals(reserveKey)){
                if(reserveRecord.get(reserveKey) != null){
                    try {
                        DynamicObject scheme = reserveRecord.getDynamicObject(reserveKey);
                        newReserveRecord.set(reserveKey,scheme.getLong("id"));
                    }catch (Exception e){
                        log.info("trans createNewReserveRecord",e);
                    }
                }
                continue;
            }
            newReserveRecord.set(reserveKey,reserveRecord.get(reserveKey));
        }
        newReserveRecord.set("creater",userId);
        newReserveRecord.set("create_date",date);
        // Both record builders in this class set reserveprctype to "2" on the records they create.
        newReserveRecord.set("reserveprctype","2");
        return newReserveRecord;

    }

    /**
     * Maps each bill entry id of the snapshot to its balance record.
     */
    private static Map<Long, ReserveReplaceBalRecordModel> getEntryBalRecordMap(DataSet snapData,String balFormId) {
         // Rows are keyed by fentryid; an entry that updated several balance rows keeps only the
         // last row read.
         Map<Long, ReserveReplaceBalRecordModel> entryBalIdMap = new HashMap<>(1024);
          while (snapData.hasNext()){
            Row row = snapData.next();
            ReserveReplaceBalRecordModel balRecordModel = new ReserveReplaceBalRecordModel();
            balRecordModel.setBalFormId(balFormId);
            balRecordModel.setBalId(row.getLong("fid"));
            balRecordModel.setBillId(row.getLong("fbillid"));
            balRecordModel.setBaseQty( row.getBigDecimal("fbaseqty_sp"));
            balRecordModel.setQty( row.getBigDecimal("fqty_sp"));
            balRecordModel.setQty2nd(row.getBigDecimal("fqty2nd_sp"));
            balRecordModel.setMaterialId(row.getLong("fmaterialid"));
            balRecordModel.setBaseUnitId(row.getLong("fbaseunitid"));
            balRecordModel.setUnitId(row.getLong("funitid"));
            entryBalIdMap.put(row.getLong("fentryid"),balRecordModel);
          }

        return entryBalIdMap;
    }

    /**
     * Maps each bill entry id to itself and the upstream entry ids found through the conversion links.
     */
    private static Map<Object, Set<Object>> getBotpSrcEntryMap(String formId, String btpFieldKey, Map<Long, ReserveReplaceBalRecordModel> entry4BalIdMap){
        Map<Object, Set<Object>> srcEntryIdMap = new HashMap<>(16);
        Set<Long> entryIds = entry4BalIdMap.keySet();
        if(entryIds.isEmpty()){
            return srcEntryIdMap;
        }
        Set<Long> billIdSet = new HashSet<>(entry4BalIdMap.size());
        for(Map.Entry<Long, ReserveReplaceBalRecordModel> entry : entry4BalIdMap.entrySet() ){
            Long billId = entry.getValue().getBillId();
            billIdSet.add(billId);
        }
        // Upstream path lookup for these entries within their bills; an entry with no result still
        // maps to itself.
        Map<Object, List<Object>> botpUpPath4EntryId =  ReserveHelper.getBotpUpPath4EntryId(formId, btpFieldKey, entryIds.toArray(new Long[entryIds.size()]), billIdSet.toArray(new Long[billIdSet.size()]));
        for(Long entryId : entryIds){
            Set<Object> srcEntryIds = new HashSet<>(16);
            List<Object> srcIds = botpUpPath4EntryId.get(entryId);
            if(srcIds != null){
                srcEntryIds.addAll(srcIds);
            }
            srcEntryIds.add(entryId);
            srcEntryIdMap.put(entryId, srcEntryIds);
        }
        return srcEntryIdMap;
    }



    /**
     * Restores the transferred quantities to the old reserve records and releases the lock quantities, per balance table.
     *
     * @param bfObjMap old reserve record id -> transfer record
     * @param reserveIdsMap new reserve record id -> old reserve record id
     * @param dbRoute database route
     * @param isRollBack whether the aggregate lock quantities are restored at once
     */
    private static List<Object []> handleBalAndReserveRecord(Map<Long, DynamicObject> bfObjMap,
                                                             Map<Long, Long> reserveIdsMap, DBRoute dbRoute, boolean isRollBack){
        List<Object []> result = null;
        // New records are read by the afrecordid keys of reserveIdsMap.
        QFilter reserveIdF = new QFilter("id","in",reserveIdsMap.keySet());
        String selectCols ="id,reserveprctype,bal_id,bal_entryid,base_qty,qty,qty2nd,aggregateid";
        DynamicObjectCollection reserveReplaceRecords = QueryServiceHelper.query(ReserveReplaceHelper.class.getName(),
                "msmod_reserve_record", selectCols
                , new QFilter[]{reserveIdF}, null);
        // balance table name -> new reserve records
        Map<String, List<DynamicObject>> balAFRecordMap = new HashMap<>(reserveReplaceRecords.size());
        for(DynamicObject record : reserveReplaceRecords){
            // A new record whose id has no old record in reserveIdsMap is logged and skipped.
            Long bfReserveId = reserveIdsMap.get(record.getLong("id"));
            if(bfReserveId == null){
                log.info("\u9884\u7559\u8bb0\u5f55\uff1a" + record.getLong("id") + "\u8f6c\u79fb\u524d\u9884\u7559\u8bb0\u5f55\u5df2\u4e0d\u5b58\u5728\u3002");
                continue;
            }
            // Records are grouped by the balance table written on their transfer row. Records
            // whose transfer row has no table name are dropped from the restore.
            String balTableName =  bfObjMap.get(bfReserveId).getString("baltablename");
            if(balTableName != null){
                List<DynamicObject> recordList = balAFRecordMap.get(balTableName);
                if(recordList == null){
                    recordList = new ArrayList<>();
                }
                recordList.add(record);
                balAFRecordMap.put(balTableName,recordList);
            }
        }

        // old records that are not predicted ones
        QFilter idF =new  QFilter("id","in",reserveIdsMap.values());
        // Only old records that are not predicted get their old balance locked again in
        // rollOldBalanceLockQty; predicted old records only regain their quantity.
        idF=  idF.and(new QFilter("ispredict","=","0"));
        DynamicObject[] oldReserveRecord = BusinessDataServiceHelper.load("msmod_reserve_record",selectCols,new QFilter [] {idF});
        // Used as a membership set of non-predicted old record ids.
        Map<Long, Long> invOldRecordMap = new HashMap<>(oldReserveRecord.length);
        for(DynamicObject record : oldReserveRecord){
            invOldRecordMap.put(record.getLong("id"),record.getLong("id"));
        }
        for(Map.Entry<String, List<DynamicObject>> entry : balAFRecordMap.entrySet()) {
            // oldBalParamsMap, bfReplaceIds and bfTransIds are made anew for each table, so a
            // table's call runs only its own rows.
            Map<Long, Object []> oldBalParamsMap =  new HashMap<> (reserveIdsMap.size());
            Set<Long> bfReplaceIds = new HashSet<>(16);
            Set<Long> bfTransIds =  new HashSet<>(16);
            Object[] balResult = dealOneBalForUnAudit(bfObjMap, reserveIdsMap,dbRoute,isRollBack,invOldRecordMap,oldBalParamsMap,bfReplaceIds,bfTransIds,entry);
            // Only non-null deferred aggregate updates are collected; the result stays null when
            // there are none.
            if(balResult != null){
                if(result == null){
                    result = new ArrayList<>(8);
                }
                result.add(balResult);
            }
        }
        return result;
    }

    private static Object [] dealOneBalForUnAudit(Map<Long, DynamicObject> bfObjMap, Map<Long, Long> reserveIdsMap,DBRoute dbRoute,
                                                  boolean isRollBack,Map<Long,Long> invOldRecordMap
            ,Map<Long, Object []> oldBalParamsMap,Set<Long> bfReplaceIds,Set<Long> bfTransIds,Map.Entry<String, List<DynamicObject>> entry){
        // Per-table accumulators keyed by old record id, balance row id and aggregate row id
        // respectively.
        Map<Long, Object []> reserveParamsMap = new HashMap<>(reserveIdsMap.size());
        Map<Long, Object []> balParamsMap = new HashMap<>(reserveIdsMap.size());
        Map<Long, Object []> aggParamsMap = new HashMap<>(reserveIdsMap.size());
        String balTableName = entry.getKey();
        List<DynamicObject> recordList =entry.getValue();
        boolean isAggInit = ReserveAggregateHelper.isAggregateInit();
        for (DynamicObject afRecord : recordList){
            long reserveId = afRecord.getLong("id");
            BigDecimal baseQty = afRecord.getBigDecimal("base_qty");
            BigDecimal qty = afRecord.getBigDecimal("qty");
            BigDecimal qty2nd = afRecord.getBigDecimal("qty2nd");
            long bfReserveId = reserveIdsMap.get(reserveId);
            DynamicObject replaceObj = bfObjMap.get(bfReserveId);
            BigDecimal oldBaseQty = baseQty;
            // The restored qty and qty2nd are capped by what the transfer row records as replaced.
            BigDecimal oldQty = qty.min(replaceObj.getBigDecimal("replaceqty"));
            BigDecimal oldQty2nd = qty2nd.min(replaceObj.getBigDecimal("replaceqty2nd"));
            BigDecimal outTotalBaseQty = replaceObj.getBigDecimal("outtotalbaseqty");
            BigDecimal inTotalBaseQty = replaceObj.getBigDecimal("intotalbaseqty");

            // scale back by the out/in total ratio of the replacement
            if(inTotalBaseQty != null && outTotalBaseQty != null && inTotalBaseQty.compareTo(BigDecimal.ZERO) > 0 && outTotalBaseQty.compareTo(BigDecimal.ZERO) > 0){
                // Example: new record base 8 with outtotalbaseqty 10 and intotalbaseqty 20
                // restores 4 to the old record. The division rounds half up at the scale of the
                // dividend.
                oldBaseQty =oldBaseQty.multiply(outTotalBaseQty).divide(inTotalBaseQty,RoundingMode.HALF_UP);
                oldQty =oldQty.multiply(outTotalBaseQty).divide(inTotalBaseQty,RoundingMode.HALF_UP);
                oldQty2nd=oldQty2nd.multiply(outTotalBaseQty).divide(inTotalBaseQty,RoundingMode.HALF_UP);
            }
            buildLockQtyParamForUnAudit(reserveParamsMap,oldBaseQty,oldQty,oldQty2nd,bfReserveId);

            Long balId = afRecord.getLong("bal_entryid");
            Long aggId = afRecord.getLong("aggregateid");
            // bal_id 0 marks a record on the aggregate balance: only the aggregate row's lock is
            // released. Otherwise the balance row's lock is released, and the aggregate row's as
            // well when aggregation is initialised.
            if(afRecord.getLong("bal_id") == 0){
                buildLockQtyParamForUnAudit(aggParamsMap,baseQty,qty,qty2nd,aggId);
            }else{
                buildLockQtyParamForUnAudit(balParamsMap,baseQty,qty,qty2nd,balId);
                if(isAggInit ){
                    buildLockQtyParamForUnAudit(aggParamsMap,baseQty,qty,qty2nd,aggId);
                }
            }
                    // Every restored old record is queued for the unit recalculation; only
                    // non-predicted ones are queued for relocking.
                    bfTransIds.add(bfReserveId);

                    if(invOldRecordMap.get(bfReserveId)!= null){
                        bfReplaceIds.add(bfReserveId);
                    }
                }
                log.info("\u8fd8\u539f\u9884\u7559\u6570\u91cf\u548c\u91ca\u653e\u4f59\u989d\u9501\u5e93\u91cf");
                String reserveSql = "update t_msmod_reserverecord set  f_base_qty = f_base_qty + ? ,f_qty = f_qty+ ? ,f_qty2nd = f_qty2nd + ? where fid = ?";
                // qty in each restore row is recomputed from the base quantity before the update
                // runs, so the conversion must come before executeBatchRecordSql.
                updateReserveParams(bfTransIds, reserveParamsMap, dbRoute);
                executeBatchRecordSql(reserveParamsMap,reserveSql,dbRoute);
                if(balParamsMap.size() > 0){
                    // Lock columns of the "_a" table of the balance are reduced by the new record
                    // quantities.
                    String balSql ="update " + balTableName  + "_a  set flockbaseqty = flockbaseqty - ? ,flockqty = flockqty - ? ,flockqty2nd = flockqty2nd - ? where fid = ?";
                    executeBatchRecordSql(balParamsMap,balSql,dbRoute);
                }
                if(aggParamsMap.size() > 0){
                    String aggSql ="update t_msmod_reserveaggregate_a  set flockbaseqty = flockbaseqty - ? ,flockqty = flockqty - ? ,flockqty2nd = flockqty2nd - ? where fid = ?";
                    executeBatchRecordSql(aggParamsMap,aggSql,dbRoute);
                }
        // Relocks the restored quantities on the old balances; returns the deferred aggregate
        // update or null.
        return rollOldBalanceLockQty(reserveParamsMap,oldBalParamsMap,bfReplaceIds,dbRoute,balTableName,isRollBack );

    }



    /**
     * Sums three quantities per id into one parameter row [base, qty, qty2nd, id] that matches the
     * placeholders of the update statements. Two records on balance 9 with base 2 and 3 give [5,
     * …, …, 9].
     */
    private static void buildLockQtyParamForUnAudit(Map<Long, Object []> paramsMap,  BigDecimal baseQty, BigDecimal qty, BigDecimal qty2nd, Long id){
       Object [] param = paramsMap.get(id);
        if(param == null ){
            param = new Object[] {baseQty, qty, qty2nd, id };
            paramsMap.put(id,param);
        }else{
            param[0] = baseQty.add((BigDecimal) param[0]);
            param[1] = qty.add((BigDecimal) param[1]);
            param[2] = qty2nd.add((BigDecimal)param[2]);
        }
    }


    /**
     * Recomputes the restored quantity in the unit of the old reserve record's balance.
     */
    private static void updateReserveParams(Set<Long> bfTransIds,Map<Long, Object []> reserveParamsMap,DBRoute scmRoute){
        // Only the bal_obj of the first row read is kept, so all old records are treated as
        // belonging to one balance form.
        ConvRateContext convRate = new ConvRateContext();
        DataSet oldReserveRecords = QueryServiceHelper.queryDataSet(ReserveReplaceHelper.class.getName(),
                "msmod_reserve_record", "id,bal_entryid,bal_obj", new QFilter("id","in",bfTransIds).toArray(), null);
        Map<Long, Long> oldBalIdsMap = new HashMap<>(16);
        String formId= null;
        while (oldReserveRecords.hasNext()){
            Row next = oldReserveRecords.next();
            if (formId == null){formId = next.getString("bal_obj");}
            oldBalIdsMap.put(next.getLong("id"),next.getLong("bal_entryid"));
        }
        // Stops without changes when there are no old records or no mapping for the form.
        ColsMap colsMap = ColsMapHelper.findBillColMaps(formId,"msmod_std_inv_field");
        if(oldBalIdsMap.isEmpty() || StringUtils.isEmpty(formId) || colsMap == null){
            return ;
        }

        Map<String,String> colMap = colsMap.getBalColMap();
        StringBuilder sb = new StringBuilder();
        sb.append(colMap.get("materiel")).append(" as ").append("materiel");
        sb.append(" , ").append(colMap.get("baseunit")).append(" as ").append("baseunit");
        sb.append(" , ").append(colMap.get("unit")).append(" as ").append("unit");

        // The filter defaults to billentry.id and is replaced by the row id when the material is a
        // header field.
        QFilter qFilter = new QFilter(colMap.get("billentry") + ".id" ,"in",oldBalIdsMap.values());
        String materiel = colMap.get("materiel");
        if(materiel != null){
            String [] materielArray =  materiel.split("\\.");
            if(materielArray.length == 1){
                sb.append(" , ").append("id").append(" as ").append("entryid");
                qFilter  = new QFilter("id","in",oldBalIdsMap.values());
            } else{
                sb.append(" , ").append(colMap.get("billentry")).append(".id").append(" as ").append("entryid");
            }
        }

        DataSet bal = QueryServiceHelper.queryDataSet(ReserveReplaceHelper.class.getName()+":updateReserveParams",
               formId,sb.toString(),qFilter.toArray(),null);

        Map<Long, Map<String, Long>> entryUnitMap = new HashMap<>(16);
        bal.forEach(v -> {
            Long balEntryId = v.getLong("entryid");
            Map<String, Long> unitMap = new HashMap<>(16);
            unitMap.put("materiel",v.getLong("materiel"));
            unitMap.put("baseunit",v.getLong("baseunit"));
            unitMap.put("unit",v.getLong("unit"));
            entryUnitMap.put(balEntryId, unitMap);
        });


        for(Map.Entry<Long, Object []>  reserveParams : reserveParamsMap.entrySet()){
            Long reserveId = reserveParams.getKey();
            Object []  objects = reserveParams.getValue();
            Map<String,Long> unitMap = entryUnitMap.get(oldBalIdsMap.get(reserveId));
            if(unitMap == null){
                continue;
            }
            BigDecimal baseQty = (BigDecimal)objects[0];
            if(unitMap.get("unit") != null){
                // Only qty is replaced: it becomes the base quantity converted to the balance's
                // unit. Base and qty2nd stay, and records without unit data keep the qty computed
                // in dealOneBalForUnAudit.
                objects[1] = convRate.getSrcQty(baseQty,unitMap.get("materiel"),unitMap.get("unit"),unitMap.get("baseunit"));
            }

        }
    }





    /**
     * Locks the restored quantities again on the balances of the old reserve records.
     *
     * @return route, sql and parameters for the aggregate update when it is deferred, otherwise null
     */
    private static Object[] rollOldBalanceLockQty(Map<Long, Object []> reserveParamsMap,Map<Long, Object []> oldBalParamsMap,Set<Long> bfReserveIds,DBRoute scmRoute,String table ,boolean isRollBack){
        // Nothing is relocked when no non-predicted old record was restored.
        if (bfReserveIds.isEmpty()){
            return null;
        }
        Map<Long, Object[]> oldAggParamsMap = new HashMap<>(16);
        DataSet oldReserveRecords = QueryServiceHelper.queryDataSet(ReserveReplaceHelper.class.getName(),
                "msmod_reserve_record", "id,bal_id,aggregateid", new QFilter("id","in",bfReserveIds).toArray(), null);

        while (oldReserveRecords.hasNext()){
            Row next = oldReserveRecords.next();
            Long reserveId = next.getLong("id");
            Long balId = next.getLong("bal_id");
            Long aggId = next.getLong("aggregateid");
            Object [] reserveObj = reserveParamsMap.get(reserveId);
            // Old records without a restore row are skipped.
            if(reserveObj == null){
                continue;
            }
            Object[] balObj = oldBalParamsMap.get(balId);
            if(balObj == null){
                // An id of 0 means there is no balance or aggregate row, and no update row is
                // built for it.
                if(balId != 0){
                    balObj = new Object [] {reserveObj[0],reserveObj[1],reserveObj[2],balId};
                    oldBalParamsMap.put(balId, balObj);
                }
            }else{
                balObj[0] = ((BigDecimal)balObj[0]).add((BigDecimal) reserveObj[0]);
                balObj[1] = ((BigDecimal)balObj[1]).add((BigDecimal) reserveObj[1]);
                balObj[2] = ((BigDecimal)balObj[2]).add((BigDecimal) reserveObj[2]);
            }
            Object[] aggObj = oldAggParamsMap.get(aggId);
            if(aggObj == null){
                if(aggId != 0){
                    aggObj = new Object [] {reserveObj[0],reserveObj[1],reserveObj[2],aggId};
                    oldAggParamsMap.put(aggId,aggObj);
                }
            }else{
                aggObj[0] = ((BigDecimal)aggObj[0]).add((BigDecimal) reserveObj[0]);
                aggObj[1] = ((BigDecimal)aggObj[1]).add((BigDecimal) reserveObj[1]);
                aggObj[2] = ((BigDecimal)aggObj[2]).add((BigDecimal) reserveObj[2]);
            }
        }
        // Balance locks are raised right away by the restored quantities summed per balance row.
        String balSql ="update " + table  + "_a  set flockbaseqty = flockbaseqty + ? ,flockqty = flockqty + ? ,flockqty2nd = flockqty2nd + ? where fid = ?";
        if(oldBalParamsMap.size() > 0){
            executeBatchRecordSql(oldBalParamsMap,balSql,scmRoute);
        }
        Object[] result = new Object[3];
        if(ReserveAggregateHelper.isAggregateInit() &&oldAggParamsMap.size() > 0 ){
            String aggSql ="update  t_msmod_reserveaggregate_a  set flockbaseqty = flockbaseqty + ? ,flockqty = flockqty + ? ,flockqty2nd = flockqty2nd + ? where fid = ?";
            // With isRollBack the aggregate locks are raised here. Otherwise the route, statement
            // and parameters are handed back as [route, sql, params] for the caller to run.
            if(isRollBack){
                executeBatchRecordSql(oldAggParamsMap,aggSql,scmRoute);
            }else{
                result[0] = scmRoute;
                result[1] = aggSql;
                result[2] = oldAggParamsMap;
            }

        } else {
            // null is also returned when aggregation is not initialised or no aggregate row was
            // involved.
            result = null;

        }
        return result;
    }

    /**
     * Runs one statement for every parameter row, flushing before an add whenever more than 1000
     * rows are waiting. 2500 rows go out as batches of 1001, 1001 and 498. An empty map sends
     * nothing.
     */
    public static void executeBatchRecordSql(Map<Long, Object []> paramsMap, String sql, DBRoute scmRoute){
        if(paramsMap.isEmpty()){
            return;
        }
        List<Object []> params =  new ArrayList<>(1024);
        for(Object [] reserveParam : paramsMap.values()){
            if(params.size() > 1000){
                executeMethod(sql,BalanceHelper.sortSqlParamList(params),scmRoute);
                params.clear();
            }
            params.add(reserveParam);
        }
        log.info("sql :" + sql + "params:"+params);
        executeMethod(sql,BalanceHelper.sortSqlParamList(params),scmRoute);
    }


    /**
     * Executes the committed replace operations of the given bills: moves reserve records from the outgoing
     * to the incoming balances and adjusts the lock quantities.
     *
     * @param billName bill form id
     */
    public static void dealReserveReplace(String billName,Set<Object>  realIdSet){
        log.info("ReserveReplaceHelper.dealReserveReplace begin======");
        // An empty id set returns at once; bills for which isPredictReplaceInv gives "1" are not
        // handled here.
        if (realIdSet.size() == 0){
            return ;
        }
        if ("1".equals(ReserveServiceCfgFilterHelper.isPredictReplaceInv(billName) ) ){
            return ;
        }
        // Only replace operations still in the ONCOMMIT state are processed.
        QFilter qFilter = new QFilter("billid","in",realIdSet);
        qFilter=qFilter.and(new QFilter("opstatus","=",ReplaceOpStatusEnum.ONCOMMIT));
        DynamicObjectCollection opObjList = QueryServiceHelper.query("msmod_reservereplace_op", getOpSelectCols(), qFilter.toArray());
        log.info("ReserveReplaceHelper.dealReserveReplace opObjList.size()======"+opObjList.size());
        if(opObjList.size() == 0){
            return ;
        }
        // balance name -> entry id -> incoming operations
        Map<String, Map<Long, Set<DynamicObject>>> inDataBalMap = new HashMap<>(1024);
        // balance name -> entry id -> outgoing operations
        Map<String, Map<Long, Set<DynamicObject>>> outDataBalMap = new HashMap<>(1024);
        List<Long> replaceRecordList = new ArrayList<>(1024);
        // balance name -> incoming balance ids
        Map<String, List<Long>> inStockIdMap = new HashMap<>(1024);
        Set<String> balanceNameSet = new HashSet<>(8);

        for(DynamicObject opObj : opObjList){
            String balanceName = opObj.getString("balancename");
            // "in" operations name the balance row taking stock; any other flag counts as outgoing
            // and carries the old reserve record id in recordid.
            if("in".equals(opObj.getString("outorinflag"))){

                Map<Long, Set<DynamicObject>> inDataMap = inDataBalMap.get(balanceName);
                if(inDataMap == null){
                    inDataMap = new HashMap<>(1024);
                }
                Set<DynamicObject> inSet = inDataMap.get(opObj.getLong("entryid"));
                if(inSet == null){
                    inSet = new HashSet<>(16);
                }
                inSet.add(opObj);
                inDataMap.put(opObj.getLong("entryid"), inSet);
                inDataBalMap.put(balanceName,inDataMap);
                List<Long> inStockIdList = inStockIdMap.get(balanceName);
                if(inStockIdList == null){
                    inStockIdList = new ArrayList<>(1024);
                }
                // Incoming balance ids per balance name, later used to load balance rows, expiry
                // periods and aggregate mapping.
                inStockIdList.add(opObj.getLong("invid"));
                inStockIdMap.put(balanceName,inStockIdList);
                balanceNameSet.add(balanceName);
            }else{
                Map<Long, Set<DynamicObject>> outDataMap = outDataBalMap.get(balanceName);
                if(outDataMap == null){
                    outDataMap = new HashMap<>(1024);
                }
                Set<DynamicObject> outSet = outDataMap.get(opObj.getLong("entryid"));
                if(outSet == null){
                    outSet = new HashSet<>(16);
                }
                outSet.add(opObj);
                replaceRecordList.add(opObj.getLong("recordid"));
                outDataMap.put(opObj.getLong("entryid"),outSet);
                outDataBalMap.put(balanceName,outDataMap);
            }
        }
        Map<String, IDataEntityProperty> allFieldMap = MetadataServiceHelper.getDataEntityType("msmod_reserve_record").getAllFields();
        Set<String> billModelFieldSet = new HashSet<>(16);
        Set<String> balModelFieldSet = new HashSet<>(16);
        for(String key : allFieldMap.keySet()){
            if(key.startsWith("r_")){
                billModelFieldSet.add(key);
            }else if(key.startsWith("s_")){
                balModelFieldSet.add(key);
            }
        }
        // Old records for all outgoing operations are loaded once, with their r_ fields for
        // copying.
        Map<Long, DynamicObject> recordMap = getOldRecordMap(replaceRecordList, billModelFieldSet);
        log.info("ReserveReplaceHelper.dealReserveReplace recordMap.size()======"+recordMap.size());
        // Column mappings are looked up only for balance names that have incoming operations.
        Map<String ,ColsMap>  colsMap = ColsMapHelper.findBillColMaps(balanceNameSet ,"msmod_std_inv_field");
        synchronized (reserveFieldList) {
            if(reserveFieldList.size() < 15 ){
                reserveFieldList.addAll(billModelFieldSet);
            }
        }
        // Number of outgoing operations; sizes the lists and the id block in dealTransByOneBal.
        int length = replaceRecordList.size();
        // Each balance with incoming operations is paired with the outgoing operations of the same
        // balance name.
        for(Map.Entry<String, List<Long>> entry : inStockIdMap.entrySet()){
            dealTransByOneBal(inDataBalMap.get(entry.getKey()),outDataBalMap.get(entry.getKey()),balModelFieldSet,recordMap
                ,colsMap,length,entry);
        }
        // Outgoing operations of a balance name without incoming ones are relocked by
        // backLockQtyForJustHaveOut.
        outDataBalMap.keySet().removeAll(inStockIdMap.keySet());
        backLockQtyForJustHaveOut(outDataBalMap);

        // All replace operations of the bills are deleted, whatever their status, once processing
        // ends.
        DeleteServiceHelper.delete("msmod_reservereplace_op", new QFilter("billid","in",realIdSet).toArray());

    }


    /**
     * Gives outgoing quantities back when nothing came in: each old record regains its quantity
     * and its balance regains the lock, through dealOtherOutReplace.
     */
    private static void backLockQtyForJustHaveOut(Map<String, Map<Long, Set<DynamicObject>>> outDataBalMap){
        boolean isAggInit = ReserveAggregateHelper.isAggregateInit();
        for(Map.Entry<String, Map<Long, Set<DynamicObject>>> entry : outDataBalMap.entrySet()){
            String balName = entry.getKey();
            Map<Long, Set<DynamicObject>> outDataMap = entry.getValue();
            String balTableName ="";
            if(outDataMap == null || outDataMap.size() <= 0){
                continue;
            }
            for(Set<DynamicObject> outObjSet : outDataMap.values()){
                if(outObjSet == null || outObjSet.size() <= 0){
                    continue;
                }

                for(DynamicObject outObj : outObjSet){
                    if(outObj == null){
                        continue;
                    }
                    // The table name is read from the operations; a balance whose operations carry
                    // no table name is skipped.
                    balTableName = outObj.getString("baltablename");
                    if(balTableName != null){
                        break;
                    }
                }
            }
            if(balTableName == null || balTableName.length() <= 0 ){
                continue;
            }
            List<String> tbLockFieldList = new ArrayList<>(8);
            Map<String, String> balColMap = ColsMapHelper.findBillColMaps(balName, "msmod_std_inv_field").getBalColMap();
            // fills tbLockFieldList
           getUpdateLockQtySql(balTableName, balName, balColMap, tbLockFieldList, "-");
            // tbLockFieldList was filled by the call above, which dealOtherOutReplace needs for
            // its relock statement.
            dealOtherOutReplace(outDataMap, balName, balColMap, tbLockFieldList, balTableName, isAggInit);
        }

    }

    private static Map<Long,DynamicObject> getOldRecordMap(List<Long> replaceRecordList,Set<String> billModelFieldSet){
        // Ordered by bal_entryid and keyed by record id in the returned map.
        StringBuilder reserveCols = new StringBuilder("bill_obj,bill_no,bill_id,billentry_id,bill_source,entry_name,billentry_seq,bal_obj,bal_id,bal_entryid,base_qty,qty,qty2nd,reserve_scheme,bal_source,reservemethod,reserveobjtype,reserveobj,id");
        for(String requesFiledInfo : billModelFieldSet){
            reserveCols.append(',').append(requesFiledInfo);
        }
        QFilter idF =new  QFilter("id","in",replaceRecordList);
        DynamicObjectCollection recordCol = QueryServiceHelper.query("ReserveReplaceHelper.getOldRecordMap","msmod_reserve_record"
                ,reserveCols.toString(),new QFilter[] {idF},"bal_entryid");
        Map<Long,DynamicObject> recordMap = new HashMap<>(recordCol.size());
        for(DynamicObject record : recordCol){

            recordMap.put(record.getLong("id"),record);
        }
       return recordMap;
    }

    private static void dealTransByOneBal(Map<Long, Set<DynamicObject>> inDataMap,Map<Long, Set<DynamicObject>> outDataMap
            ,Set<String> balModelFieldSet,Map<Long,DynamicObject> recordMap,Map<String, ColsMap> colsMap,int length,Map.Entry<String, List<Long>> entry){
        log.info("ReserveReplaceHelper.dealTransByOneBal begin======");
        if(inDataMap == null || inDataMap.size() == 0 ){
            return ;
        }
        List<DynamicObject> transRecordList = new ArrayList<>(length);
        List<DynamicObject> newRecordList = new ArrayList<>(length);
        // Ten ids are reserved per outgoing operation; i indexes them as new records are built.
        long[] ids = DB.genLongIds("t_msmod_reserverecord",length * 10);
        int i = 0;

        String balName = entry.getKey();
        List<Long> invIdList =entry.getValue();
        // Expiry periods, aggregate mapping and balance rows are all keyed by the incoming balance
        // ids.
        Map<Long, Integer> entryIdExpireDateMap =getInventoryExpireMap(balName,invIdList);
        Map<Long, Long> aggInvMap = getAggInvMap(balName, invIdList, null);
        Map<String, String> balColMap = colsMap.get(balName).getBalColMap();
        // s_ fields are selected under their own names so buildNewReserveRecord can copy them from
        // the row by name.
        String inStockSelectCol = getSelectColForInStock( balModelFieldSet, balColMap);
        QFilter invFilter = new QFilter("id","in",invIdList);
        DynamicObjectCollection invInfoCol = QueryServiceHelper.query("ReserveReplaceHelper:dealReserveReplace"
                ,balName, inStockSelectCol,new QFilter[] {invFilter},null);
        Map<Long, DynamicObject> invInfoMap = new HashMap<>(invInfoCol.size());
        for(DynamicObject obj : invInfoCol){
            invInfoMap.put(obj.getLong("id"), obj);
        }

        List<String> tbLockFieldList = new ArrayList<>(8);
        List<Object []> paramList = new ArrayList<>(1024);
        List<Object []> lockAggParamList = new ArrayList<>(1024);

        String balTableName = "";
        for(Set<DynamicObject> inObjSet : inDataMap.values() ){
            for(DynamicObject inObj : inObjSet ){
                balTableName = inObj.getString("baltablename");
                if(balTableName != null){
                    break;
                }
            }
        }
        // Lock-release statement for the incoming balance. The call also fills tbLockFieldList,
        // whose size buildOutLockStockParam needs.
        String updateLockQtySql = getUpdateLockQtySql(balTableName, balName, balColMap, tbLockFieldList, "-" );
        boolean isAggInit = ReserveAggregateHelper.isAggregateInit();
        for(Map.Entry<Long, Set<DynamicObject>> inEntry : inDataMap.entrySet()){
            long entryId = inEntry.getKey();
            Set<DynamicObject> inObjSet = inEntry.getValue();
            // Incoming operations are matched with the outgoing operations of the same bill entry.
            if(outDataMap != null && outDataMap.get(entryId) != null){
                for(DynamicObject in : inObjSet ){
                    long inInvId = in.getLong("invid");
                    DynamicObject invInfo = invInfoMap.get(inInvId);
                    // An incoming operation whose balance row was not found is skipped entirely
                    // and its lock stays.
                    if(invInfo == null){
                        continue;
                    }
                    // The totals of the incoming and outgoing sides give the ratio that converts
                    // an outgoing base quantity into incoming terms.
                    BigDecimal inTotalBaseQty = in.getBigDecimal("totalbaseqty");

                    BigDecimal inBaseQty = in.getBigDecimal("baseqty");
                    BigDecimal inQty = in.getBigDecimal("qty");
                    BigDecimal inQty2nd = in.getBigDecimal("qty2nd");
                    long materialId = in.getLong("material");
                    long baseUnitId = in.getLong("baseunit");
                    long unitId = in.getLong("unit");
                    ConvRateContext conRate = new ConvRateContext();

                    Set<DynamicObject> outObjSet =outDataMap.get(entryId);
                    // distribute the incoming quantity over the outgoing operations of the same entry
                    for(DynamicObject outObj:outObjSet) {
                        // Outgoing operations already drained by earlier incoming ones are
                        // skipped. outObj quantities are changed in place, so later incoming
                        // operations and dealOtherOutReplace see only what is left.
                        if (outObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        BigDecimal outTotalBaseQty = outObj.getBigDecimal("totalbaseqty");
                        // Example: out baseqty 3 with inTotal 20 and outTotal 10 becomes 6 in
                        // incoming terms.
                        BigDecimal outBaseQty = outObj.getBigDecimal("baseqty").multiply(inTotalBaseQty).divide(outTotalBaseQty, RoundingMode.HALF_UP);

                        BigDecimal oldBaseQty = outObj.getBigDecimal("baseqty");
                        BigDecimal oldQty = outObj.getBigDecimal("qty");
                        BigDecimal oldQty2nd = outObj.getBigDecimal("qty2nd");
                        BigDecimal outQty;
                        BigDecimal outQty2nd;
                        // Example: 10 incoming left exceeds 6. The operation is used up, the new
                        // record gets 6, the outgoing quantities drop to zero and 4 incoming
                        // remain.
                        if (inBaseQty.compareTo(outBaseQty) > 0) {
                            outQty = conRate.getSrcQty(outBaseQty, materialId, unitId, baseUnitId).min(inQty);
                            outQty2nd = outObj.getBigDecimal("qty2nd").multiply(inTotalBaseQty).divide(outTotalBaseQty, RoundingMode.HALF_UP).min(inQty2nd);
                            outObj.set("baseqty", BigDecimal.ZERO);
                            outObj.set("qty", BigDecimal.ZERO);
                            outObj.set("qty2nd", BigDecimal.ZERO);
                        } else {
                            // Example: the next outgoing baseqty 5 becomes 10, more than the 4
                            // left. The new record gets 4, 4 × 10 / 20 = 2 is taken from the
                            // operation leaving 3, and nothing incoming remains.
                            outBaseQty = inBaseQty;
                            outQty = inQty;
                            outQty2nd = inQty2nd;
                            BigDecimal actOutBaseQty = inBaseQty.multiply(outTotalBaseQty).divide(inTotalBaseQty, RoundingMode.HALF_UP);
                            BigDecimal actOutQty = conRate.getSrcQty(actOutBaseQty, outObj.getLong("material"), outObj.getLong("unit"), outObj.getLong("baseunit"));
                            outObj.set("baseqty", outObj.getBigDecimal("baseqty").subtract(actOutBaseQty));
                            outObj.set("qty", outObj.getBigDecimal("qty").subtract(actOutQty).max(BigDecimal.ZERO));
                            BigDecimal actOutQty2nd = inQty2nd.multiply(outTotalBaseQty).divide(inTotalBaseQty, RoundingMode.HALF_UP);
                            outObj.set("qty2nd", outObj.getBigDecimal("qty2nd").subtract(actOutQty2nd).max(BigDecimal.ZERO));
                        }
                        // Incoming remaining is reduced by what went into this new record.
                        inBaseQty = inBaseQty.subtract(outBaseQty);
                        inQty = inQty.subtract(outQty);
                        inQty2nd = inQty2nd.subtract(outQty2nd);

                        DynamicObject oldRecord = recordMap.get(outObj.getLong("recordid"));
                        long aggId = 0l;
                        // On the aggregate balance the incoming balance id itself is the aggregate
                        // id; a mapping from getAggInvMap overrides it.
                        if ("msmod_reserveaggre".equals(balName)){
                            aggId = inInvId;
                        }
                        if(aggInvMap.get(inInvId) != null){
                            aggId = aggInvMap.get(inInvId);
                        }
                        newRecordList.add(buildNewReserveRecord(balName, balModelFieldSet, ids[i], entryIdExpireDateMap.get(inInvId), aggId, balColMap,
                                invInfo, in, outBaseQty, outQty, outQty2nd, oldRecord));
                        // The transfer row keeps both totals and the operation's quantities from
                        // before this split, so unReplace can scale the restore back.
                        transRecordList.add(buildTransRecord(ids[i], oldRecord.getLong("id")
                                , entryId, outObj, inTotalBaseQty, outTotalBaseQty, outBaseQty, outQty, outQty2nd, inInvId, balTableName, oldBaseQty, oldQty, oldQty2nd));
                        // For ordinary balances the aggregate lock is raised by the moved quantity
                        // when aggregation is initialised.
                        if (isAggInit && !"msmod_reserveaggre".equals(balName) ){
                            lockAggParamList.add(buildQtyParam(outBaseQty, outQty,  outQty2nd, aggId));
                        }

                        i++;
                    }
                    // release the lock on the incoming quantity that was not used
                    if(inBaseQty.compareTo(BigDecimal.ZERO) > 0){
                        // The parameter row follows the column order of tbLockFieldList, ending
                        // with the incoming balance id.
                        paramList.add(buildOutLockStockParam( balColMap, tbLockFieldList.size(), inBaseQty, inQty, inQty2nd, inInvId));
                    }

                }
            } else{// no outgoing operation for this entry: release the whole incoming lock
                // The lock on the whole incoming quantity is released, since no outgoing operation
                // shares its entry.
                for(DynamicObject in : inObjSet ){
                    paramList.add(buildOutLockStockParam( balColMap, tbLockFieldList.size()
                            , in.getBigDecimal("baseqty"), in.getBigDecimal("qty"), in.getBigDecimal("qty2nd"), in.getLong("invid")));
                }
            }
        }
        // Whatever remains on outgoing operations goes back to the old records and their balances.
        dealOtherOutReplace(outDataMap, balName, balColMap, tbLockFieldList, balTableName, isAggInit);
        log.info("ReserveReplaceHelper.dealTransByOneBal saveData paramList.siz()======"+paramList.size() + "==i==" + i);
        if(newRecordList.size() > 0){
            SaveServiceHelper.save(newRecordList.toArray(new DynamicObject[newRecordList.size()]));
        }
        if(transRecordList.size() > 0 ){
            SaveServiceHelper.save( transRecordList.toArray(new DynamicObject[transRecordList.size()]));
        }
        // The release statement needs a table name; it runs on the route of the balance entity.
        if(paramList.size() > 0  && balTableName.length() > 0 ){
            MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(balName);
            DB.executeBatch( new DBRoute(balEntityType.getDBRouteKey()), updateLockQtySql, BalanceHelper.sortSqlParamList(paramList));
        }
        if(lockAggParamList.size() > 0  ){
            MainEntityType aggEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserveaggre");
            String lockAggQtySql  ="update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?";
            DB.executeBatch( new DBRoute(aggEntityType.getDBRouteKey()), lockAggQtySql, BalanceHelper.sortSqlParamList(lockAggParamList));
        }

    }

    /**
     * Gives the remaining outgoing quantities back to the old reserve records and locks them again on their balances.
     *
     * @param outDataMap entry id -> outgoing operations
     */
    private static void dealOtherOutReplace(Map<Long, Set<DynamicObject>> outDataMap, String balName, Map<String, String> balColMap, List<String> tbLockFieldList, String balTableName, boolean isAggInit) {
        // No outgoing operations for this balance means nothing to give back.
        if(outDataMap == null ){
            return ;
        }

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserveaggre");
        // All three updates run on the route of the msmod_reserveaggre entity.
        DBRoute  scmRoute =new DBRoute(mainEntityType.getDBRouteKey());
        String updateOldRecordSql ="update t_msmod_reserverecord set f_base_qty = f_base_qty + ?,f_qty = f_qty + ?,f_qty2nd = f_qty2nd + ? where fid = ?";
        List<Object []> recordParamList = new ArrayList<>(1024);

        // "+" raises the lock on the outgoing balance; tbLockFieldList is reused and gains no
        // duplicates.
        String updateOutLockQtySql= getUpdateLockQtySql(balTableName, balName, balColMap, tbLockFieldList, "+" );
        List<Object []> outParamList = new ArrayList<>(1024);
        List<Object []> outLockAggParamList = new ArrayList<>(1024);
        for(Set<DynamicObject> outObjSet : outDataMap.values()){
            for(DynamicObject outObj:outObjSet) {
                // Operations drained to zero base quantity are skipped.
                if (outObj.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
            recordParamList.add(buildQtyParam(outObj.getBigDecimal("baseqty"),outObj.getBigDecimal("qty"),outObj.getBigDecimal("qty2nd"),outObj.getLong("recordid")));
              outParamList.add(buildQtyParam(outObj.getBigDecimal("baseqty"), outObj.getBigDecimal("qty"),  outObj.getBigDecimal("qty2nd"), outObj.getLong("invid")));
                if (isAggInit && !"msmod_reserveaggre".equals(balName)){
                outLockAggParamList.add(buildQtyParam(outObj.getBigDecimal("baseqty"),outObj.getBigDecimal("qty"),outObj.getBigDecimal("qty2nd"),outObj.getLong("aggregateid")));
                }
            }
        }
        if(recordParamList.size() > 0){
            DB.executeBatch(scmRoute,updateOldRecordSql,BalanceHelper.sortSqlParamList(recordParamList));
        }
        if(outParamList.size() > 0){
            DB.executeBatch(scmRoute,updateOutLockQtySql,BalanceHelper.sortSqlParamList(outParamList));
        }
        if(outLockAggParamList.size() > 0)
        {
            String lockAggQtySql  ="update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?";
            DB.executeBatch(scmRoute,lockAggQtySql,BalanceHelper.sortSqlParamList(outLockAggParamList));
        }
    }

    /**
     * Builds the parameters that add quantities back to an old reserve record.
     */
    private static Object [] buildUpdateOldRecordQtySql(DynamicObject outObj, BigDecimal outBaseQty, BigDecimal outQty, BigDecimal outQty2nd) {
        // Parameter row for the old-record update: three quantities, then recordid.
        Object [] param = new Object [4];
        param[0] = outBaseQty;
        param[1] = outQty;
        param[2] = outQty2nd;
        param[3] = outObj.getLong("recordid");
        return param;

    }
    /**
     * For each s_x mapped to column c the list gains "c as s_x,", and it always ends with "id".
     */
    private static String getSelectColForInStock(Set<String> balModelFieldSet,Map<String, String> balColMap){
        StringBuilder sb = new StringBuilder();
        for(String suppleFiledInfo : balModelFieldSet){
            String balFieldName = suppleFiledInfo.substring(2);
            if(balColMap.get(balFieldName) != null){
                sb.append(balColMap.get(balFieldName)).append(" as ").append(suppleFiledInfo).append(',');
            }
        }
        sb.append("id");
        return sb.toString();
    }

    private static DynamicObject buildNewReserveRecord(String balName,Set<String> balModelFieldSet,long newRecordId,Integer expireDay
            ,Long  aggId,Map<String, String> balColMap,DynamicObject invInfo,DynamicObject inObj,BigDecimal outBaseQty,BigDecimal outQty
    ,BigDecimal outQty2nd,DynamicObject oldRecord){
        DynamicObject newReserveRecord =  BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
        // The pre-generated id lets the transfer row built next reference this record.
        newReserveRecord.set("id",newRecordId);
        if(aggId != null){
            newReserveRecord.set("aggregateid",aggId);
        }
        // Copies reserveFieldList from the old record, which includes the r_ fields once the list
        // has been extended.
        for(String reserveKey : reserveFieldList){
            newReserveRecord.set(reserveKey,oldRecord.get(reserveKey));
        }
        long userId =RequestContext.get().getCurrUserId();
        Date date = new Date();
        newReserveRecord.set("creater",userId);
        newReserveRecord.set("create_date",date);
        newReserveRecord.set("reserveprctype","2");
        // On an ordinary balance bal_id and bal_entryid both take the incoming balance id; bal_obj
        // always stays the old record's.
        if(!"msmod_reserveaggre".equals(balName)){
            newReserveRecord.set("bal_id",inObj.getLong("invid"));
            newReserveRecord.set("bal_entryid",inObj.getLong("invid"));
        }
        newReserveRecord.set("bal_obj",oldRecord.getString("bal_obj"));
        newReserveRecord.set("bal_source","1");
        newReserveRecord.set("base_qty",outBaseQty);
        newReserveRecord.set("qty",outQty);
        newReserveRecord.set("qty2nd",outQty2nd);
        // s_ fields are read from invInfo by their own names, matching the aliases from
        // getSelectColForInStock.
        for(String balField : balModelFieldSet){
            String balFieldName = balField.substring(2);
            if(balColMap.get(balFieldName) != null ){
                newReserveRecord.set(balField,invInfo.get(balField));
            }
        }
        // Same expiry rule as in getHandleRecords; a missing period clears the expiry.
        if(expireDay != null ){
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DAY_OF_MONTH, expireDay);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            newReserveRecord.set("expiredate",cal.getTime());
        }else{
            newReserveRecord.set("expiredate",null);
        }
        return newReserveRecord;
    }

    private static DynamicObject  buildTransRecord(long newRecordId,long oldRecordId,long entryId,DynamicObject outObj,BigDecimal inTotalBaseQty,BigDecimal outTotalBaseQty
            ,BigDecimal outBaseQty,BigDecimal outQty,BigDecimal outQty2nd,long invId,String tableName,BigDecimal oldBaseQty,BigDecimal oldQty,BigDecimal oldQty2nd){
        DynamicObject  transRecord =  BusinessDataServiceHelper.newDynamicObject("msmod_reservetrans");
        long userId =RequestContext.get().getCurrUserId();
        Date date = new Date();
        // transbill is the bill form of the outgoing operation, the value unReplace filters on.
        transRecord.set("transbill",outObj.getString("billobj"));
        transRecord.set("bfrecordid",oldRecordId);
        transRecord.set("afrecordid",newRecordId);
        transRecord.set("billid",outObj.getLong("billid"));
        transRecord.set("billentryid",entryId);
        transRecord.set("transtype","trans");
        transRecord.set("creater",userId);
        transRecord.set("createdate",date);
        // Both totals are stored so dealOneBalForUnAudit can scale restored quantities by out/in.
        transRecord.set("intotalbaseqty",inTotalBaseQty);
        transRecord.set("outtotalbaseqty",outTotalBaseQty);
        transRecord.set("replacebaseqty",outBaseQty);
        transRecord.set("replaceqty",outQty);
        transRecord.set("replaceqty2nd",outQty2nd);
        transRecord.set("outbaseqty",oldBaseQty);
        transRecord.set("outqty",oldQty);
        transRecord.set("outqty2nd",oldQty2nd);
        transRecord.set("invid", invId);
        transRecord.set("baltablename",tableName);
        return transRecord;
    }

    /**
     * Builds the sql that changes the reserve quantity columns of a balance table; the lock columns are
     * collected into tbLockFieldList.
     *
     * @param op "+" or "-"
     */
    public static String getUpdateLockQtySql(String tableName,String balName, Map<String, String> balColMap, List<String> tbLockFieldList, String op) {
        // For each reserve quantity property mapped on the balance, the property's alias is added
        // once; the table group comes from the last mapped property.
        MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(balName);
        String tbGroup = null;
        for(String proStr : RESERVE_QTY_PROS) {
            String realBalCol = balColMap.get(proStr);
            if(realBalCol == null){
                continue;
            }
            IDataEntityProperty pro = balEntityType.findProperty(realBalCol);
            tbGroup = pro.getTableGroup();
            if(!tbLockFieldList.contains(pro.getAlias())){
                tbLockFieldList.add(pro.getAlias());
            }
        }
        StringBuilder lockQtySqlSb = new StringBuilder(" UPDATE ");
        lockQtySqlSb.append(tableName);
        // Example: table T, group g and aliases A and B with "-" give " UPDATE T_g SET A=A- ?
        // ,B=B- ?  WHERE FID = ?".
        if(tbGroup != null){
            lockQtySqlSb.append('_').append(tbGroup);
        }
        lockQtySqlSb.append(" SET ");
        int i = 0;
        // Placeholder order follows tbLockFieldList, which follows RESERVE_QTY_PROS; parameter
        // rows have to list the quantities in the same order.
        for(String fieldName:tbLockFieldList){
            if(i++ > 0){
                lockQtySqlSb.append(',');
            }
            lockQtySqlSb.append(fieldName).append('=').append(fieldName).append(op).append(" ? ");
        }
        lockQtySqlSb.append(" WHERE FID = ?");
        return lockQtySqlSb.toString();
    }

    /**
     * The array has fieldLength + 1 slots: base first, qty only if the balance maps "qty", qty2nd
     * only if it maps "qty2nd", id last. fieldLength 2 with only qty mapped gives [base, qty,
     * invId].
     */
    public static Object [] buildOutLockStockParam(Map<String, String> balColMap, int fieldLength,BigDecimal actReplaceBaseQty,BigDecimal actReplaceQty,BigDecimal actReplaceQty2nd,long invId){
        Object [] param = new Object [fieldLength + 1];
        int j = 0;
        param[j] = actReplaceBaseQty;
        j++;
        if(balColMap.get("qty") != null){
            param[j] = actReplaceQty;
            j++;
        }
        if(balColMap.get("qty2nd") != null){
            param[j] = actReplaceQty2nd;
            j++;
        }
        param[j] = invId;
        return param;
    }



    /**
     * Rolls back committed replace operations of the given bills.
     * The operations are first marked as rolled back in their own transaction, then the quantities are restored.
     */
    public static void reserveReplaceRollBack(String billName, Set<Object> realIdSet ){
        log.info("ReserveReplaceService-reserveReplaceRollBack:"+realIdSet);
        if (realIdSet.size() == 0){
            return ;
        }
        QFilter qFilter = new QFilter("billid","in",realIdSet);
        // ONROLLBACK operations are those whose earlier rollback did not restore the quantities.
        QFilter opFilter = qFilter.and(new QFilter("opstatus","in",new Object[]{ReplaceOpStatusEnum.ONCOMMIT, ReplaceOpStatusEnum.ONROLLBACK}));
        // The first transaction stands alone: operations are flipped to ONROLLBACK and committed
        // before any quantity changes, whatever happens afterwards.
        TXHandle tx = TX.requiresNew("ReserveReplaceService-reserveReplaceRollBack");
        DynamicObjectCollection  opObjCol;
        try {
            opObjCol = QueryServiceHelper.query("msmod_reservereplace_op", getOpSelectCols(), opFilter.toArray());
            // With no committed operations the method returns; the finally block still closes the
            // transaction.
            if(opObjCol == null || opObjCol.size() < 1){
                return ;
            }

            String updateSql = "update t_msmod_reservereplace_op set fopstatus = 'ONROLLBACK' where fid = ?";
            List<Object[]> paramList = new ArrayList<>(opObjCol.size());
            for(DynamicObject obj : opObjCol){
                Object [] param = new Object[1];
                param[0]=obj.getLong("id");
                paramList.add(param);
            }
            DB.executeBatch(new DBRoute("scm"),updateSql,BalanceHelper.sortSqlParamList(paramList));
        } catch (Exception e) {
            log.info("ReserveReplaceService-reserveReplaceRollBack save msmod_reservereplace_op error:"+e.getMessage());
            tx.markRollback();
            return;
        }finally {
            tx.close ();
        }
        // A second independent transaction covers quantities and deletion. Errors are logged,
        // rolled back and rethrown, while the committed status change remains.
        TXHandle tx2 = TX.requiresNew("ReserveReplaceService-reserveReplaceRollBack2");
        try {
            if("1".equals(ReserveServiceCfgFilterHelper.isPredictReplaceInv(billName) ) ){
                log.info("ReserveReplaceService-reserveReplaceRollBack isPredict");
                // In predict mode only the first operation's balance and billobj are used, and
                // isRollBack true makes the aggregate relocks run immediately.
                DynamicObject opObj = opObjCol.get(0);
                String balName = opObj.getString("balancename");
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(balName);
                unReplace(realIdSet, opObj.getString("billobj"), new DBRoute(mainEntityType.getDBRouteKey()), true);
            } else {
                log.info("ReserveReplaceService-reserveReplaceRollBack is not Predict");
                rollBackNotPredict(opObjCol);
            }
            // Operations are deleted inside the second transaction and are rolled back with it on
            // failure.
            DeleteServiceHelper.delete("msmod_reservereplace_op", new QFilter("billid", "in", realIdSet).toArray());
        } catch (Exception e) {
            log.info("ReserveReplaceService-reserveReplaceRollBack  error:"+e.getMessage());
            tx2.markRollback();
            throw e;
        }finally {
            tx2.close ();
        }
    }

    /**
     * Reverses committed non-predict operations. Incoming operations release the lock on their
     * balance. Outgoing ones regain the lock on their balance, and their old records regain
     * quantity. Aggregate rows regain the lock as well.
     */
    private static void rollBackNotPredict(DynamicObjectCollection opObjCol) {
        Map<String, List<DynamicObject>> opObjBalMap = groupOpObjByBalanceName(opObjCol);
        boolean isAggInit = ReserveAggregateHelper.isAggregateInit();
        String addAggLockQty  ="update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?";
        List<Object []> addAggParamList = new ArrayList<>(1024);
        String updateOldRecordSql ="update t_msmod_reserverecord set f_base_qty = f_base_qty + ?,f_qty = f_qty + ?,f_qty2nd = f_qty2nd + ? where fid = ?";
        List<Object []> recordParamList = new ArrayList<>(1024);
        for (Map.Entry<String, List<DynamicObject>> entry : opObjBalMap.entrySet()) {
                String balName = entry.getKey();
                Map<String, String> balColMap = ColsMapHelper.findBillColMaps(balName, "msmod_std_inv_field").getBalColMap();
                List<String> tbLockFieldList = new ArrayList<>(8);
                if (entry.getValue().size() == 0) {continue;   }
                // The table name is taken from the first operation of the balance.
                String balTableName = entry.getValue().get(0).getString("baltablename");
            // Both statements share tbLockFieldList; the second call adds no new alias, so both
            // have the same placeholders.
            String addLockQty = getUpdateLockQtySql(balTableName, balName, balColMap, tbLockFieldList, "+" );
            String subLockQty = getUpdateLockQtySql(balTableName, balName, balColMap, tbLockFieldList, "-" );
            List<Object []> addParamList = new ArrayList<>(1024);
            List<Object []> subParamList = new ArrayList<>(1024);
            for(DynamicObject opObj : entry.getValue() ){
                if("in".equals(opObj.getString("outorinflag"))){
                    subParamList.add(buildParamByObj(balColMap, tbLockFieldList, opObj));
                }else{
                    addParamList.add(buildParamByObj(balColMap, tbLockFieldList, opObj));
                    // The old-record parameter row holds the three record quantities and ends
                    // with recordid.
                    recordParamList.add(buildQtyParam(opObj.getBigDecimal("baseqty"),opObj.getBigDecimal("qty")
                            ,opObj.getBigDecimal("qty2nd"),opObj.getLong("recordid")));
                    if (isAggInit && !"msmod_reserveaggre".equals(balName)){
                        addAggParamList.add(buildQtyParam(opObj.getBigDecimal("baseqty"),opObj.getBigDecimal("qty"),opObj.getBigDecimal("qty2nd"),opObj.getLong("aggregateid")));
                    }
                }
            }
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(balName);
            DBRoute  scmRoute =new DBRoute(mainEntityType.getDBRouteKey());
            // Balance-level updates run per balance on that balance's route.
            if(addParamList.size() > 0){
               executeMethod(addLockQty,BalanceHelper.sortSqlParamList(addParamList),scmRoute);
            }
            if(subParamList.size() > 0){
                executeMethod(subLockQty,BalanceHelper.sortSqlParamList(subParamList),scmRoute);
            }
        }
        // Old records and aggregate rows are updated after all balances, on the msmod_reserveaggre
        // route.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserveaggre");
        DBRoute  scmRoute =new DBRoute(mainEntityType.getDBRouteKey());
        if(recordParamList.size() > 0){
            executeMethod(updateOldRecordSql,BalanceHelper.sortSqlParamList(recordParamList),scmRoute);
        }
        if(addAggParamList.size() > 0){
            executeMethod(addAggLockQty,BalanceHelper.sortSqlParamList(addAggParamList),scmRoute);
        }
    }

    /**
     * Groups the replace operations by balance name.
     */
    private static Map<String, List<DynamicObject>> groupOpObjByBalanceName(DynamicObjectCollection opObjCol){
        // Order of operations within each balance is preserved.
        Map<String, List<DynamicObject>> opObjBalMap = new HashMap<>(1024);
        for(DynamicObject opObj : opObjCol){
            String balName = opObj.getString("balancename");
            List<DynamicObject> opObjList = opObjBalMap.get(balName);
            if(opObjList == null){
                opObjList = new ArrayList<>(1024);
            }
            opObjList.add(opObj);
            opObjBalMap.put(balName,opObjList);
        }
        return opObjBalMap;
    }

    /**
     * Layout [base, qty, qty2nd, id] matches statements of the form "set a = a ± ?, b = b ± ?, c =
     * c ± ? where fid = ?".
     */
    public static Object [] buildQtyParam(BigDecimal baseQty,BigDecimal qty,BigDecimal qty2nd,long id){
        Object [] lockParam = new Object [4];
        lockParam[0] = baseQty;
        lockParam[1] = qty;
        lockParam[2] = qty2nd;
        lockParam[3] = id;
        return  lockParam;
    }
    /**
     * Lock parameter row for the operation's balance row, taken from invid.
     */
    private static Object [] buildParamByObj(Map<String, String> balColMap,List<String> tbLockFieldList,DynamicObject opObj ){
        return buildOutLockStockParam(balColMap, tbLockFieldList.size()
                , opObj.getBigDecimal("baseqty"), opObj.getBigDecimal("qty"), opObj.getBigDecimal("qty2nd"), opObj.getLong("invid"));
    }

    /**
     * Undoes the reserve record transfers of the given bills.
     *
     * @return deferred lock quantity updates (route, sql, parameters)
     */
    public static List<Object []> unReserveRecordReplace(Set<Object> billIds, String entityNumber, DBRoute dbRoute,boolean isRollBack) {
         // Always passes false for isRollBack, so the deferred aggregate relocks come back in the
         // returned list.
         return unReplace(billIds, entityNumber, dbRoute, false);
    }

    private static List<Object []> unReplace(Set<Object> billIds, String entityNumber, DBRoute dbRoute,boolean isRollBack){
        QFilter idF = new QFilter("billid", "in", billIds);
        QFilter formIdF = new QFilter("transbill", "=", entityNumber);
        // Only transfer rows of these bills created by this form are read.
        DynamicObjectCollection reserveReplaceCols = QueryServiceHelper.query("msmod_reservetrans",
                "bfrecordid,afrecordid,billentryid,intotalbaseqty,outtotalbaseqty,baltablename,replacebaseqty,replaceqty,replaceqty2nd,invid,deletestatus",
                new QFilter[]{idF,formIdF});
        if (reserveReplaceCols.isEmpty()){
            return null;
        }
        // transfers already undone: only the lock quantities are released
        if (reserveReplaceCols.get(0).getBoolean("deletestatus")){
            // Only the first row's deletestatus decides which path runs.
            List<Object[]> result = new ArrayList(8);
            List<Object []> params = new ArrayList<>(1024);
            List<Object []> lockParams = new ArrayList<>(1024);
            Map<Long,Object[]> paramsMap = new HashMap<>(16);
            Map<Long,Object[]> aggParamsMap = new HashMap<>(16);
            boolean isAggInit = ReserveAggregateHelper.isAggregateInit();
            String balTableName = "";
            Set<Long> invIdSet = new HashSet<>(reserveReplaceCols.size());
            for(DynamicObject obj : reserveReplaceCols) {
                // Aggregate-table transfers stay out of the mapping lookup; the table name of the
                // last other row is used for the balance statement.
                if("t_msmod_reserveaggregate".equals(obj.getString("baltablename")) ){
                    continue;
                }
                balTableName = obj.getString("baltablename");
                invIdSet.add(obj.getLong("invid"));
            }

           // The aggregate mapping is looked up through the im_inv_realbalance form.
           Map<Long,Long> aggInvMap = getAggInvMap("im_inv_realbalance", invIdSet, null);
            for(DynamicObject obj : reserveReplaceCols){
                BigDecimal baseQty = obj.getBigDecimal("replacebaseqty");
                BigDecimal qty = obj.getBigDecimal("replaceqty");
                BigDecimal qty2nd = obj.getBigDecimal("replaceqty2nd");
                if("t_msmod_reserveaggregate".equals(obj.getString("baltablename")) ){
                    long invId = obj.getLong("invid");
                    // Quantities are summed per id through getParam and stored back.
                    Object[] param = getParam( aggParamsMap, baseQty, qty, qty2nd, invId);
                    aggParamsMap.put(invId,param);
                    continue;
                }
                long invId = obj.getLong("invid");
                Object[] param = getParam( paramsMap, baseQty, qty, qty2nd, invId);
                paramsMap.put(invId,param);
                if(isAggInit && (aggInvMap != null && aggInvMap.get(invId) != null) ){
                    long aggId =aggInvMap.get(invId);
                    Object[] aggParam = getParam( aggParamsMap, baseQty, qty, qty2nd, aggId);
                    aggParamsMap.put(aggId,aggParam);
                }
            }
            if ( paramsMap.size() > 0){

                // Locks are released now; the matching "+" statement with the same parameters is
                // returned so the caller can apply it again.
                String locQtySql = StringUtils.join(new String[]{"update ", balTableName, "_a set flockbaseqty =flockbaseqty-?, flockqty =flockqty-?,flockqty2nd =flockqty2nd-? where fid=?"});
                executeBatchRecordSql(paramsMap,locQtySql,dbRoute);

                Object []obj = new Object [3];
                obj[0] = dbRoute;
                obj[1] = StringUtils.join(new String[]{"update ", balTableName, "_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?"});
                obj[2] = paramsMap;
                result.add(obj);

            }
            if(  aggParamsMap.size() >0){
                String lockAggQtySql  ="update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty-?, flockqty =flockqty-?,flockqty2nd =flockqty2nd-? where fid=?";
                executeBatchRecordSql(aggParamsMap,lockAggQtySql,dbRoute);
                Object []obj = new Object [3];
                obj[0] = dbRoute;
                obj[1] = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?";
                obj[2] = aggParamsMap;
                result.add(obj);

            }
            return result;
        }
        // afrecordid → bfrecordid, and bfrecordid → transfer row; an old record in several
        // transfers keeps the last row.
        Map<Long, Long> reserveIdsMap = new HashMap<>(reserveReplaceCols.size());
        Map<Long, DynamicObject> bfObjMap = new HashMap<>(reserveReplaceCols.size());
        for (DynamicObject reserveReplace : reserveReplaceCols){
            reserveIdsMap.put(reserveReplace.getLong("afrecordid"),reserveReplace.getLong("bfrecordid"));
            bfObjMap.put(reserveReplace.getLong("bfrecordid"),reserveReplace);
        }
        List<Object[]> result = handleBalAndReserveRecord(bfObjMap, reserveIdsMap, dbRoute, isRollBack);
        log.info("\u5f00\u59cb\u5220\u9664\u8f6c\u79fb\u8bb0\u5f55\u548c\u9884\u7559\u8bb0\u5f55");
        // All transfer rows of each bill are marked deleted, so a later call takes the lock-only
        // path above.
        String updateTransSql = "update t_msmod_reservetrans set fdeletestatus = '1' where fbillid = ?";
        List<Object []> transParamList = new ArrayList<>(billIds.size());
        for(Object billId : billIds){
            transParamList.add(new Object[] {billId});
        }
        if(transParamList.size() > 0){
            DB.executeBatch(dbRoute,updateTransSql,BalanceHelper.sortSqlParamList(transParamList));
        }
        // New records are marked deleted with their quantities zeroed.
        String updateRecordSql = "update t_msmod_reserverecord set fdeletestatus = '1',f_base_qty = ?,f_qty=?,f_qty2nd=? where fid = ?";
        List<Object []> recordParamList = new ArrayList<>(billIds.size());
        for(Object recordId : reserveIdsMap.keySet()){
            recordParamList.add(new Object[] {BigDecimal.ZERO,BigDecimal.ZERO
                    ,BigDecimal.ZERO,  recordId});
        }
        if(transParamList.size() > 0){
            DB.executeBatch(dbRoute,updateRecordSql,BalanceHelper.sortSqlParamList(recordParamList));
        }
       return result;
    }

    /**
     * Adds into the existing row or builds a new one; the caller puts the result back into the
     * map.
     */
    private static Object[] getParam(Map<Long,Object[]> paramsMap,BigDecimal baseQty,BigDecimal qty,BigDecimal qty2nd ,long id){
        Object[] oldParam = paramsMap.get(id);
        if(oldParam == null ){
            oldParam = buildQtyParam( baseQty, qty,  qty2nd,id);
        }else{
            oldParam[0] = ((BigDecimal) oldParam[0]).add(baseQty);
            oldParam[1] = ((BigDecimal) oldParam[1]).add(qty);
            oldParam[2] = ((BigDecimal) oldParam[2]).add(qty2nd);
        }
        return oldParam;
    }

    /**
     * @return all fields of the replace operation entity plus id, comma separated
     */
    public static String getOpSelectCols(){
        // Fields a and b give "a,b,id".
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("msmod_reservereplace_op");
        Map<String,IDataEntityProperty> dataMap = mainEntityType.getFields();
        StringBuilder selectColSb = new StringBuilder();
        for(String field :dataMap.keySet()){
            selectColSb.append(field).append(',');
        }
        selectColSb.append("id");
        return selectColSb.toString();

    }


    /**
     * Filters the bill ids down to those the reserve service configuration allows.
     */
    public static Set<Object> getReserveReplaceRealIdSet(String serviceName,String billName, Set<Object> billIdSet,String opName){
        // Ids are filtered by canReserveBillIds; empty input is returned as it is. toArray(new
        // Long[]) requires every id to be a Long.
        try (TraceSpan batchSpan = Tracer.create("ReserveReplaceService", "getReserveReplaceRealIdList")) {
            log.info("ReserveReplaceService===getReserveReplaceRealIdList==all ID List.size() ==" + billIdSet.size());
            Set<Object> realBillSet = new HashSet<>(billIdSet.size());
            if(billIdSet == null || billIdSet.size() ==0){
                return  billIdSet;
            }
            Long[] idsArr = billIdSet.toArray(new Long[billIdSet.size()]);
            List<Object> objects = ReserveServiceCfgFilterHelper.canReserveBillIds(serviceName,idsArr, billName,opName);
            realBillSet.addAll(objects);
            log.info("ReserveReplaceService===getReserveReplaceRealIdSet==realBillSet ID list.size() ==" + realBillSet.size());
            return realBillSet;
        }
    }



}
