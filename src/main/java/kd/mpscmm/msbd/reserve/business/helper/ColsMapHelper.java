/*
 * Reads the field mappings of sbs_billfieldmapping: one mapping row per source bill and target
 * model (sourcebill and targetobj reference bos_entityobject by form id), whose entry entryentity
 * lists targetfield (the standard-model key) and sourcefield (the property path on the source
 * bill). Target models: msmod_std_inv_field (supply), msmod_std_request_bill (demand) and
 * msmod_releasebill (release). Several mapping rows for one pair are merged; the first row that
 * maps a key wins. Nothing is cached, so a changed mapping takes effect at once.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.SchemeHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;

import org.apache.commons.lang3.StringUtils;

public class ColsMapHelper {

    /** 字段映射实体 */
    private static final String MAPPING_ENTITY = "sbs_billfieldmapping";

    private static final String MAPPING_SELECT =
            "sourcebill,entryentity.targetfield as targetfield,entryentity.sourcefield as sourcefield";

    /** 预留需求模型 */
    private static final String DEMAND_MODEL = "msmod_std_request_bill";

    /** 预留释放模型 */
    private static final String RELEASE_MODEL = "msmod_releasebill";

    private ColsMapHelper() {
    }

    /**
     * 获取单据到标准模型的字段映射
     *
     * @param billName    单据标识
     * @param targetModel 标准模型标识
     * @return 字段映射；没有配置时为null
     */
    public static ColsMap findBillColMap(String billName, String targetModel) {
        if (StringUtils.isBlank(billName)) {
            return null;
        }
        return findBillColMaps(Collections.singleton(billName), targetModel).get(billName);
    }

    /**
     * 获取单据到标准模型的字段映射，同 {@link #findBillColMap(String, String)}
     *
     * @return 字段映射；单据为空或没有配置时为null
     */
    public static ColsMap findBillColMaps(String billName, String targetModel) {
        return findBillColMap(billName, targetModel);
    }

    /**
     * 批量获取单据到标准模型的字段映射
     *
     * @return 单据标识 → 字段映射；没有配置的单据不在结果中
     */
    public static Map<String, ColsMap> findBillColMaps(Set<String> billNames, String targetModel) {
        Map<String, ColsMap> result = new HashMap<>(8);
        List<String> names = new ArrayList<>(billNames == null ? 0 : billNames.size());
        if (billNames != null) {
            for (String billName : billNames) {
                if (StringUtils.isNotBlank(billName)) {
                    names.add(billName);
                }
            }
        }
        if (names.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("sourcebill", "in", names);
        filter.and(new QFilter("targetobj", "=", targetModel));
        DynamicObjectCollection rows = QueryServiceHelper.query(MAPPING_ENTITY, MAPPING_SELECT, filter.toArray());
        Map<String, Map<String, String>> balColMaps = new LinkedHashMap<>(8);
        for (DynamicObject row : rows) {
            String billName = row.getString("sourcebill");
            if (billName == null) {
                continue;
            }
            // A mapping row without entries still counts as configured, with no fields.
            Map<String, String> balColMap = balColMaps.computeIfAbsent(billName, k -> new LinkedHashMap<>(32));
            String targetField = row.getString("targetfield");
            String sourceField = row.getString("sourcefield");
            if (StringUtils.isNotBlank(targetField) && StringUtils.isNotBlank(sourceField)) {
                balColMap.putIfAbsent(targetField.trim(), sourceField.trim());
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : balColMaps.entrySet()) {
            result.put(entry.getKey(), new ColsMap(entry.getValue()));
        }
        return result;
    }

    /**
     * 获取需求单据到预留需求模型（msmod_std_request_bill）的字段映射
     *
     * @return 字段映射；没有配置时为null
     */
    public static ColsMap findDemandBillColMap(String formId) {
        return findBillColMap(formId, DEMAND_MODEL);
    }

    /**
     * 获取出库单据到预留释放模型（msmod_releasebill）的字段映射
     *
     * @return 字段映射；没有配置时抛出业务异常
     */
    public static ColsMap findReleaseBillColMap(String formId) {
        ColsMap colsMap = findBillColMap(formId, RELEASE_MODEL);
        if (colsMap == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("请检查预留映射配置（预留释放模型）：%1$s",
                    "ColsMapHelper_0", "mpscmm-mscommon-reserve"), formId));
        }
        return colsMap;
    }

    /**
     * 获取适用于单据的预留方案（启用、自动预留，业务单元和过滤条件满足）
     *
     * @param billName 单据标识
     * @param billId   单据ID
     * @return 方案下拉项：值为方案ID，名称为方案名称（无名称时为编码）
     */
    public static List<ComboItem> getEffectiveSchemeItem(String billName, long billId) {
        List<ComboItem> items = new ArrayList<>(8);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billName);
        if (bill == null) {
            return items;
        }
        // The same choice as reservation makes: getScheme drops the schemes of other business
        // units and returns the first whose filter the bill meets, so each found scheme is taken
        // out and the rest asked again.
        Map<Object, DynamicObject> schemes = SchemeHelper.getAllSchemeByBillType(billName);
        for (DynamicObject scheme = SchemeHelper.getScheme(schemes, bill); scheme != null;
                scheme = SchemeHelper.getScheme(schemes, bill)) {
            schemes.values().remove(scheme);
            String caption = scheme.getString("name");
            if (StringUtils.isBlank(caption)) {
                caption = scheme.getString("number");
            }
            ComboItem item = new ComboItem();
            item.setValue(String.valueOf(scheme.getPkValue()));
            item.setCaption(caption);
            items.add(item);
        }
        return items;
    }

    /**
     * 按映射的字段路径读取分录（或单据头）上的数量
     *
     * @param entryOrBill 分录；物料在单据头时为单据
     * @param mappedPath  映射值，例如 billentry.baseqty 或 baseqty
     * @return 数量；没有值时为0
     */
    public static BigDecimal getMpingQty(DynamicObject entryOrBill, String mappedPath) {
        if (entryOrBill == null || StringUtils.isBlank(mappedPath)) {
            return BigDecimal.ZERO;
        }
        String path = mappedPath.trim();
        int dot = path.indexOf('.');
        // The entry prefix is dropped: "billentry.baseqty" is read as "baseqty" on the entry row.
        if (dot > 0) {
            path = path.substring(dot + 1);
        }
        Object value = entryOrBill.get(path);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value != null && StringUtils.isNotBlank(value.toString())) {
            return new BigDecimal(value.toString().trim());
        }
        return BigDecimal.ZERO;
    }
}
