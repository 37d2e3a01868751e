// Stand-in for the salary base layer's micro-service client: calls services registered in this JVM.
package kd.swc.hsbp.common.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;

public class SWCMServiceUtils {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    public static void register(String appId, String serviceName, Object service) {
        SERVICES.put(appId + "/" + serviceName, service);
    }

    /**
     * Finds the service in this JVM's map and calls it by reflection, whereas the platform's
     * client calls the target app's deployed micro-service.
     */
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] args) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new KDException(appId + " is not deployed");
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (ReflectiveOperationException e) {
                    throw e.getCause() instanceof KDException ? (KDException) e.getCause() : new KDException(String.valueOf(e.getCause() == null ? e : e.getCause()));
                }
            }
        }
        throw new KDException(serviceName + " has no " + methodName);
    }
}
