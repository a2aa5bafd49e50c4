/*
 * Represents one match condition on a storage row: a compare type, a source value from the demand
 * side, and the key of the target column. match compares the row's target value against the source
 * value, and the private compareTo turns the comparison sign into a verdict for the compare type.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 需求匹配单据
 */
public class RequestEntryMatch {

    private static final Log logger = LogFactory.getLog(RequestEntryMatch.class);
    //比较类型比如大于、小于、等
    private String compareType = null;
    //源字段值
    private Object srcVal = null;
    //目标字段
    private String tarKey = null;

    private RequestEntryMatch(String compareType, Object srcVal, String tarKey) {
        super();
        this.compareType = compareType;
        this.srcVal = srcVal;
        this.tarKey = tarKey;
    }

    /**
     * 获取RequestEntryMatch
     * @param compareType 比较类型
     * @param srcVal 源字段值
     * @param tarKey 目标字段
     * @return RequestEntryMatch
     */
    public static RequestEntryMatch getInstance(String compareType, Object srcVal, String tarKey) {
        return new RequestEntryMatch(compareType, srcVal, tarKey);
    }

    public boolean match(Object tarVal) {
        // A blank compare type or a null or empty source value means no constraint, so any target
        // passes.
        if (StringUtils.isBlank(compareType) || srcVal == null || "".equals(srcVal)) {
            return true;
        }

        // BigDecimal values use compareTo, so 5.0 and 5.00 count as equal; the sign is target
        // against source, so with ">" a target of 7 passes against a source of 5.
        if ((tarVal instanceof BigDecimal) && (srcVal instanceof BigDecimal)) {
            int compareTo = ((BigDecimal) tarVal).compareTo((BigDecimal) srcVal);
            return compareTo(compareTo);
        }
        //字符串直接用等,字符串类型除了等于不能用其他int比较
        if ("=".equals(compareType)) {
            return srcVal.equals(tarVal);
        }
        try {
            if (tarVal instanceof Long && srcVal instanceof Long) {
                return compareTo(Long.compare((long) tarVal, (long) srcVal));
            }
            // Other types are compared as longs parsed from their text; a null target or text that
            // does not parse is logged and treated as a match.
            return compareTo(Long.compare(Long.parseLong(tarVal.toString()), Long.parseLong(srcVal.toString())));
        } catch (Exception e) {
            logger.error("tarVal:" + tarVal + ", srcVal:" + srcVal + "无法转换为数字类型。" + e.getMessage());
            return true;

        }
    }

    public String getTarKey() {
        return tarKey;
    }

    private boolean compareTo(int compareTo) {
        switch (compareType) {
            case ">":
                return compareTo > 0;
            case "=":
                return compareTo == 0;
            case "<":
                return compareTo < 0;
            // Compare types other than ">", "=" and "<" accept every value.
            default:
                return true;
        }
    }
}
