// Stand-in for the host platform: application parameters, read from an in-memory map that the host (or a test) fills.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    /** The value set for the app, view type, org and key; else the one set for all orgs (orgId null); else null. */
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        Object v = PARAMS.get(key(appParam.getAppId(), appParam.getViewType(), appParam.getOrgId(), key));
        if (v == null) {
            v = PARAMS.get(key(appParam.getAppId(), appParam.getViewType(), null, key));
        }
        return v;
    }

    /** Host side: sets a parameter; orgId null sets it for every org; value null removes it. */
    public static void setAppParameter(String appId, String viewType, Long orgId, String key, Object value) {
        String k = key(appId, viewType, orgId, key);
        if (value == null) {
            PARAMS.remove(k);
        } else {
            PARAMS.put(k, value);
        }
    }

    private static String key(String appId, String viewType, Long orgId, String key) {
        return appId + "|" + viewType + "|" + (orgId == null ? "*" : orgId.toString()) + "|" + key;
    }
}
