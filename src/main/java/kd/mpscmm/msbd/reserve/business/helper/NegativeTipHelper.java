package kd.mpscmm.msbd.reserve.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 负库存提示工具
 */
public class NegativeTipHelper {

    private static final Log logger = LogFactory.getLog(NegativeTipHelper.class);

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
        if (negativeDetail == null || negativeDetail.trim().isEmpty()) {
            return "";
        }
        JSONArray details;
        try {
            details = JSON.parseArray(negativeDetail);
        } catch (RuntimeException e) {
            // Not the detail layout: the text itself is the best message there is.
            logger.warn("负库存明细不是JSON数组：" + negativeDetail);
            return negativeDetail;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < details.size(); i++) {
            Object item = details.get(i);
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject detail = (JSONObject) item;
            StringBuilder line = new StringBuilder();
            if (detail.getString("bill") != null) {
                line.append(detail.getString("bill"));
            }
            if (detail.getString("qty") != null) {
                line.append(detail.getString("qty"));
            }
            // One balance row can be hit by several lines of the same bill; repeated lines are
            // dropped so the message stays short.
            if (line.length() == 0 || containsLine(sb, line.toString())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        return sb.toString();
    }

    private static boolean containsLine(StringBuilder text, String line) {
        for (String existing : text.toString().split("\n")) {
            if (existing.equals(line)) {
                return true;
            }
        }
        return false;
    }
}
