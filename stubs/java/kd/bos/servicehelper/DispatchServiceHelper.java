// Stand-in for the host platform: calls another application's service by name; the stand-in services are registered here.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.im.ImBalanceService;

public class DispatchServiceHelper {

    /** Keyed by "cloud/app/service". */
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("scmc", "im", "ImBalanceService", new ImBalanceService());
    }

    /** Host side: registers (or replaces) a service object; its public methods are called by name. */
    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(cloudId + "/" + appId + "/" + serviceName, service);
    }

    /** Calls the public method of that name whose parameters accept the arguments; returns its result. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalStateException("stand-in: no service " + cloudId + "/" + appId + "/" + serviceName);
        }
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), a)) {
                try {
                    return m.invoke(service, a);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    if (t instanceof Error) {
                        throw (Error) t;
                    }
                    throw new IllegalStateException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("stand-in: service " + serviceName + " has no method " + methodName
                + " for " + a.length + " argument(s)");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
