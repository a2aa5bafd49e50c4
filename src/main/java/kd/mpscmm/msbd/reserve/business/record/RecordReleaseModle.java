/*
 * Builds release records that link the entries of bills of form formId to reserve records, either
 * consuming reserve quantity when bills are released (matchReleaseRecord, matchTransReleaseRecord)
 * or reversing earlier releases (matchUnReleaseRecord). The first public call runs initModel,
 * which loads each bill entry with its quantities and its values for the rule's match keys.
 * Candidate reserve records are joined with their balance or aggregate rows, sorted by reserve
 * method, object priority and the rule's sort fields, and turned into a RecordData list.
 * createReleaseRecord then lets the entries consume that shared list in turn, shrinking or
 * removing records and lowering each entry's remaining quantities.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;

/**
 * Instances come only from getInstance; every non-static field below belongs to one batch of bills
 * and is filled or changed as the match methods run.
 */
public class RecordReleaseModle {
    private String formId;
    /**
     * One model per bill entry, filled by initModel; createReleaseRecord lowers each model's base,
     * unit and second quantities as it consumes reserve records, so a second pass over the same
     * list starts from what the first left.
     */
    private List<RecordBillEntryModel> entryList = new ArrayList<>(16);
    /**
     * Maps a standard inventory column number (std_inv_col_no) to the release bill column
     * (release_col_no). Keys serve as query aliases and as params keys on both entries and
     * records; the aggregate branches remove keys that are not aggregate fields, and the smaller
     * set stays for later calls on this instance.
     */
    private Map<String, String> ruleMatchKeyMap;
    // 满足条件匹配的范围（记录处理规则）
    private DynamicObject releaseRule;
    // 单据内码
    private Collection<Object> ids;
    // 用于查询来源单据参数(基础数量、数量、物料编码、单位)
    private ColsMap colsMap;
    // 用于存放需要下推的来源单据实体的排序规则
    private Map<String, String> ruleSortKeyMap;
    /**
     * Reserve object type (releasetype) to priority, filled by recordSelectFields; once filled it
     * is non-null, so the object priority join in the merge methods then depends only on whether a
     * rule data set was passed.
     */
    private Map<String, String> ruleObjSortKeyMap;
    /**
     * Release bill field numbers (releasebillfield_no) whose referenced objects select reserve
     * records with reserve method 2; while it is null, selectReleaseObjList returns null.
     */
    private Set<String> selectKey;
    // 单位转换
    private ConvRateContext convRate = new ConvRateContext();
    /**
     * Aliases of material, base unit and unit that buildReleaseRecordData reads from every joined
     * row, so each supplier select adds them unless an earlier loop already did.
     */
    private static final String[] unitKeys = {"materiel", "baseunit", "unit"};
    private static Log logger = LogFactory.getLog(RecordReleaseModle.class);

    /**
     * Stores only the inputs; nothing is queried until a match method sees colsMap still null and
     * calls initModel.
     */
    private RecordReleaseModle(String formId, Collection<Object> ids, DynamicObject releaseRule) {
        this.formId = formId;
        this.ids = ids;
        this.releaseRule = releaseRule;
    }

    public static RecordReleaseModle getInstance(String formId, Collection<Object> ids, DynamicObject releaseRule) {
        return new RecordReleaseModle(formId, ids, releaseRule);
    }

    /**
     * 初始化来源单据部分信息
     */
    private void initModel() {
        // colsMap being set here is the marker the public methods test so initModel runs only once
        // per instance.
        colsMap = ColsMapHelper.findReleaseBillColMap(formId);
        String algoKey = this.getClass().getName() + ":initModel";
        // Both maps must be filled before getBillCols4Select, which builds its select list from
        // ruleMatchKeyMap; with a null releaseRule both stay empty and only ids, entry ids and
        // quantities are selected.
        initRuleMatchKeyMap();
        initRuleSortKeyMap();
        // The select includes the entry id, so each row is one bill entry of the given bills.
        DataSet billDatas = QueryServiceHelper.queryDataSet(algoKey, formId, getBillCols4Select(),
                new QFilter("id", "in", ids).toArray(), null);
        while (billDatas.hasNext()) {
            Row next = billDatas.next();
            Long enrtyId = next.getLong("entryid");
            RecordBillEntryModel entry = new RecordBillEntryModel();
            entry.setBillId(next.getLong("billid"));
            entry.setEntryId(enrtyId);
            // Missing quantities become zero so the release methods can call abs() and compare
            // without null checks.
            entry.setBaseQty(next.getBigDecimal("baseqty") == null ? BigDecimal.ZERO : next.getBigDecimal("baseqty"));
            entry.setQty(next.getBigDecimal("qty") == null ? BigDecimal.ZERO : next.getBigDecimal("qty"));
            entry.setQty2nd(next.getBigDecimal("qty2nd") == null ? BigDecimal.ZERO : next.getBigDecimal("qty2nd"));
            Map<String, Object> params = entry.getParams();
            if (params == null) {
                params = new HashMap<>(ruleMatchKeyMap.size());
            }
            // Each match key is also the alias in the select, so the bill's value is stored under
            // the standard inventory key, the same key buildReleaseRecordData uses for reserve
            // records, which lets entry and record params be compared key by key.
            for (String ruleMatchKey : ruleMatchKeyMap.keySet()) {
                params.put(ruleMatchKey, next.get(ruleMatchKey));
            }
            entry.setParams(params);
            entryList.add(entry);
        }
        billDatas.close();
    }

    /**
     * 初始化需要下推来源单据的排序规则
     */
    private void initRuleSortKeyMap() {
        // Sort field number to sort way; the merge methods turn each pair into the orderBy term
        // "key way".
        ruleSortKeyMap = new HashMap<>(16);
        // A null rule leaves the map empty rather than null, so later size() and iteration calls
        // need no null check.
        if (releaseRule == null) {
            return;
        }
        DynamicObjectCollection sortEntry = releaseRule.getDynamicObjectCollection("sort_entry");
        for (DynamicObject rule : sortEntry) {
            ruleSortKeyMap.put(rule.getString("sort_field_no"), rule.getString("sort_way"));
        }
    }

    /**
     * Reads rule_entry into ruleMatchKeyMap; a duplicate std_inv_col_no keeps the last release
     * column, and a null rule leaves the map empty.
     */
    private void initRuleMatchKeyMap() {
        ruleMatchKeyMap = new HashMap<>(16);
        if (releaseRule == null) {
            return;
        }
        DynamicObjectCollection ruleEntry = releaseRule.getDynamicObjectCollection("rule_entry");
        for (DynamicObject rule : ruleEntry) {
            ruleMatchKeyMap.put(rule.getString("std_inv_col_no"), rule.getString("release_col_no"));
        }
    }

    /**
     * Turns joined reserve rows into RecordData in the data set's sort order, which is the order
     * createReleaseRecord consumes them. With aggregateField null every match key is copied into
     * params; otherwise only match keys that are aggregate fields, since aggregate rows carry no
     * others.
     */
    private List<RecordData> buildReleaseRecordData(DataSet recordDatas, List<String> aggregateField) {
        List<RecordData> records = new ArrayList<>(16);
        while (recordDatas.hasNext()) {
            Row next = recordDatas.next();
            Long entryId = next.getLong("billentry_id");
            // 需要考虑有按分录和不按分录两种取值
            RecordData record = new RecordData();
            // id is the reserve record's own key; createReleaseRecord writes it to reserve_record
            // on the release record.
            record.setPkValue(next.getLong("id"));
            record.setEntryId(entryId);
            record.setBillObjId(formId);
            record.setBaseQty(next.getBigDecimal("base_qty"));
            record.setQty(next.getBigDecimal("qty"));
            record.setQty2nd(next.getBigDecimal("qty2nd"));
            // Material and units come from the supplier side of the join and feed the unit
            // conversion in createReleaseRecord.
            record.setMaterialId(next.getLong("materiel"));
            record.setBaseUnitId(next.getLong("baseunit"));
            record.setUnitId(next.getLong("unit"));
            Map<String, Object> params = record.getParams();
            if (params == null) {
                params = new HashMap<>(ruleMatchKeyMap.size());
            }
            for (String ruleMatchKey : ruleMatchKeyMap.keySet()) {
                if (aggregateField != null && !aggregateField.contains(ruleMatchKey)) {
                    continue;
                }
                params.put(ruleMatchKey, next.get(ruleMatchKey));
            }
            record.setParams(params);
            records.add(record);
        }
        return records;
    }

    // 拼接来源单据的查询字段
    private String getBillCols4Select() {
        // Builds "id AS billid", one "column AS key" per non-quantity match key, then the entry id
        // and the three quantities under the fixed aliases initModel reads.
        StringBuilder srcSelectCols = new StringBuilder();
        Map<String, String> billColMap = colsMap.getBalColMap();
        srcSelectCols.append("id").append(" AS ").append("billid");
        for (Map.Entry<String, String> ruleMatch : ruleMatchKeyMap.entrySet()) {
          // The quantity columns are appended below from colsMap under the same aliases, so
          // selecting them again through the rule would repeat an alias.
          if("baseqty".equals(ruleMatch.getKey())
                  || "qty".equals(ruleMatch.getKey()) 
                  || "qty2nd".equals(ruleMatch.getKey()) ) {
            // 预留记录保存部分字段，不能作为库存字段取值
            continue;
          }
          srcSelectCols.append(',').append(ruleMatch.getValue()).append(" AS ").append(ruleMatch.getKey());
        }
        // Entry-level id taken from the entity named in colsMap, which makes each result row one
        // bill entry.
        srcSelectCols.append(',').append(billColMap.get("entryentity")).append('.').append("id").append(" AS ")
            .append("entryid");
        srcSelectCols.append(',').append(billColMap.get(MsmodReleasebillEntryConst.getEntryField("qty"))).append(" AS ")
            .append("qty");
        srcSelectCols.append(',').append(billColMap.get(MsmodReleasebillEntryConst.getEntryField("baseqty"))).append(" AS ")
            .append("baseqty");
        srcSelectCols.append(',').append(billColMap.get(MsmodReleasebillEntryConst.getEntryField("qty2nd"))).append(" AS ")
            .append("qty2nd");
        return srcSelectCols.toString();
    }

    /**
     * @param releaseRuleDataSet 下推指定对象的优先级数据
     * @return 根据规则，匹配预留数据
     */
    public List<DynamicObject> matchReleaseRecord(DataSet releaseRuleDataSet) {
        // Lazy initialisation: the first public call loads the bills; later calls on the same
        // instance reuse entryList with the quantities already lowered by earlier passes.
        if (colsMap == null) {
            initModel();
        }
        if (entryList.isEmpty()) {
            return new ArrayList<>(entryList.size());
        }
        // 收集来源单据分录内码
        Set<Long> outEntryIDset = new HashSet<>(entryList.size());
        Map<String, String> balColMap = colsMap.getBalColMap();
        String entryName = balColMap.get("entryentity");
        for (RecordBillEntryModel recordBillEntryModel : entryList) {
            outEntryIDset.add(recordBillEntryModel.getEntryId());
        }
        // ids must hold Long values, since they are copied into a Long array. Reserve records are
        // then looked up by the bill ids ReserveHelper returns for these bills, not by the release
        // bills' own ids.
        Set<Object> srcIds = ReserveHelper.getBotpLinkBillIds(formId, ids.toArray(new Long[ids.size()]));
        // The entry id map is passed unchanged to entry.isMatch for every candidate record.
        Map<Object, List<Object>> bOTPEntryIdMap = ReserveHelper.getBotpUpPath4EntryId(formId, entryName,
                outEntryIDset.toArray(new Long[outEntryIDset.size()]), ids.toArray(new Long[ids.size()]));
        QFilter recordFilter = new QFilter("bill_id", "in", srcIds);
        // Must run before selectReleaseObjList, which reads selectKey; it also needs a non-null
        // releaseRule.
        recordSelectFields(releaseRule);
        // Only records with base quantity left take part.
        recordFilter = recordFilter.and(new QFilter("base_qty", ">", BigDecimal.ZERO));
        DataSet recordDataSet =
                QueryServiceHelper.queryDataSet(
                        this.getClass().getName() + ":matchReleaseRecord", 
                        "msmod_reserve_record",
                        "id,bal_obj,bal_id,billentry_id,base_qty,qty,qty2nd,aggregateid,reservemethod,reserveobjtype,bal_entryid",
                        recordFilter.toArray(), null);
        // 点击下推时可能存在预留单中没有数据的情况
        DataSet hasReserveBill = QueryServiceHelper.queryDataSet(this.getClass().getName() + ":msmod_reservebill",
                "msmod_reservebill", "id", null, null).top(1);
        // top(1) limits the check to one row; the object-based query below runs only when at least
        // one reserve bill exists.
        boolean reserveBillExists = hasReserveBill.hasNext();
        hasReserveBill.close();
        if (reserveBillExists) {
            // Empty when no selected field on these bills references an object, which skips the
            // object query.
            List<Long> reserveObjList = selectReleaseObjList(entryList);
            QFilter objFilter = null;
            if (reserveObjList != null && reserveObjList.size() != 0) {
                // Method "2" records reserved for any object the release bills reference, whatever
                // source bill they were reserved against.
                objFilter = new QFilter("reservemethod", "=", "2");
                objFilter.and("reserveobj", "in", reserveObjList)
                        .and(new QFilter("base_qty", ">", BigDecimal.ZERO));
            }
            if (objFilter != null) {
                DataSet objRecorddDataSet =
                        QueryServiceHelper.queryDataSet(
                                this.getClass().getName() + ":matchReleaseRecord", 
                                "msmod_reserve_record",
                                "id,bal_obj,bal_id,billentry_id,base_qty,qty,qty2nd,aggregateid,reservemethod,reserveobjtype,bal_entryid",
                                objFilter.toArray(), null);
                if (objRecorddDataSet.hasNext()) {
                    // union keeps both sets; distinct keeps a record reached by both paths once.
                    recordDataSet = recordDataSet.union(objRecorddDataSet).distinct();
                } else {
                    // An empty object result is closed and the bill-based set is used alone.
                    objRecorddDataSet.close();
                }
            }
        }
        List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
        // No candidates: close and return the empty list before any join is built.
        if (!recordDataSet.hasNext()) {
            recordDataSet.close();
            return releaseList;
        }
        // 分为汇总主单和明细的预留记录，bal_id=0的为汇总主单的预留记录
        DataSet detailRecordDataSet = recordDataSet.copy().filter("bal_id != 0");
        // Detail records go first, so entries consume detail reservations before any aggregate
        // reservation; the rule data set is copied because the aggregate branch reads it again.
        releaseList = dealReleaseList(releaseRuleDataSet.copy(), detailRecordDataSet, bOTPEntryIdMap);
        DataSet aggRecordDataSet = recordDataSet.copy().filter("bal_id ==0");
        // Aggregate records are handled only when some exist, and the entries enter that pass with
        // the quantities the detail pass left.
        if (aggRecordDataSet.hasNext()) {
          DynamicObjectCollection ruleEntry = releaseRule.getDynamicObjectCollection("rule_entry");
          // 判断是否开启汇总
          List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
          if (ReserveAggregateHelper.isAggregate()) {
            for (DynamicObject rule : ruleEntry) {
              // 去掉不属于汇总字段的匹配条件
              if (!aggregateField.contains(rule.getString("std_inv_col_no"))) {
                // The removal changes ruleMatchKeyMap for the rest of this instance's life, so
                // later matching and later calls compare only aggregate fields.
                ruleMatchKeyMap.keySet().removeIf(key -> key.equals(rule.getString("std_inv_col_no")));
              }
            }
          }
            // 汇总预留，主单汇总
            releaseList.addAll(dealAggReleaseList(releaseRuleDataSet, aggRecordDataSet, bOTPEntryIdMap));
        }
        recordDataSet.close();
        return releaseList;
    }
    /**
     * 单据下推
     * @param releaseRuleDataSetCopy
     * @param recordDataSet
     * @param bOTPEntryIdMap
     * @return
     */
    private List<DynamicObject> dealReleaseList(DataSet releaseRuleDataSetCopy, DataSet recordDataSet,
        Map<Object, List<Object>> bOTPEntryIdMap) {
      // Detail pipeline: group balance ids by balance form, join with balance rows and sort, build
      // RecordData, then let each entry consume the list in entryList order.
      List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
      // 收集期初编号，用于查询物料信息
      Set<String> supplierIdSet = new HashSet<>(16);
      // 获取对应的期初和预留的关系map
      Map<String, Set<Object>> balIdMap = getReleaseBalIdMap(recordDataSet.copy(), supplierIdSet);
      // No balance form means no rows, so nothing can be released.
      if (supplierIdSet.isEmpty()) {
        return releaseList;
      }
      MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
      // 关联分类，预留记录，取出pkvalue，查询对压条件，屏蔽掉不可下推
      DataSet recordDetailDataSet = mergeReleaseRecord(recordDataSet.copy(), supplierIdSet, balIdMap, releaseRule,
          releaseRuleDataSetCopy);
      // A null aggregate list is passed because detail rows carry every match key.
      List<RecordData> recordDatas = buildReleaseRecordData(recordDetailDataSet, null);
      logger.info("matchReleaseRecord=====recordMap.size()==" + recordDatas.size());
      // One list is shared by all entries; records fully used by an entry are removed from it,
      // partly used ones keep their reduced quantities for the next entry.
      for (RecordBillEntryModel entry : entryList) {
        createReleaseRecord(releaseList, entry, dt, recordDatas, bOTPEntryIdMap);
      }
      return releaseList;
    }
    /**
     * 汇总预留下推逻辑
     * @param releaseRuleDataSet
     * @param recordDataSet
     * @param bOTPEntryIdMap
     * @return
     */
    private List<DynamicObject> dealAggReleaseList(DataSet releaseRuleDataSet, DataSet recordDataSet,
        Map<Object, List<Object>> bOTPEntryIdMap) {
      // Same flow as dealReleaseList, but rows join the aggregate table on aggregateid and only
      // aggregate fields are compared.
      List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
      // 收集期初编号，用于查询物料信息
      Set<String> supplierIdSet = new HashSet<>(16);
      // 获取对应的期初和预留的关系map
      getReleaseBalIdMap(recordDataSet.copy(), supplierIdSet);
      if (supplierIdSet.isEmpty()) {
        return releaseList;
      }
      MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
      List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
      // 关联汇总，预留记录，取出pkvalue，查询对压条件
      DataSet recordDetailDataSet = mergeReleaseRecordForAgg(recordDataSet.copy(), aggregateField, releaseRule, releaseRuleDataSet);
      List<RecordData> recordDatas = buildReleaseRecordData(recordDetailDataSet, aggregateField);
      logger.info("matchReleaseRecord=====recordMap.size()==" + recordDatas.size());
      for (RecordBillEntryModel entry : entryList) {
        createReleaseRecord(releaseList, entry, dt, recordDatas, bOTPEntryIdMap);
      }
      return releaseList;
    }
    /**
     * 下推按指定预留对象优先下推
     * @param entryList
     * @return
     */
    private List<Long> selectReleaseObjList(List<RecordBillEntryModel> entryList) {
      // Several entries of one bill add the same bill id more than once, which the in-filter
      // tolerates.
      List<Long> billIdList = new ArrayList<>(entryList.size());
      for (RecordBillEntryModel recordBillEntryModel : entryList) {
        billIdList.add(recordBillEntryModel.getBillId());
      }
      List<Long> reserveObjList = null;
      // 用于下推单获取是否单据所选对象存在预留记录
      if (selectKey != null) {
        String[] objects = new String[selectKey.size()];
        selectKey.toArray(objects);
        String selectKeyString = StringUtils.join(objects, ",");
        QFilter filter = new QFilter("id", "in", billIdList);
        Map<Object, DynamicObject> dynamicObjectMap =
            BusinessDataServiceHelper.loadFromCache(formId, selectKeyString, filter.toArray());
        reserveObjList = new ArrayList<>(dynamicObjectMap.size());
        long pkValue = 0L;
        for (Map.Entry<Object, DynamicObject> dynamicObjectEntry : dynamicObjectMap.entrySet()) {
          for (String select : selectKey) {
            // Each selected field is read as a reference and its primary key cast to Long, so
            // referenced objects must use Long keys; an object referenced by several bills is
            // listed several times.
            DynamicObject reserveObjDyn = dynamicObjectEntry.getValue().getDynamicObject(select);
            if (reserveObjDyn != null) {
              pkValue = (Long) reserveObjDyn.getPkValue();
              reserveObjList.add(pkValue);
            }
          }
        }
      }
      // null when selectKey is null, so callers check for both null and empty.
      return reserveObjList;
    }
	/**
     * 记录下推指定对象分录字段
	 * @param releaseRule
	 */
	private void recordSelectFields(DynamicObject releaseRule) {
    	// The rule's entryentity rows give object type priorities and its objresentity rows give
    	// the release bill fields that name reserve objects.
    	DynamicObjectCollection sortEntry = releaseRule.getDynamicObjectCollection("entryentity");
    	DynamicObjectCollection matObjEntry = releaseRule.getDynamicObjectCollection("objresentity");
    	// Both are recreated on every call, so a second call replaces rather than adds to the
    	// earlier values.
    	ruleObjSortKeyMap = new HashMap<>(sortEntry.size());
    	selectKey = new HashSet<>(matObjEntry.size());
    	if (sortEntry.size() > 0) {
    		for (DynamicObject rule : sortEntry) {
    			ruleObjSortKeyMap.put(rule.getString("releasetype"), rule.getString("priority"));
    		}
    	}
    	if (matObjEntry.size() > 0) {
    		for (DynamicObject matObj : matObjEntry) {
    			selectKey.add(matObj.getString("releasebillfield_no"));
    		}
		}
	}
	/**
	 * 分类、预留字段排序合并
	 * @param recordDataSet
	 * @param supplierIdSet
	 * @param balIdMap
	 * @param releaseRule
	 * @param releaseRuleDataSet
	 * @return
	 */
	private DataSet mergeReleaseRecord(DataSet recordDataSet, Set<String> supplierIdSet,
			Map<String, Set<Object>> balIdMap, DynamicObject releaseRule, DataSet releaseRuleDataSet) {
		// Balance rows for all balance forms, deduplicated so a balance entry shared by several
		// reserve records does not multiply the inner join.
		DataSet supplierDataSet = getReleaseSupplierDataSet(supplierIdSet, balIdMap);
		supplierDataSet = supplierDataSet.distinct();
		// 排序分类
		String resTypeSort = releaseRule.getString("reservetyperelord");
		// One slot for reserve method plus one per sort key; resPriority has an extra slot for
		// object priority. Example: two sort keys give arrays of 3 and 4.
		String[] sortArray = new String[ruleSortKeyMap.size() + 1];
		String[] resPriority = new String[ruleSortKeyMap.size() + 2];
		if ("1".equals(resTypeSort)) {
			sortArray[0] = "reservemethod asc";
			resPriority[0] = "reservemethod asc";
		} else {
			sortArray[0] = "reservemethod desc";
			resPriority[0] = "reservemethod desc";
		}
        // 排序对象
        if (ruleObjSortKeyMap != null && releaseRuleDataSet != null) {
			// Set only when a rule data set is given; otherwise resPriority is never used.
			resPriority[1] = "priority asc";
		}
        int i = 0;
        // 排序规则
        for (Map.Entry<String, String> ruleSortEntry : ruleSortKeyMap.entrySet()) {
            String key = ruleSortEntry.getKey();
            // Quantity sort keys take the inv prefix because getReleaseSupplierDataSet selects
            // balance quantities under those aliases, leaving qty, base_qty and qty2nd to the
            // reserve record. Example: "qty desc" becomes "invqty desc".
            if ("qty".equals(key) || "base_qty".equals(key)
                || "qty2nd".equals(key)) {
                key = "inv" + key;
            }
            sortArray[i + 1] = key + " " + ruleSortEntry.getValue();
            resPriority[i + 2] = key + " " + ruleSortEntry.getValue();
            i++;
        }
		// The inner join keeps only reserve records whose bal_entryid matches a balance row's
		// barId, so records without a balance row drop out; the sort fixes the order in which
		// createReleaseRecord consumes records.
		recordDataSet =
				recordDataSet
						.join(supplierDataSet, JoinType.INNER).on("bal_entryid", "barId")
						.select(recordDataSet.getRowMeta().getFieldNames(), supplierDataSet.getRowMeta().getFieldNames())
						.finish()
						.orderBy(sortArray);
		// The left join keeps records whose object type has no priority row; the second sort puts
		// object priority right after reserve method and before the rule's sort fields.
		if (ruleObjSortKeyMap != null && releaseRuleDataSet != null) {
        	recordDataSet =
        		recordDataSet.join(releaseRuleDataSet, JoinType.LEFT).on("reserveobjtype", "releasetype")
            		.select(recordDataSet.getRowMeta().getFieldNames(), releaseRuleDataSet.getRowMeta().getFieldNames())
            		.finish()
            		.orderBy(resPriority);
        }
		return recordDataSet;
	}
	/**
	 * 汇总表和预留记录合并
	 * @param recordDataSet
	 * @param aggregateField
	 * @param releaseRule
	 * @param releaseRuleDataSet
	 * @return
	 */
	private DataSet mergeReleaseRecordForAgg(DataSet recordDataSet, List<String> aggregateField,
	        DynamicObject releaseRule, DataSet releaseRuleDataSet) {
	  // Aggregate records join the reserve aggregate table rather than a balance form.
	  String balNum = "msmod_reserveaggre";
	  DataSet supplierDataSet = getAggregateDataSet(recordDataSet.copy(), aggregateField, balNum);
	  // 排序分类
      String resTypeSort = releaseRule.getString("reservetyperelord");
      // Sort arrays are sized for all sort keys but filled only for aggregate fields, which can
      // leave trailing nulls.
      String[] sortArray = new String[ruleSortKeyMap.size() + 1];
      String[] resPriority = new String[ruleSortKeyMap.size() + 2];
      if ("1".equals(resTypeSort)) {
        sortArray[0] = "reservemethod asc";
        resPriority[0] = "reservemethod asc";
      } else {
        sortArray[0] = "reservemethod desc";
        resPriority[0] = "reservemethod desc";
      }
      // 排序对象
      if (ruleObjSortKeyMap != null && releaseRuleDataSet != null) {
        resPriority[1] = "priority asc";
      }
      // 排序规则
      int i = 0;
      // Only sort keys that are aggregate fields are used, since the aggregate select has no other
      // columns. Example: sort keys a and b with only b aggregate give sortArray of "reservemethod
      // asc", "b way" and null.
      for (Map.Entry<String, String> ruleSortEntry : ruleSortKeyMap.entrySet()) {
        if (aggregateField.contains(ruleSortEntry.getKey())) {
          sortArray[i + 1] = ruleSortEntry.getKey() + " " + ruleSortEntry.getValue();
          resPriority[i + 2] = ruleSortEntry.getKey() + " " + ruleSortEntry.getValue();
          i++;
        }
      }
      // 数组中存在null会导致排序报错，重新生成数组
      List<String> sortField = new ArrayList<>(16);
      // The compaction also drops resPriority[1] when no priority sort was set.
      List<String> resField = new ArrayList<>(16);
      for (int x = 0; x < resPriority.length; x++) {
        if (resPriority[x] != null) {
          resField.add(resPriority[x]);
        }
      }
      for (int x = 0; x < sortArray.length; x++) {
        if (sortArray[x] != null) {
          sortField.add(sortArray[x]);
        }
      }
      // The inner join on aggregateid keeps only records whose aggregate row was found.
      recordDataSet =
          recordDataSet.join(supplierDataSet, JoinType.INNER).on("aggregateid", "barId")
              .select(recordDataSet.getRowMeta().getFieldNames(), supplierDataSet.getRowMeta().getFieldNames()).finish()
              .orderBy(sortField.toArray(new String[sortField.size()]));

      // Same priority join as in mergeReleaseRecord, skipped when no rule data set was passed.
      if (ruleObjSortKeyMap != null && releaseRuleDataSet != null) {
        recordDataSet =
            recordDataSet.join(releaseRuleDataSet, JoinType.LEFT).on("reserveobjtype", "releasetype")
                .select(recordDataSet.getRowMeta().getFieldNames(), releaseRuleDataSet.getRowMeta().getFieldNames())
                .finish().orderBy(resField.toArray(new String[resField.size()]));
      }
      return recordDataSet;
	}
	/**
	 * 获取汇总表里面需要的字段
	 * @param recordDataSet
	 * @param aggregateField
	 * @param balNum
	 * @return
	 */
	private DataSet getAggregateDataSet(DataSet recordDataSet, List<String> aggregateField, String balNum) {
		// Builds one select for the aggregate table and queries the rows for the records'
		// aggregate ids.
		Map<String, String> billSelectSqlMap = new HashMap<>(16);
		// Column map of the aggregate table against the standard inventory fields, used to resolve
		// each key to an aggregate column.
		ColsMap colsMap = ColsMapHelper.findBillColMaps(balNum, "msmod_std_inv_field");
		StringBuilder supplierSelectField = new StringBuilder();
		// barId is the join key used by mergeReleaseRecordForAgg.
		supplierSelectField.append("id as barId");
		// 获取物料批号等信息
		for (String matchKey : ruleMatchKeyMap.keySet()) {
			if (aggregateField.contains(matchKey)) {
				supplierSelectField.append(',').append(colsMap.getByBalCol(matchKey)).append(" as ").append(matchKey);
			}
		}
		// 获取单位和基础单位
    for (String unitKey : unitKeys) {
      // Unit columns already selected above, as aggregate match or sort keys, are skipped, so the
      // same alias is not added twice.
      if (ruleMatchKeyMap.containsKey(unitKey) && aggregateField.contains(unitKey)) {
        continue;
      }
      if (ruleSortKeyMap.containsKey(unitKey) && aggregateField.contains(unitKey)) {
        continue;
      }
      supplierSelectField.append(',').append(colsMap.getByBalCol(unitKey)).append(" as ").append(unitKey);
    }
		// 获取排序信息
		for (Map.Entry<String, String> ruleSortEntry : ruleSortKeyMap.entrySet()) {
			String sortKey = ruleSortEntry.getKey();
			// Sort keys already selected as match keys, or outside the aggregate fields, are
			// skipped so no alias repeats and no missing column is asked for.
			if (ruleMatchKeyMap.containsKey(sortKey) || !aggregateField.contains(sortKey)) {
				continue;
			}
			supplierSelectField.append(',').append(colsMap.getByBalCol(sortKey)).append(" as ").append(sortKey);
		}
      billSelectSqlMap.put(balNum, supplierSelectField.toString());
      // All aggregate ids sit under the one table name, which queryObjData pairs with the select
      // string by the same key.
      Map<String, Set<Object>> balIdMap = getAggregateBalIdMap(recordDataSet, balNum);
		return ReserveHelper.queryObjData(
				this.getClass().getName() + ":getReleaseSupplierDataSet", balIdMap, billSelectSqlMap);
	}

    /**
     * 获取预留记录对应的汇总表map
     * @param recordDataSet
     * @param balNum
     * @return
     */
    private Map<String, Set<Object>> getAggregateBalIdMap(DataSet recordDataSet, String balNum) {
        // Rows with a null or zero aggregateid are skipped; the data set passed in is read to the
        // end.
        Map<String, Set<Object>> balIdMap = new HashMap<>(16);
        while (recordDataSet.hasNext()) {
            Row next = recordDataSet.next();
            if (next.get("aggregateid") != null
                    && next.getLong("aggregateid").longValue() != 0L) {
                Set<Object> balIds = balIdMap.get(balNum);
                if (balIds == null) {
                    balIds = new HashSet<>(16);
                    balIdMap.put(balNum, balIds);
                }
                balIds.add(next.get("aggregateid"));
            }
        }
        return balIdMap;
    }

	/**
	 * 获取预留记录对应的期初map
	 * @param recordSetCopy
	 * @param supplierIdSet
	 * @return
	 */
	private Map<String, Set<Object>> getReleaseBalIdMap(DataSet recordSetCopy, Set<String> supplierIdSet) {
        // Reads the given copy to the end: each bal_obj is a balance form id, added to
        // supplierIdSet and used as key for the set of its bal_id values. Example: rows (A,1),
        // (A,2), (B,7) give A to {1,2}, B to {7} and supplierIdSet {A,B}.
        Map<String, Set<Object>> balIdMap = new HashMap<>(16);
        while (recordSetCopy.hasNext()) {
            Row next = recordSetCopy.next();
            String balNum = next.getString("bal_obj");
            supplierIdSet.add(balNum);
            Set<Object> balIds = balIdMap.get(balNum);
            if (balIds == null) {
                balIds = new HashSet<>(16);
                balIdMap.put(balNum, balIds);
            }
            balIds.add(next.get("bal_id"));
        }
        return balIdMap;
	}
	
	/**
	 * 获取期初的物料和批号等属性（支持分类的）
	 * 
	 * @param supplierIdSet 期初编号
	 * @param balIdMap 
	 * @return 带关联期初的预留下推记录
	 */
	private DataSet getReleaseSupplierDataSet(Set<String> supplierIdSet, Map<String, Set<Object>> balIdMap) {
        // Column maps for every balance form; each form gets its own select string keyed by form
        // id.
        Map<String, ColsMap> supplierColsMap =
                ColsMapHelper.findBillColMaps(supplierIdSet, "msmod_std_inv_field");
        Map<String, String> billSelectSqlMap = new HashMap<>(16);
		for (Map.Entry<String, ColsMap> entry : supplierColsMap.entrySet()) {
			String formId = entry.getKey();
			ColsMap colsMap = entry.getValue();
			StringBuilder supplierSelectField = new StringBuilder();
			MainEntityType dt = MetadataServiceHelper.getDataEntityType(formId);
			// Whether the balance form has the entry named by its column map decides the join key:
			// the entry id when it does, the header id otherwise.
			IDataEntityProperty property = dt.getProperty(colsMap.getBalColMap().get("billentry"));
            if (property == null) {
                // 分类没有单据分录直接从主表取
                supplierSelectField.append("id as barId");
            } else {
                supplierSelectField.append(colsMap.getBalColMap().get("billentry")).append(".id as barId");
            }
			for (String matchKey : ruleMatchKeyMap.keySet()) {
				// Balance quantities take the inv prefix so they do not clash with the reserve
				// record's own quantity columns in the join's select list.
				if ("qty".equals(matchKey) || "base_qty".equals(matchKey)
				    || "qty2nd".equals(matchKey)) {
					supplierSelectField.append(',').append(colsMap.getByBalCol(matchKey)).append(" as ")
                        .append("inv").append(matchKey);
				} else {
					supplierSelectField.append(',').append(colsMap.getByBalCol(matchKey)).append(" as ")
							.append(matchKey);
				}
			}
			// 获取排序信息,过滤掉有条件过滤的
			for (Map.Entry<String, String> ruleSortEntry : ruleSortKeyMap.entrySet()) {
				String sortKey = ruleSortEntry.getKey();
				// Sort keys that are also match keys are already in the select.
				if (ruleMatchKeyMap.containsKey(sortKey)) {
					continue;
				}
				if ("qty".equals(sortKey) || "base_qty".equals(sortKey)
				    || "qty2nd".equals(sortKey)) {
					supplierSelectField.append(',').append(colsMap.getByBalCol(sortKey)).append(" as ")
						.append("inv").append(sortKey);
				} else {
					supplierSelectField.append(',').append(colsMap.getByBalCol(sortKey)).append(" as ")
							.append(sortKey);
				}
			}

			// Unit columns are needed by buildReleaseRecordData; one already selected as a match
			// or sort key is skipped so no alias appears twice.
			for (String unitKey : unitKeys) {
				if (ruleMatchKeyMap.containsKey(unitKey)) {
					continue;
				}
				if (ruleSortKeyMap.containsKey(unitKey)) {
					continue;
				}
				supplierSelectField.append(",").append(colsMap.getByBalCol(unitKey)).append(" as ").append(unitKey);
			}
			billSelectSqlMap.put(formId, supplierSelectField.toString());
		}
		// Rows for every balance form come back in one data set.
		return ReserveHelper.queryObjData(this.getClass().getName() + ":getReleaseSupplierDataSet", balIdMap,
				billSelectSqlMap);
	}
	
	/**
	 * 按规则下推创建预留记录
	 * @param releaseRecordList
	 * @param entry
	 * @param dt
	 * @param recordDatas
	 * @param bOTPEntryIdMap
	 */
	private void createReleaseRecord(List<DynamicObject> releaseRecordList, RecordBillEntryModel entry, MainEntityType dt,
			List<RecordData> recordDatas, Map<Object, List<Object>> bOTPEntryIdMap) {
		// Works on absolute values so negative entry quantities are released the same way; the
		// entry's signed quantities are moved toward zero separately below.
		BigDecimal baseQty = entry.getBaseQty().abs();
		BigDecimal qty = entry.getQty().abs();
		BigDecimal qty2nd = entry.getQty2nd().abs();
		// Records are visited in sort order; the iterator allows removing used-up records from the
		// list shared with later entries.
		Iterator<RecordData> it = recordDatas.iterator();
		DynamicObject releaseRecord;
        // Field metadata of the standard inventory form, passed to isMatch with every record.
        Map<String, IDataEntityProperty> invFieldMap = MetadataServiceHelper.getDataEntityType("msmod_std_inv_field").getAllFields();
		while (it.hasNext()) {
			RecordData record = it.next();
			 // Once both base and unit quantity are used up the entry stops, and the remaining
			 // records stay for later entries.
			 if (baseQty.compareTo(BigDecimal.ZERO) == 0 && qty.compareTo(BigDecimal.ZERO) == 0) {
				 // 基础数量和qty都为0不下推
				 logger.info("createReleaseRecord==zero===return ");
				 return;
			 }
			 // Records that fail isMatch stay untouched in the list for other entries.
			 if (!entry.isMatch(ruleMatchKeyMap.keySet(), entry.getEntryId(), record, bOTPEntryIdMap, invFieldMap)) {
				 continue;
			 }
			 Long releaseId = record.getReleaseId();
			 releaseRecord = (DynamicObject) dt.createInstance();
			 releaseRecordList.add(releaseRecord);
			 // releaseId is set only when the record carries one; otherwise id is left as created.
			 if (releaseId != null) {
			 	releaseRecord.set("id", releaseId);
			 }
			 releaseRecord.set("reserve_record", record.getPkValue());
			 releaseRecord.set("release_type", "release");
			 releaseRecord.set("bill_obj", record.getBillObjId());
			 releaseRecord.set("billid", entry.getBillId());
			 releaseRecord.set("entryid", entry.getEntryId());
			 BigDecimal reserveBaseQty = record.getBaseQty();
			 BigDecimal reserveQty = record.getQty();
			 BigDecimal reserveQty2nd = record.getQty2nd();
			 // Base quantity released is the smaller of the entry's remainder and the record's.
			 // Example: entry 10 and record 4 give 4; entry 3 and record 4 give 3.
			 BigDecimal baseSubQty = setReleaseQty(baseQty, releaseRecord, reserveBaseQty, "base_qty");

            // The signed entry quantity moves toward zero: 10 with 4 taken becomes 6, and -10
            // becomes -6.
            if (BigDecimal.ZERO.compareTo(entry.getBaseQty()) < 0) {
                entry.setBaseQty(entry.getBaseQty().subtract(baseSubQty));
            } else {
                entry.setBaseQty(entry.getBaseQty().add(baseSubQty));
			}
			 baseQty = baseQty.subtract(baseSubQty);
			 // A zero remainder means the record is used up; anything above zero means the entry
			 // ran out first.
			 reserveBaseQty = reserveBaseQty.subtract(baseSubQty);
			// 第一种情况：该预留记录的基础数量被下完
			if (reserveBaseQty.compareTo(BigDecimal.ZERO) == 0) {
				// The whole record is used, so its unit and second quantities are released as they
				// stand, without conversion.
				releaseRecord.set("qty", reserveQty);
				releaseRecord.set("qty2nd", reserveQty2nd);
				qty = qty.subtract(reserveQty);
				qty2nd = qty2nd.subtract(reserveQty2nd);
                if (BigDecimal.ZERO.compareTo(entry.getQty()) < 0) {
                    entry.setQty(entry.getQty().subtract(reserveQty));
                } else {
                    entry.setQty(entry.getQty().add(reserveQty));
                }
                if (BigDecimal.ZERO.compareTo(entry.getQty2nd()) < 0) {
                    entry.setQty2nd(entry.getQty2nd().subtract(reserveQty2nd));
                } else {
                    entry.setQty2nd(entry.getQty2nd().add(reserveQty2nd));
                }
				// 下完之后把记录删掉
				it.remove();
			// 第二种情况：没被下完，reserveBaseQty不等于0，需要按基础单位下
			} else {
				// 首先获取该单据单位转基础单位的转换率，将出库单数量乘上从而获得预留记录对应的出库数量
				BigDecimal subQty = convRate.getSrcQty(baseSubQty, record
                        .getMaterialId(), record.getUnitId(), record.getBaseUnitId());
          // 数量为空时按0处理
          if (reserveQty == null) {
            reserveQty = BigDecimal.ZERO;
          }
          // The converted quantity is capped at what the record still holds in its own unit.
          if (reserveQty.compareTo(subQty) <= 0) {
            releaseRecord.set("qty", reserveQty);
          } else {
            releaseRecord.set("qty", subQty);
          }
          if (reserveQty2nd == null) {
            reserveQty2nd = BigDecimal.ZERO;
          }
				// Second quantity released is the smaller of the entry's remaining second quantity
				// and the record's.
				BigDecimal subQty2nd = setReleaseQty(qty2nd, releaseRecord, reserveQty2nd, "qty2nd");
				if (reserveQty2nd.compareTo(subQty2nd) <= 0) {
					releaseRecord.set("qty2nd", reserveQty2nd);
				} else {
					releaseRecord.set("qty2nd", subQty2nd);
				}
                // 这里会存在预留记录使用单位和期初使用单位不一致，一个会把预留的qty字段扣成负数。
                record.setBaseQty(reserveBaseQty);
                // Remaining unit and second quantities are floored at zero, so the record never
                // carries a negative remainder to the next entry.
                BigDecimal remainQty = reserveQty.subtract(subQty);
                if (BigDecimal.ZERO.compareTo(remainQty) > 0) {
                    remainQty = BigDecimal.ZERO;
				}
				record.setQty(remainQty);
                BigDecimal remainQty2nd = reserveQty2nd.subtract(subQty2nd);
                if (BigDecimal.ZERO.compareTo(remainQty2nd) > 0) {
                    remainQty2nd = BigDecimal.ZERO;
				}
                record.setQty2nd(remainQty2nd);
                // Entry remainders drop by the converted amount subQty; the record keeps its
                // reduced quantities and stays in the list for the next entry.
                qty = qty.subtract(subQty);
				qty2nd = qty2nd.subtract(subQty2nd);
                if (BigDecimal.ZERO.compareTo(entry.getQty()) < 0) {
                    entry.setQty(entry.getQty().subtract(subQty));
                } else {
                    entry.setQty(entry.getQty().add(subQty));
                }
                if (BigDecimal.ZERO.compareTo(entry.getQty2nd()) < 0) {
                    entry.setQty2nd(entry.getQty2nd().subtract(subQty2nd));
                } else {
                    entry.setQty2nd(entry.getQty2nd().add(subQty2nd));
				}
			}
        }
	}

    /**
     * 撤销时匹配下推预留记录
     * @return
     */
    public List<DynamicObject> matchUnReleaseRecord() {
        // The reversal path needs no release rule, since initModel leaves the key maps empty for a
        // null rule.
        if (colsMap == null) {
            initModel();
        }
        // Existing release records are read before the empty check; with no entries they are
        // simply unused.
        Map<Long, List<RecordData>> recordMap = getReleaseRecord4Entry();
        List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
        if (entryList.isEmpty()) {
            return releaseList;
        }
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
        for (RecordBillEntryModel entry : entryList) {
            createUnReleaseRecord(releaseList, entry, dt, recordMap);
        }
        logger.info("RecordReleaseModle createUnReleaseRecord==releaseList.size()===" + releaseList.size());
        return releaseList;
    }

	/**
	 * 撤销下推
	 * @param releaseRecordList 下推预留记录的集合
	 * @param entry 来源单据信息
	 * @param dt
	 * @param recordMap 本次来源单据对应的下推预留记录的map
	 */
	private void createUnReleaseRecord(List<DynamicObject> releaseRecordList, RecordBillEntryModel entry,
			MainEntityType dt, Map<Long, List<RecordData>> recordMap) {
		// Quantities are absolute; unlike createReleaseRecord, the entry's own quantities are not
		// changed here.
		BigDecimal baseQty = entry.getBaseQty().abs();
        BigDecimal qty = entry.getQty() == null ? BigDecimal.ZERO : entry.getQty().abs();
        BigDecimal qty2nd = entry.getQty2nd() == null ? BigDecimal.ZERO : entry.getQty2nd().abs();
		// Entries with no active release record produce nothing.
		List<RecordData> records = recordMap.get(entry.getEntryId());
		if (records == null) {
			return;
		}
		Iterator<RecordData> it = records.iterator();
		DynamicObject releaseRecord = null;
		while (it.hasNext()) {
			RecordData record = it.next();
			// Only base quantity ends the loop here; unit quantity is not checked.
			if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
				// 基础数量为0不下推
				return;
			}
			Long releaseId = record.getReleaseId();
			releaseRecord = (DynamicObject) dt.createInstance();
			releaseRecordList.add(releaseRecord);
			// id is the existing release record's id, so the new object stands for that release
			// row; op is set to audit.
			releaseRecord.set("id", releaseId);
			releaseRecord.set("reserve_record", record.getPkValue());
			releaseRecord.set("release_type", "release");
			releaseRecord.set("bill_obj", record.getBillObjId());
			releaseRecord.set("billid", entry.getBillId());
			releaseRecord.set("entryid", entry.getEntryId());
			releaseRecord.set("op", "audit");
			BigDecimal reserveBaseQty = record.getBaseQty();
			BigDecimal reserveQty = record.getQty();
			BigDecimal reserveQty2nd = record.getQty2nd();
			// Base quantity reversed is capped by the release record's base quantity. Example:
			// entry 5 with release rows of 3 and 4 gives 3, then 2.
			BigDecimal baseSubQty = setReleaseQty(baseQty, releaseRecord, reserveBaseQty, "base_qty");
			baseQty = baseQty.subtract(baseSubQty);
			reserveBaseQty = reserveBaseQty.subtract(baseSubQty);
			// 第一种情况：该预留记录的基础数量被下完
			if (reserveBaseQty.compareTo(BigDecimal.ZERO) == 0) {
				releaseRecord.set("qty", reserveQty);
				releaseRecord.set("qty2nd", reserveQty2nd);
				qty = qty.subtract(reserveQty);
				qty2nd = qty2nd.subtract(reserveQty2nd);
				// 下完之后把记录删掉
				it.remove();
				// 第二种情况：没被下完，reserveBaseQty不等于0，需要按基础单位下
			} else {
				// 首先获取该单据单位转基础单位的转换率，将出库单数量乘上从而获得预留记录对应的出库数量
				BigDecimal subQty = convRate.getSrcQty(baseSubQty, record
                        .getMaterialId(), record.getUnitId(), record.getBaseUnitId());
				// In the partial case the converted quantity is used without a cap and the release
				// record's remainders are not floored.
				releaseRecord.set("qty", subQty);
				BigDecimal subQty2nd = setReleaseQty(qty2nd, releaseRecord, reserveQty2nd, "qty2nd");
				record.setBaseQty(reserveBaseQty.subtract(baseSubQty));
				record.setQty(reserveQty.subtract(subQty));
				record.setQty2nd(reserveQty2nd.subtract(subQty2nd));
				qty = qty.subtract(subQty);
				qty2nd = qty2nd.subtract(subQty2nd);
			}
		}
	}

	/**
	 * 通过来源单据的分录内码，获取下推预留记录，形成相关map
	 * @return
	 */
	private Map<Long, List<RecordData>> getReleaseRecord4Entry() {
		// Groups active release records of these bills by source entry id; only rows of this form
		// with base quantity above zero count.
		Map<Long, List<RecordData>> recordMap = new HashMap<>(16);
		QFilter recordFilter = new QFilter("billid", "in", ids);
		recordFilter = recordFilter.and(new QFilter("base_qty", ">", BigDecimal.ZERO));
		recordFilter = recordFilter.and(new QFilter("bill_obj", "=", formId));
		DataSet recordDatas = QueryServiceHelper.queryDataSet(
				this.getClass().getName() + ":getReleaseRecord4Entry", "msmod_release_record",
				"id,reserve_record,entryid,base_qty,qty,qty2nd", recordFilter.toArray(), null);
		while (recordDatas.hasNext()) {
			Row next = recordDatas.next();
			Long entryId = next.getLong("entryid");
			List<RecordData> records = recordMap.get(entryId);
			if (records == null) {
                records = new ArrayList<RecordData>(16);
				recordMap.put(entryId, records);
			}
			RecordData record = new RecordData();
			// pkValue holds the reserve record and releaseId the release row itself, whereas
			// buildReleaseRecordData puts the reserve record id in pkValue and sets no releaseId.
			record.setPkValue(next.getLong("reserve_record"));
			record.setReleaseId(next.getLong("id"));
			record.setEntryId(entryId);
			record.setBillObjId(formId);
			record.setBaseQty(next.getBigDecimal("base_qty"));
			record.setQty(next.getBigDecimal("qty"));
			record.setQty2nd(next.getBigDecimal("qty2nd"));
			records.add(record);
		}
		recordDatas.close();
		return recordMap;
	}
	
	/**
	 * Sets the field named releaseQty to the smaller of the two amounts and returns it. Example: 6
	 * and 4 give 4. Both amounts must be non-null.
	 */
	private static BigDecimal setReleaseQty(BigDecimal qty, DynamicObject releaseRecord, BigDecimal reserveBaseQty,
			String releaseQty) {
		BigDecimal subQty = reserveBaseQty.min(qty);
		releaseRecord.set(releaseQty, subQty);
		return subQty;
	}
	
	/**
	 * 根据预留转移记录匹配下推预留记录
	 * @param releaseRuleDataSet 
	 * @return
	 */
	public List<DynamicObject> matchTransReleaseRecord(DataSet releaseRuleDataSet) {
		// Matches through reserve transfers: reserve records named as afrecordid on transfers of
		// the source bills, plus method "2" records of referenced objects.
		if (colsMap == null) {
			initModel();
		}
        List<DynamicObject> releaseList = new ArrayList<>(entryList.size());
		if (entryList.isEmpty()) {
			return releaseList;
		}
		// 收集来源单据分录内码
		Set<Long> outEntryIDset = new HashSet<>(entryList.size());
		Map<String, String> balColMap = colsMap.getBalColMap();
		String entryName = balColMap.get("entryentity");
		for (RecordBillEntryModel recordBillEntryModel : entryList) {
			outEntryIDset.add(recordBillEntryModel.getEntryId());
		}
		Set<Object> srcIds = ReserveHelper.getBotpLinkBillIds(formId, ids.toArray(new Long[ids.size()]));
        Map<Object, List<Object>> bOTPEntryIdMap = ReserveHelper.getBotpUpPath4EntryId(formId, entryName,
				outEntryIDset.toArray(new Long[outEntryIDset.size()]), ids.toArray(new Long[ids.size()]));
		// Transfers are found by source bill id; their afrecordid values name the reserve records
		// that may be released.
		QFilter transFilter = new QFilter("billid", "in", srcIds);
		DataSet trans = QueryServiceHelper.queryDataSet(
				this.getClass().getName() + ":matchTransReleaseRecord",
                "msmod_reservetrans", "afrecordid", transFilter.toArray(), null);
		Set<Long> reserveIds = new HashSet<>(16);
		trans.forEach(v -> reserveIds.add(v.getLong("afrecordid")));
		trans.close();
		// No transfer means no candidates, even if object-based records would exist.
		if (reserveIds.isEmpty()) {
			return releaseList;
		}
    String fieldSet = "id,bal_obj,bal_id,billentry_id,base_qty,qty,qty2nd,aggregateid,reservemethod,reserveobjtype,bal_entryid";
		// Must run before selectReleaseObjList, which reads selectKey; releaseRule must be
		// non-null.
		recordSelectFields(releaseRule);
		List<Long> reserveObjList = selectReleaseObjList(entryList);
		QFilter recordFilter = new QFilter("id", "in", reserveIds);
		// 指定预留对象的记录一并查询
		if (reserveObjList != null && reserveObjList.size() != 0) {
			// The object condition, with the method "2" restriction, is an alternative to the
			// transfer-id condition; the base-quantity and predict conditions below hold for both.
			recordFilter.or(new QFilter("reserveobj", "in", reserveObjList).and("reservemethod", "=", "2"));
    }
		recordFilter = recordFilter.and(new QFilter("base_qty", ">", BigDecimal.ZERO));
		// Predicted reserve records are left out, a condition matchReleaseRecord does not apply.
		recordFilter = recordFilter.and(new QFilter("ispredict", "=", Boolean.FALSE));
    DataSet recordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ":matchReleaseRecord",
        "msmod_reserve_record", fieldSet, recordFilter.toArray(), null);
		Set<String> supplierIdSet = new HashSet<>(16);
		// Unlike matchReleaseRecord, the set is not split by bal_id before the detail merge.
		Map<String, Set<Object>> balIdMap = getReleaseBalIdMap(recordDataSet.copy(), supplierIdSet);
		if (supplierIdSet.isEmpty()) {
			recordDataSet.close();
			return releaseList;
		}
		MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
		// 关联分类，预留记录，取出pkvalue，查询对压条件，屏蔽掉不可下推
		DataSet recordDetailDataSet = mergeReleaseRecord(recordDataSet.copy(), supplierIdSet, balIdMap, releaseRule,
				releaseRuleDataSet == null ? null : releaseRuleDataSet.copy());
		// A null aggregate list copies every match key into the records' params.
		List<RecordData> recordDatas = buildReleaseRecordData(recordDetailDataSet, null);
        logger.info("matchReleaseRecord=====recordMap.size()==" + recordDatas.size());
		// Entries consume the detail records first, matched on every key.
		for (RecordBillEntryModel entry : entryList) {
			createReleaseRecord(releaseList, entry, dt, recordDatas, bOTPEntryIdMap);
        }
		// With aggregation on, the aggregate records (bal_id 0) follow. They carry only the
		// aggregate fields, so they are matched on those keys alone.
		DataSet aggRecordDataSet = recordDataSet.copy().filter("bal_id ==0");
		// Aggregate rows are processed only when aggregation is on; the entries continue from the
		// quantities the detail pass left.
		if (ReserveAggregateHelper.isAggregate() && aggRecordDataSet.hasNext()) {
		    List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
            // 去掉不属于汇总字段的匹配条件
            ruleMatchKeyMap.keySet().retainAll(aggregateField);
            // 关联汇总，预留记录，取出pkvalue，查询对压条件
            DataSet recordAggDataSet = mergeReleaseRecordForAgg(aggRecordDataSet, aggregateField, releaseRule, releaseRuleDataSet);
            List<RecordData> aggRecordDatas = buildReleaseRecordData(recordAggDataSet, aggregateField);
            for (RecordBillEntryModel entry : entryList) {
                createReleaseRecord(releaseList, entry, dt, aggRecordDatas, bOTPEntryIdMap);
            }
        }
        // Closing the base set after all copies have been read.
        recordDataSet.close();
        return releaseList;
    }

}
