// Stand-in for the kd.bos host platform's service dispatcher: calls, by method name, the object
// registered under cloud.app.service; the other apps' stand-ins are registered by default.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.mservice.MPDMMftGenStocksUtilsImpl;
import kd.mmc.sfc.mservice.MftOrderTechnicsServiceImpl;
import kd.mmc.sfc.mservice.dtx.CreateMftTechnicBillServiceImpl;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        register("mmc", "sfc", "MftOrderTechnicsService", new MftOrderTechnicsServiceImpl());
        register("mmc", "sfc", "orderTechnicsService", new CreateMftTechnicBillServiceImpl());
        register("bd", "mpdm", "IMPDMMftGenStocksUtils", new MPDMMftGenStocksUtilsImpl());
    }

    /** Puts a service in place under cloud.app.service; returns the one it replaces. */
    public static Object register(String cloudId, String appId, String serviceName, Object service) {
        return SERVICES.put(cloudId + "." + appId + "." + serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... paras) {
        Object service = SERVICES.get(cloudId + "." + appId + "." + serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + cloudId + "." + appId + "." + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                try {
                    return method.invoke(service, paras);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException)e.getCause()
                        : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " on " + serviceName);
    }
}
