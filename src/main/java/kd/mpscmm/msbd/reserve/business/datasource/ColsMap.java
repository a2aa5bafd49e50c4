package kd.mpscmm.msbd.reserve.business.datasource;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 字段映射：一张业务单据与一个标准模型（预留供应模型、预留需求模型、预留释放模型）之间的字段对照
 * <p>
 * balColMap 的 key 为标准模型字段，value 为业务单据的属性路径（分录字段带分录标识，例如 bill_entry.material）；
 * billColMap 为其反向对照。
 */
public class ColsMap implements Serializable {

    private static final long serialVersionUID = -4128560037514419302L;

    /** 标准字段 → 单据字段 */
    private final Map<String, String> balColMap;

    /** 单据字段 → 标准字段 */
    private final Map<String, String> billColMap;

    /**
     * @param balColMap 标准字段 → 单据字段
     */
    public ColsMap(Map<String, String> balColMap) {
        Map<String, String> billMap = new LinkedHashMap<>(balColMap.size() * 2);
        // When two standard fields share one bill field, the first one stays the reverse match.
        balColMap.forEach((stdField, billField) -> billMap.putIfAbsent(billField, stdField));
        this.balColMap = Collections.unmodifiableMap(balColMap);
        this.billColMap = Collections.unmodifiableMap(billMap);
    }

    /**
     * @return 标准字段 → 单据字段
     */
    public Map<String, String> getBalColMap() {
        return balColMap;
    }

    /**
     * @return 单据字段 → 标准字段
     */
    public Map<String, String> getBillColMap() {
        return billColMap;
    }

    /**
     * @param stdField 标准字段
     * @return 对应的单据字段；未映射时为null
     */
    public String getByBalCol(String stdField) {
        return balColMap.get(stdField);
    }
}
