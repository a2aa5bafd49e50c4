/*
 * Holds the state for one reserve run on a demand bill: the bill, its reserve scheme, the
 * aggregation settings, the reserve type and the result objects that strategies fill in. Each
 * constructor first runs the no-argument one to create an empty bill result and extension map,
 * then sets the bill and scheme and stamps the result with the bill id. Field mappings for demand
 * and supply forms are cached in one map keyed by form id. The standard request bill reads its own
 * fields directly, while any other form goes through its demand mapping. Entry rows are gathered
 * lazily and may be filtered by material inventory settings. They are then turned into entry
 * parameters whose quantity stores combine current demand with quantities taken from earlier
 * reserve and release records.
 */
package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;

import org.apache.commons.lang3.StringUtils;

public class ReserveContext {

    /** (币别、计量)单位转换的上下文信息 */
    private ConvRateContext convRate = new ConvRateContext();

    /**
     * 预留方案信息
     */
    private DynamicObject scheme;

    /**
     * 预留方案过滤条件
     */
    private QFilter schemeFilter;

    /** 是否是自动预留 */
    private boolean isAutoReserve;

    /** 是否使用边际库存的预留单据聚合配置 */
    private boolean isAggregate;
    /** 边际库存的预留单据聚合配置 聚合字段 */
    private List<String> aggregateField;
    /** 边际库存的预留单据聚合配置 是否兼容明细 */
    private boolean compatibleDetail;

    /**
     * 边际库存的预留单据聚合配置 是否需要初始化
     */
    private boolean isAggregateInit;

    /** 预留类型 0-释放重算、1-增量预留 */
    private String reserveType;

    /**
     * 预留的对象
     */
    private DynamicObject requestBill;
    /**
     * 需求单的数据实体ID
     */
    private String requestFormId;

    /**
     * 维度映射，字段对照信息
     */
    private Map<String, ColsMap> colsMap = new HashMap<>(16);

    /**
     * 需求单的明细列表
     */
    private DynamicObjectCollection requestEntryList;

    /**
     * 本次运行的结果信息
     */
    private BillReserveResult curBillResult;

    /**
     * 数据池策略 运行结果
     * <P>
     * key: 策略ID，value: 结果对象
     */
    private Map<Long, BillReserveResult> strategyCurResultMap = null;

    /**
     * 平台拓展的其他变量
     */
    private Map<String, Object> extensionContext;

    /**
     * Cache of base-data filters for bd_materialinventoryinfo, keyed by inventory org id, with 0
     * used when the bill has no mapped org. getInventoryInfo creates it on first use, so a context
     * that checks many entries builds each org's filter only once.
     */
    private Map<Long, QFilter> orgFilterMap;

    public boolean isAggregate() {
        return isAggregate;
    }

    public List<String> getAggregateField() {
        return aggregateField;
    }

    public boolean isCompatibleDetail() {
        return compatibleDetail;
    }

    public boolean isAggregateInit() {
        return isAggregateInit;
    }

    public Map<Long, QFilter> getOrgFilterMap() {
        return orgFilterMap;
    }

    public void setOrgFilterMap(Map<Long, QFilter> orgFilterMap) {
        this.orgFilterMap = orgFilterMap;
    }

    /**
     * 构造方法，初始化结果对象和拓展变量
     */
    public ReserveContext() {
        // Every other constructor reaches this one first, so a context always has a result object
        // and an extension map before the bill id is stamped onto the result.
        this.curBillResult = new BillReserveResult();
        this.extensionContext = new HashMap<>();

    }

    /**
     * 构造方法一，自定义预留资源扩展使用
     * <p>
     * 根据需求单获取可用的预留方案，方案不存在时抛出异常
     * 
     * @param requestBill
     * @param aggregateCfg 预留单据聚合 配置
     */
    public ReserveContext(DynamicObject requestBill, Map<String, Object> aggregateCfg) {

        // The bill must be assigned before getRequestBillId is called below, because that method
        // reads the bill's type and fields.
        this();
        this.requestBill = requestBill;
        // The scheme is resolved from the bill itself. A null result stops construction with a
        // business exception that carries the bill's primary key.
        this.scheme = SchemeHelper.getUsableSchemeForReqBill(this.requestBill);
        if (this.scheme == null)
            throw new KDBizException(ResUtil.formatMsg(
                ResManager.loadKDString("未找到合适预留方案，请先增加预留方案。", "ReserveContext_0", "mpscmm-mscommon-reserve", new Object[0]),
                "ReserveContext_0", requestBill.getPkValue()));

        this.requestFormId = requestBill.getDynamicObjectType().getName();

        // 初始化结果的关联单据ID
        this.curBillResult.setBillId(this.getRequestBillId());

        // 初始化 边际库存的预留单据聚合配置
        this.isAggregate = (Boolean)aggregateCfg.get("isAggregate");
        // The configuration map must hold Boolean values under isAggregate, isAggregateInit and
        // compatibleDetail, since a missing key fails on unboxing. It must also hold a list under
        // aggregateField.
        this.isAggregateInit = (Boolean)aggregateCfg.get("isAggregateInit");
        this.aggregateField = (List<String>)aggregateCfg.get("aggregateField");
        this.compatibleDetail = (Boolean)aggregateCfg.get("compatibleDetail");

        // 标记为0，表示预留类型：释放重算
        this.reserveType = "0";
    }

    /**
     * 构造方法二，默认使用边际库存的预留单据聚合
     * 
     * @param requestBill 需求单据
     * @param scheme 预留方案
     */
    public ReserveContext(DynamicObject requestBill, DynamicObject scheme) {

        this();
        this.requestBill = requestBill;
        // Unlike the first constructor, the scheme is taken as passed with no null check, and the
        // aggregation settings come from ReserveAggregateHelper rather than from the caller.
        this.scheme = scheme;
        this.requestFormId = requestBill.getDynamicObjectType().getName();

        // 初始化结果的关联单据ID
        this.curBillResult.setBillId(this.getRequestBillId());

        // 初始化 边际库存的预留单据聚合配置
        Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
        this.isAggregate = (Boolean)aggregateCfg.get("isAggregate");
        this.isAggregateInit = (Boolean)aggregateCfg.get("isAggregateInit");
        this.aggregateField = (List<String>)aggregateCfg.get("aggregateField");
        this.compatibleDetail = (Boolean)aggregateCfg.get("compatibleDetail");

        // 标记为1，表示预留类型：增量预留
        this.reserveType = "1";
    }

    /**
     * 构造方法三，自定义预留资源扩展使用
     * <p>
     * 使用传入的方案和边际库存的预留单据聚合配置
     * 
     * @param requestBill 需求单据
     * @param scheme 预留方案
     * @param aggregateCfg 预留单据聚合 配置
     */
    public ReserveContext(DynamicObject requestBill, DynamicObject scheme, Map<String, Object> aggregateCfg) {

        // Same steps as the second constructor, except that the caller supplies the aggregation
        // map and the reserve type is release-and-recompute rather than incremental.
        this();
        this.requestBill = requestBill;
        this.scheme = scheme;
        this.requestFormId = requestBill.getDynamicObjectType().getName();

        // 初始化结果的关联单据ID
        this.curBillResult.setBillId(this.getRequestBillId());
        // 初始化 边际库存的预留单据聚合配置
        this.isAggregate = (Boolean)aggregateCfg.get("isAggregate");
        this.isAggregateInit = (Boolean)aggregateCfg.get("isAggregateInit");
        this.aggregateField = (List<String>)aggregateCfg.get("aggregateField");
        this.compatibleDetail = (Boolean)aggregateCfg.get("compatibleDetail");

        // 标记为0，表示预留类型：释放重算
        this.reserveType = "0";
    }

    /**
     * 构造方法四，自定义预留资源扩展使用
     * <p>
     * 使用默认的聚合配置，并沿用父级上下文的拓展变量
     * <p>
     * 父级上下文为空时使用新的拓展变量
     * @param requestBill
     * @param parentContext 父级
     */
    public ReserveContext(DynamicObject requestBill, ReserveContext parentContext) {

        // 初始化 边际库存的预留单据聚合配置
        this(requestBill, ReserveAggregateHelper.getAggregateConfig());

        // 初始化上下文参数map
        if (parentContext == null) {
            // With no parent, a fresh map replaces the one the chained constructors already
            // created.
            this.extensionContext = new HashMap<>();
        } else {
            // The parent's own map object is taken, not a copy, so extension values written
            // through either context are visible to both.
            this.extensionContext = parentContext.getExtensionContext();
        }
    }

    /**
     * 获取预留方案的结果处理类型
     * 
     * @return
     */
    public String getSchemeResultHandlerType() {
        // Reads result_handler from the scheme, so a scheme must be set; the second and third
        // constructors accept whatever scheme they are given.
        return this.scheme.getString("result_handler");
    }

    /**
     * 获取需求单的分录.
     *
     * @return the entryList
     */
    public DynamicObjectCollection getRequestEntryList() {

        // The entry list is built once per context and reused, so later callers get the same
        // collection even if the bill's entries change afterwards.
        if (this.requestEntryList == null) {
            this.requestEntryList = getEntryList();
        }
        return requestEntryList;
    }

    /**
     * 获取按照基本单位数量排序后，并且初始化完数量库存的单据列表
     * 
     * @return
     */
    public List<RequestBillEntryParam> getRequestBillEntryParams() {
        // Builds fresh parameters on each call, then sorts them ascending by demand base quantity.
        // For example, base quantities 5, 2, 8 come out as 2, 5, 8, so in-order iteration meets
        // the smallest demand first.
        List<RequestBillEntryParam> requestBillEntryParams = this.getRequestBillEntryParamList();
        requestBillEntryParams.sort(new Comparator<RequestBillEntryParam>() {
            @Override
            public int compare(RequestBillEntryParam o1, RequestBillEntryParam o2) {
                return o1.getDefaultQtyStore().getBaseQty().compareTo(o2.getDefaultQtyStore().getBaseQty());
            }
        });
        return requestBillEntryParams;
    }

    /**
     * 获取完数量库存的单据列表，初始化列表存储库存信息，和已锁定信息
     * 
     * @return
     */
    public List<RequestBillEntryParam> getRequestBillEntryParamList() {

        if (this.requestEntryList == null) {
            this.requestEntryList = getRequestEntryList();
        }
        // 本次运行前的已预留数量信息
        Map<Object, QtyStore> oldReserveQtyMap = this.getOldReserveQtyMap();

        List<RequestBillEntryParam> requestBillEntryParams = new ArrayList<>(requestEntryList.size());
        for (DynamicObject requestEntry : requestEntryList) {
            // Each entry gets its own QtyStore. It is the store summed from earlier reserve
            // records for that entry id when one exists, otherwise a new empty store. The entry's
            // demand base, unit and secondary quantities are then set on it.
            RequestBillEntryParam billEntryParam = RequestBillEntryParam.getInstance(requestEntry);

            // 初始化库存清单
            QtyStore qtyStore = oldReserveQtyMap.getOrDefault(requestEntry.getPkValue(), new QtyStore());
            // 初始化 明细库存信息
            qtyStore.setBaseQty(getAllQty(requestEntry, "base_qty"));
            qtyStore.setQty(getAllQty(requestEntry, "qty"));
            // getAllQty returns zero on any read failure, so an unmapped aux_qty field yields a
            // zero secondary quantity rather than an exception.
            qtyStore.setQty2end(getAllQty(requestEntry, "aux_qty"));

            // 初始化预留参数
            billEntryParam.initQtyStore(qtyStore);
            requestBillEntryParams.add(billEntryParam);
        }
        return requestBillEntryParams;
    }

    /**
     * 获取原预留已锁定的数量信息
     * 
     * @return
     */
    private Map<Object, QtyStore> getOldReserveQtyMap() {

        // Groups all reserve records of this bill by their billentry_id, so the returned map is
        // keyed by that Long value.
        Map<Object, QtyStore> oldReserveQtyMap = new HashMap<>(16);
        QFilter billF =
            new QFilter("bill_id", "=", this.getRequestBill().getPkValue());
        DynamicObjectCollection reserveCols = QueryServiceHelper.query("msmod_reserve_record",
            "id,billentry_id,base_qty,qty,qty2nd", billF.toArray());

        // Maps each reserve record id to its entry id. The release rows below only carry the
        // reserve record id, and this map routes them back to the right entry.
        Map<Long, Long> reserveEntryIdMap = new HashMap<>(reserveCols.size());
        for (DynamicObject reserveCol : reserveCols) {
            Long reserveId = reserveCol.getLong("id");
            Long entryId = reserveCol.getLong("billentry_id");
            reserveEntryIdMap.put(reserveId, entryId);

            // Several reserve records for the same entry share one store, each passing its
            // quantities to the same add calls.
            QtyStore qtyStore = oldReserveQtyMap.get(entryId);
            if (qtyStore == null) {
                qtyStore = new QtyStore();
                oldReserveQtyMap.put(entryId, qtyStore);
            }
            // 统计已锁定的信息
            qtyStore.addLockBaseQty(reserveCol.getBigDecimal("base_qty"));
            qtyStore.addLockQty(reserveCol.getBigDecimal("qty"));
            qtyStore.addLockQty2end(reserveCol.getBigDecimal("qty2nd"));

        }
        // With no reserve records the map is returned empty and no release query runs.
        if (reserveEntryIdMap.isEmpty()) {
            return oldReserveQtyMap;
        }

        // Release records are looked up by reserve record id, then mapped back to the entry
        // through reserveEntryIdMap; the method returns early above when no reserve records exist,
        // so the "in" filter is never built from an empty set. Un-released rows (deletestatus "1")
        // were already added back to their reserve records, so they are not counted again.
        DynamicObjectCollection releaseCols = QueryServiceHelper.query("msmod_release_record",
            "reserve_record,base_qty,qty,qty2nd",
            new QFilter("reserve_record", "in", reserveEntryIdMap.keySet()).and("deletestatus", "!=", "1").toArray());
        for (DynamicObject releaseCol : releaseCols) {
            Long entryId = reserveEntryIdMap.get(releaseCol.getLong("reserve_record"));

            // A release row is skipped when its reserve record is not among this bill's records,
            // or when its entry has no store.
            if (entryId == null) {
                continue;
            }

            QtyStore qtyStore = oldReserveQtyMap.get(entryId);
            if (qtyStore == null) {
                continue;
            }
            // 统计已释放的信息
            qtyStore.addLockBaseQty(releaseCol.getBigDecimal("base_qty"));
            qtyStore.addLockQty(releaseCol.getBigDecimal("qty"));
            qtyStore.addLockQty2end(releaseCol.getBigDecimal("qty2nd"));
        }

        return oldReserveQtyMap;
    }

    /**
     * 获取需求单的单据ID.
     *
     * @return the requestBillId
     */
    public final Object getRequestBillId() {

        // For the standard request bill, the id is the bill_id field parsed from its string form,
        // so a non-numeric value raises NumberFormatException. Every other form uses the bill's
        // primary key.
        if (requestBill.getDynamicObjectType().getName().equals("msmod_std_request_bill")) {
            // 此处应该确认数据类型必须为数字，否则抛出异常
            return Long.valueOf(requestBill.getString("bill_id"));
        }
        return requestBill.getPkValue();
    }

    /**
     * Gets the scheme.
     *
     * @return the scheme
     */
    public DynamicObject getScheme() {
        return scheme;
    }

    public QFilter getSchemeFilter() {
        return schemeFilter;
    }

    public void setSchemeFilter(QFilter schemeFilter) {
        this.schemeFilter = schemeFilter;
    }

    /**
     * Gets the request bill.
     *
     * @return 需求单
     */
    public DynamicObject getRequestBill() {
        return requestBill;
    }

    /**
     * 获取需求单的业务实体ID
     * <p>
     * 一般为源需求单据类型
     * 
     * @return 返回需求单的业务实体ID
     */
    public String getRequestBillTypeName() {
        return this.requestBill.getDynamicObjectType().getName();
    }

    /**
     * Get the extension context.
     * <p>
     * 平台拓展的其他变量
     * 
     * @return 返回平台拓展的其他变量
     */
    public Map<String, Object> getExtensionContext() {
        return extensionContext;
    }

    /**
     * Sets the extension context.
     *
     * @param extensionContext the extensionContext to set
     */
    public void setExtensionContext(Map<String, Object> extensionContext) {
        this.extensionContext = extensionContext;
    }

    /**
     * 获取需求单的单据号.
     *
     * @return the billNumber
     */
    public Object getBillNo() {
        // Any failure in the lookup, such as a missing mapping, is caught and reported as null
        // instead of an exception.
        try {
            if (requestBill.getDynamicObjectType().getName().equals("msmod_std_request_bill"))
                return requestBill.get("bill_no");
            // Non-standard forms read bill_no through the demand mapping, which is loaded and
            // cached on first use.
            String key = getDemandColsMap(requestFormId).getByBalCol("bill_no");
            return requestBill.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 根据需求单获取对应的分录 维度映射
     *
     * @return the entryList
     */
    @SuppressWarnings("deprecation")
    public DynamicObjectCollection getEntryList() {
        // key:req.diemcolname value:src.colname
        Map<String, String> balColMap = this.getDemandColsMap(requestFormId).getBalColMap();
        if ("msmod_std_request_bill"
            .equals(requestBill.getDynamicObjectType().getName())) {
            // The standard request bill's entries are returned as they are, without the material
            // reserve check.
            return requestBill.getDynamicObjectCollection("bill_entry");
        } else {
            // The material mapping decides where entries come from. A path with no dot puts
            // material on the bill header, so the bill itself is checked and treated as its only
            // entry. A dotted path such as e.material puts it on entry rows, so each row of the
            // mapped entry collection is checked.
            String material = this.getDemandColsMap(requestFormId).getByBalCol("bill_entry.material");
            String[] materialName = material.split("\\.");
            DynamicObjectCollection entryCollection = new DynamicObjectCollection();
            if (materialName.length == 1) {  // 不存在分录材料字段
                entryCollection = isMaterialAllowReserve(requestBill, balColMap, entryCollection);
            } else {
                String key = getDemandColsMap(requestFormId).getByBalCol("bill_entry");
                // A blank entry-collection mapping is a configuration error and stops the build
                // with a business exception.
                if (StringUtils.isBlank(key))
                    throw new KDBizException(
                        ResManager.loadKDString("请检查需求单据的映射配置：单据体", "ReserveContext_2", "mpscmm-mscommon-reserve", new Object[0]));
                DynamicObjectCollection dynamicObjectCollection =
                    requestBill.getDynamicObjectCollection(key);
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    // Each accepted row is appended to the same collection, so the result keeps
                    // the source order with rejected rows left out.
                    entryCollection =
                        isMaterialAllowReserve(dynamicObject, balColMap, entryCollection);
                }
            }

            return entryCollection;

        }
    }

    /**
     * 判断物料是否允许预留，允许时加入分录集合
     *
     * @return
     */
    private DynamicObjectCollection isMaterialAllowReserve(DynamicObject entryObj,
        Map<String, String> balColMap, DynamicObjectCollection entryCollection) {

        // The collection passed in is returned, with entryObj appended when it is allowed. With
        // RESERVE001 off, every entry is accepted and no inventory query runs.
        String selectProperties = "isreserve";
        // 启用参数 RESERVE001 时，需要判断库存信息是否启用预留
        if (ReserveCommonHelper.getScmParam("RESERVE001")) {

            DataSet invDataSet = getInventoryInfo(entryObj, balColMap, selectProperties);
            // A material with no inventory info row in the org is fatal, not a silent skip. The
            // message includes the material number when that field can be read.
            if (invDataSet == null || !invDataSet.hasNext()) {
                String mapKey="";
                if(balColMap.get("bill_entry.material")!=null){
                     // The mapping's entity prefix is stripped to get a path relative to entryObj.
                     // For example, mapping e.material on an entry of type e becomes material, and
                     // then material.number.
                     mapKey = balColMap.get("bill_entry.material")
                            .replace(entryObj.getDataEntityType().getName()+".","");
                }
                mapKey+=".number";
                String message= ResManager.loadKDString("无可用的物料库存信息。","ReserveContext_5", "mpscmm-mscommon-reserve", new Object[0]);
                if(entryObj.get(mapKey)!=null){
                    message =String.format(ResManager.loadKDString("物料：【%s】 无可用的物料库存信息。", "ReserveContext_4", "mpscmm-mscommon-reserve",
                            new Object[0]), entryObj.get(mapKey));
                }
                // The data set is closed before throwing, so the exception path releases it too.
                if (invDataSet != null) {
                    invDataSet.close();
                }
                throw new KDBizException(message);
            }
            // Only the first matching row is read, and its isreserve flag decides whether the
            // entry is kept.
            if (invDataSet.next().getBoolean(selectProperties)) {
                entryCollection.add(entryObj);
            }
            if (invDataSet != null) {
                invDataSet.close();
            }
        } else {
            entryCollection.add(entryObj);
        }
        return entryCollection;
    }

    private DataSet getInventoryInfo(DynamicObject dynamicObject, Map<String, String> balColMap,
        String selectProperties) {
        // The material path is stripped the same way as in isMaterialAllowReserve. The material's
        // masterid is read through it and reduced to a primary key when it comes back as an
        // object.
        String mapKey="";
        if(balColMap.get("bill_entry.material")!=null){
             mapKey = balColMap.get("bill_entry.material")
                    .replace(dynamicObject.getDataEntityType().getName()+".","");
        }
        // 通过属性路径取物料的 masterid
        Object materialpkValue = dynamicObject.get(mapKey + ".masterid");
        if (materialpkValue instanceof DynamicObject) {
            materialpkValue = ((DynamicObject)materialpkValue).getPkValue();
        }
        DynamicObject invorg = null;
        // The inventory org is read from the bill header, not from the entry. Without an invorg
        // mapping the org id is 0.
        if (balColMap.get("invorg") != null) {
            invorg = (DynamicObject)requestBill.get(balColMap.get("invorg"));
        }
        long orgId = invorg == null ? 0l : (Long)invorg.getPkValue();
        if (this.orgFilterMap == null) {
            this.orgFilterMap = new HashMap<>(8);
        }
        // Filters are cached per org id in orgFilterMap, so all entries of one bill share a single
        // base-data filter lookup.
        QFilter orgQFilter = this.orgFilterMap.get(orgId);
        if (orgQFilter == null) {
            orgQFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
            this.orgFilterMap.put(orgId, orgQFilter);
        }

        // Matches enabled inventory info rows for the material's master id within the org's
        // base-data scope.
        QFilter materialQFilter = new QFilter("masterid", "=", materialpkValue);
        materialQFilter = materialQFilter.and("enable", "=", "1");

        // The caller owns the returned data set and must close it, as isMaterialAllowReserve does
        // on both paths.
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + ":getInventoryInfo",
            "bd_materialinventoryinfo", selectProperties, new QFilter[] {orgQFilter, materialQFilter},
            null);
    }

    /**
     * 按源需求单的【需求数量】字段映射.
     *
     * @param entry the entry
     * @return the entryRequestBaseQty
     */
    public BigDecimal getEntryRequestBaseQty(DynamicObject entry) {
        if ("msmod_std_request_bill"
            .equals(requestBill.getDynamicObjectType().getName())) {
            return entry.getBigDecimal("base_qty");
        }
        // Non-standard forms read the colsMap cache directly, so getDemandColsMap must have loaded
        // this form's mapping first (getEntryList does this). Otherwise the lookup fails.
        String key = this.colsMap.get(requestFormId).getByBalCol("base_qty");
        return entry.getBigDecimal(key);
    }

    /**
     * 获取明细本次已预留的满足【基本需求数量】.
     *
     * @param entry the entry
     * @return the entryReservedBaseQty
     */
    public BigDecimal getEntryReservedBaseQty(DynamicObject entry) {
        // Scans the current run's entry results and returns the first whose id equals this entry's
        // id from getEntryId. The two ids must be of the same type for equals to match, and no
        // match gives zero.
        Object id = this.getEntryId(entry);
        List<EntryReserveResult> entryReserveResultList = this.getCurBillResult().getEntryResultList();
        for (EntryReserveResult entryReserveResult : entryReserveResultList) {
            if (entryReserveResult.getEntryId().equals(id)) {
                return entryReserveResult.getReservedBaseQty();
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Gets the entry remain base qty.
     *
     * @param entry the entry
     * @return the entry remain base qty
     */
    public BigDecimal getEntryRemainBaseQty(DynamicObject entry) {

        BigDecimal reservedBaseQty = getEntryReservedBaseQty(entry);
        BigDecimal requestBaseQty = getEntryRequestBaseQty(entry);
        // 按明细为单位  公式: 需求基本单位数量 - 明细已预留数量
        BigDecimal remainBaseQty = requestBaseQty.subtract(reservedBaseQty);

        // For example, a demand of 10 with 4 reserved gives 6, while a demand of 10 with 12
        // reserved gives -2, which is clamped to 0.
        if (remainBaseQty.compareTo(BigDecimal.ZERO) >= 0) {
            return remainBaseQty;
        }

        // 负数则返回0
        return BigDecimal.ZERO;
    }

    /**
     * 按明细源需求单据单据体的字段映射,获取按明细需求数量.
     *
     * @param entry 需求单据实体
     * @param qty   映射字段名
     * @return 单据体明细上取当前值
     */
    public BigDecimal getAllQty(DynamicObject entry, String qty) {
        try {
            // 标准需求单直接取字段值
            if ("msmod_std_request_bill"
                .equals(requestBill.getDynamicObjectType().getName())) {
                return entry.getBigDecimal(qty);
            }
            // The key is looked up as bill_entry plus the field name, for example
            // bill_entry.base_qty, and the value is read through ColsMapHelper.getMpingQty. The
            // cache lookup assumes getDemandColsMap already ran for this form.
            String key =
                this.colsMap.get(requestFormId).getByBalCol("bill_entry." + qty);
            return ColsMapHelper.getMpingQty(entry, key);
        } catch (Exception e) {
            // Any failure, including an unloaded or missing mapping, yields zero instead of an
            // exception.
            return BigDecimal.ZERO;
        }
    }

    /**
     * 返回源需求单据实体ID
     *
     * @param entry the entry
     * @return the entryId
     */
    public Object getEntryId(DynamicObject entry) {
        // Starts from 0L so that a missing or unusable mapping falls through to the entry's
        // primary key below.
        Object billEntryId = 0L;
        if (requestFormId.equals("msmod_std_request_bill")) {
            billEntryId = entry.getLong("entry_id");
        }else{
            ColsMap requestCols = this.colsMap.get(requestFormId);
            String byBalCol = requestCols.getByBalCol("bill_entry.entry_id");
            // 未配置分录id映射时，回退为分录主键
            if (StringUtils.isNotBlank(byBalCol)) {
                String entryKey = entry.getDynamicObjectType().getName();
                String[] split = byBalCol.split("\\.");
                // The mapped path's first segment must equal the entry's type name, and the last
                // segment is the field that is read. For example, mapping e.seq on an entry of
                // type e reads seq, while on any other type the id stays 0L.
                if (entryKey.equals(split[0])) {
                    billEntryId = entry.get(split[split.length - 1]);
                }
            }
        }
        // A standard bill whose entry_id is 0 also falls back to the primary key.
        if (billEntryId.equals(0L)) {
            billEntryId = entry.getPkValue();
        }
        return billEntryId;
    }

    /**
     * 返回源需求单据实体ID
     * @param entrySeqId
     * @return
     */
    public Object getEntryId(int entrySeqId) {

        // The index refers to the list that getEntryList rebuilds on this call, after the material
        // reserve filter, not to the cached requestEntryList.
        return this.getEntryId(this.getEntryList().get(entrySeqId));
    }

    /**
     * 获取源需求单据单据体字段
     *
     * @return the entryName
     */
    public Object getEntryName() {
        if ("msmod_std_request_bill"
            .equals(requestBill.getDynamicObjectType().getName())) {
            return "bill_entry";
        }
        // Non-standard forms use the cached demand mapping, so getDemandColsMap must already have
        // run for this form.
        return this.colsMap.get(requestFormId).getByBalCol("bill_entry");
    }

    /**
     * 判断当前单据是否自动预留，非标准需求单固定为自动预留.
     *
     * @return the isAutoReserve
     */
    public boolean isAutoReserve() {
        // Recomputed on every call. The standard bill's auto_reserve flag is read fresh and stored
        // in the field, and any other form is treated as automatic.
        if ("msmod_std_request_bill"
            .equals(requestBill.getDynamicObjectType().getName())) {
            this.isAutoReserve = requestBill.getBoolean("auto_reserve");
        } else {
            isAutoReserve = true;
        }
        return isAutoReserve;
    }

    /**
     * Gets the cur bill result.
     *
     * @return the curBillResult
     */
    public BillReserveResult getCurBillResult() {
        return curBillResult;
    }

    /**
     * Sets the cur bill result.
     *
     * @param curBillResult the curBillResult to set
     */
    public void setCurBillResult(BillReserveResult curBillResult) {
        this.curBillResult = curBillResult;
    }

    /**
     * 获取单据的实体标识.
     *
     * @return the requestEntityId
     */
    public String getRequestFormId() {
        return requestFormId;
    }

    /**
     * 获取需求映射关系，如果不存在，则通过需求获取.
     *
     * @param formId the form id
     * @return the demandColsMap
     */
    public ColsMap getDemandColsMap(String formId) {
        // Demand and supply mappings share this one cache keyed by form id. Whichever of
        // getDemandColsMap or getSupColsMap loads a form first decides the mapping both methods
        // return for it.
        ColsMap billColsMap = colsMap.get(formId);
        if (billColsMap == null) {
            billColsMap = ColsMapHelper.findDemandBillColMap(formId);
            colsMap.put(formId, billColsMap);
        }
        return billColsMap;
    }

    /**
     * 获取供给映射关系，如果不存在，则通过标识获取.
     *
     * @param formId the form id
     * @return the supColsMap
     */
    public ColsMap getSupColsMap(String formId) {
        ColsMap billColsMap = colsMap.get(formId);
        if (billColsMap == null) {
            // Supply mappings are loaded against the msmod_std_inv_field target, unlike demand
            // mappings, which use ColsMapHelper.findDemandBillColMap.
            billColsMap = ColsMapHelper.findBillColMaps(formId,
                "msmod_std_inv_field");
            colsMap.put(formId, billColsMap);
        }
        return billColsMap;
    }

    /**
     * Gets the reserve type.
     *
     * @return 返回预留类型： 0-释放重算、1-增量预留
     */
    public String getReserveType() {
        return reserveType;
    }

    /**
     * Sets the reserve type.
     *
     * @param reserveType 预留类型
     */
    public void setReserveType(String reserveType) {
        this.reserveType = reserveType;
    }

    /**
     * Gets the strategy cur result map.
     *
     * @return the strategyCurResultMap
     */
    public Map<Long, BillReserveResult> getStrategyCurResultMap() {
        // Built lazily from the scheme on first access, so the scheme must be set by then.
        if (this.strategyCurResultMap == null) {
            initStrategyCurResultMap();
        }
        return strategyCurResultMap;
    }

    /**
     * 使用方案中的的策略初始化 strategyCurResultMap.
     */
    private void initStrategyCurResultMap() {
        // 获取方案中的所有明细
        DynamicObjectCollection strategyList = this.getScheme().getDynamicObjectCollection("strategy_entry");
        this.strategyCurResultMap = new HashMap<>();
        // Creates one empty result for each strategy_id in the scheme's strategy_entry rows; a
        // repeated id keeps a single map entry.
        for (DynamicObject strategy : strategyList) {
            strategyCurResultMap.put(strategy.getLong("strategy_id"), new BillReserveResult());
        }

    }

    /**
     * 获取(币别、计量)单位转换的上下文信息
     * 
     * @return
     */
    public ConvRateContext getConvRate() {
        // The same instance created with the context is returned every time, so conversion data
        // stored in it lasts for the whole run.
        return this.convRate;
    }

}
