package kd.mpscmm.msbd.reserve.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 负库存提示工具
 */
public class NegativeTipHelper {

    private NegativeTipHelper() {
    }

    /**
     * 把负库存明细转为简要提示
     * <p>
     * 明细是负库存检查生成的 JSON 数组，每一项至少有 bill（单据、分录及物料说明）和 qty（短缺数量说明）。
     * 简要提示每项一行：bill 后接 qty，例如 “XSCK-001，第1行分录，库存不足：物料：螺钉（M-01），基本数量短缺：2”。
     * 相同的行只出现一次。
     *
     * @param negativeDetail 负库存明细 JSON
     * @return 简要提示
     */
    public static String dealSimpleMsg(String negativeDetail) {
        // One balance row can be hit by several lines of the same bill; repeated lines are
        // dropped so the message stays short.
        Set<String> lines = new LinkedHashSet<>(8);
        for (Object item : JSON.parseArray(negativeDetail)) {
            JSONObject detail = (JSONObject) item;
            String line = StringUtils.defaultString(detail.getString("bill")) + StringUtils.defaultString(detail.getString("qty"));
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return String.join("\n", lines);
    }
}
