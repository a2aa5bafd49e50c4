package kd.mpscmm.msbd.reserve.common.util;

import java.util.IllegalFormatException;

/**
 * 提示信息格式化
 */
public class ResUtil {

    private ResUtil() {
    }

    /**
     * 格式化提示信息
     * <p>
     * 没有参数时原样返回提示信息；提示信息带格式占位符时按参数格式化，否则把参数附在末尾，例如 “…方案。【100】”。
     *
     * @param message     已加载的提示信息
     * @param resourceKey 资源标识
     * @param args        参数，例如单据ID
     * @return 提示信息
     */
    public static String formatMsg(String message, String resourceKey, Object... args) {
        if (message == null) {
            message = resourceKey;
        }
        if (args == null || args.length == 0) {
            return message;
        }
        if (message.contains("%")) {
            try {
                return String.format(message, args);
            } catch (IllegalFormatException e) {
                // Not a real pattern: fall back to appending the arguments.
            }
        }
        StringBuilder sb = new StringBuilder(message).append('【');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(args[i]);
        }
        return sb.append('】').toString();
    }
}
