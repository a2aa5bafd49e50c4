package kd.mpscmm.msbd.reserve.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 提示信息格式化
 */
public class ResUtil {

    private ResUtil() {
    }

    /**
     * 格式化提示信息
     * <p>
     * 没有参数时原样返回提示信息，否则把参数附在末尾，例如 “…方案。【100】”。
     *
     * @param message     已加载的提示信息
     * @param resourceKey 资源标识
     * @param args        参数，例如单据ID
     * @return 提示信息
     */
    public static String formatMsg(String message, String resourceKey, Object... args) {
        if (args == null || args.length == 0) {
            return message;
        }
        return message + '【' + StringUtils.join(args, ',') + '】';
    }
}
