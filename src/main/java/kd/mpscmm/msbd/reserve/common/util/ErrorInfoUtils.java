/*
 * Joins an operation result's message and its error and validation messages into one string. Texts
 * are trimmed, blank ones are dropped, repeats are skipped, and the rest are separated with a
 * full-width semicolon.
 */
package kd.mpscmm.msbd.reserve.common.util;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果错误信息工具
 */
public class ErrorInfoUtils {

    private static final String SEPARATOR = "；";

    private ErrorInfoUtils() {
    }

    /**
     * 把操作结果的提示和全部校验信息拼成一段文字
     * <p>
     * 例如保存被校验器拦截时返回 “物料不能为空；数量必须大于0”。没有任何信息时返回空串。
     *
     * @param result 操作结果
     * @return 错误信息
     */
    public static String getErrorInfo(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        // A blank operation message is left out, so the text can start with the first validation
        // message and no leading separator.
        if (result.getMessage() != null && !result.getMessage().trim().isEmpty()) {
            sb.append(result.getMessage().trim());
        }
        List<OperateErrorInfo> errorInfos = result.getAllErrorOrValidateInfo();
        if (errorInfos != null) {
            for (OperateErrorInfo errorInfo : errorInfos) {
                String message = errorInfo.getMessage();
                // The operation message often repeats a validation message; each text is shown
                // once.
                if (message == null || message.trim().isEmpty() || sb.indexOf(message.trim()) >= 0) {
                    continue;
                }
                // The separator goes only between texts, never before the first one or after the
                // last.
                if (sb.length() > 0) {
                    sb.append(SEPARATOR);
                }
                sb.append(message.trim());
            }
        }
        return sb.toString();
    }
}
