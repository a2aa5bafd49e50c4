/*
 * Reads reserve aggregation settings from one msmod_total_reserveset record loaded by a fixed id.
 * getAggregateConfig puts the enable flag, the init flag, the compatible-detail flag and the
 * sorted list of dimension fields into a map. The single-value accessors call it again each time
 * and pick out one key. Two other methods map each entry row's related item to its accumulate flag
 * or its control level.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 预留聚合Helper
 */
public class ReserveAggregateHelper {


    /**
     * The dim text is split on commas, empty parts are dropped, and the rest are sorted. Example:
     * "b,,a" becomes [a, b], the same as "a,b".
     */
    public static Map<String, Object> getAggregateConfig() {
        DynamicObject totalResDynamic = BusinessDataServiceHelper.loadSingle(
                Long.valueOf(1406552222187325440L), "msmod_total_reserveset");
        /*
        维度，类型为多选基础资料
         */
        String dimString = totalResDynamic.getString("dim");
        /*
        是否初始化，类型为单选框，是/否
         */
        String isInIt = totalResDynamic.getString("isinit");
        /*
        启用聚合，类型为复选框
         */
        Boolean isEnable = totalResDynamic.getBoolean("isenable");
        /*
        启用预留关系窗口兼容聚合明细
         */
        Boolean compatibleDetail = totalResDynamic.getBoolean("compatibledetail");
        /*
        获取到多选基础资料维度的值
         */
        String[] dims = dimString.split(",");
        /*
        字段聚合不需要考虑顺序，使用手动排序的方式使得不同排序的结果一致
         */
        List<String> aggregateField = new ArrayList<>(dims.length);
        for (String value : dims) {
            if (StringUtils.isNotEmpty(value)) {
                aggregateField.add(value);
            }
        }
        Collections.sort(aggregateField);
        /*
        将启用聚合和聚合字段的维度放入到Map中
         */
        Map<String, Object> cfg = new HashMap<>(8);
        // isinit is stored as text, and only "1" counts as initialised.
        cfg.put("isAggregateInit", "1".equals(isInIt));
        cfg.put("isAggregate", isEnable);
        cfg.put("aggregateField", aggregateField);
        cfg.put("compatibleDetail", compatibleDetail);
        return cfg;
    }

    /**
     * 基础资料是否聚合累计
     */
    public static Map<String, Boolean> totalAggQty() {
        // Keys are relateditem values; if two rows share one, the later row's flag wins.
        DynamicObject totalResDynamic = BusinessDataServiceHelper.loadSingle(Long.valueOf(1406552222187325440L), "msmod_total_reserveset");
        DynamicObjectCollection entryentity = totalResDynamic.getDynamicObjectCollection("entryentity");
        //是否累加
        Map<String, Boolean> acfg = new HashMap<>(8);
        for (DynamicObject releationItem : entryentity) {
            acfg.put(releationItem.getString("relateditem"), releationItem.getBoolean("totalaggqty"));
        }
        return acfg;
    }

    /**
     * 基础资料管控层次
     */
    public static Map<String, String> controLevel() {
        // Same keying as totalAggQty, but the value is each row's controlevel text.
        DynamicObject totalResDynamic = BusinessDataServiceHelper.loadSingle(Long.valueOf(1406552222187325440L), "msmod_total_reserveset");
        DynamicObjectCollection entryentity = totalResDynamic.getDynamicObjectCollection("entryentity");
        //管控层次
        Map<String, String> acfg = new HashMap<>(8);
        for (DynamicObject releationItem : entryentity) {
            acfg.put(releationItem.getString("relateditem"), releationItem.getString("controlevel"));
        }
        return acfg;
    }


    /**
     * 是否启用聚合
     *
     * @return true/false
     */
    public static boolean isAggregate() {
        // Each accessor loads the settings record and builds the whole map again, so calling
        // several of them repeats the load.
        Map<String, Object> cfg = getAggregateConfig();
        return (Boolean) cfg.get("isAggregate");
    }

    /**
     * 是否初始化聚合
     *
     * @return true/false
     */
    public static boolean isAggregateInit() {
        Map<String, Object> cfg = getAggregateConfig();
        return (Boolean) cfg.get("isAggregateInit");
    }

    /**
     * 获取聚合字段
     *
     * @return 聚合字段
     */
    public static List<String> getAggregateField() {
        Map<String, Object> cfg = getAggregateConfig();
        // The cast holds because getAggregateConfig always stores a List<String> under this key.
        return (List<String>) cfg.get("aggregateField");
    }
}
