// Stands in for the host platform's class of that name: calls another application's service by name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    /** The project's services of app "sbd" come from its registry, others from the host's bindings; a few answer from the store. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Object service = "sbd".equals(appId)
                    ? Class.forName("kd.bd.sbd.servicehelper.ServiceFactory").getMethod("getService", String.class).invoke(null, serviceName)
                    : kd.host.Services.lookup(appId, serviceName);
            if (service != null) {
                return invoke(service, methodName, params);
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // When no service is bound, only BOMSearchService.getMaterialAllBom gets an answer, built
        // from pdm_mftbom rows in the store. Any other call throws, where the platform would
        // dispatch it to the target application.
        if ("BOMSearchService".equals(serviceName) && "getMaterialAllBom".equals(methodName)) {
            return materialBoms((Set<?>) params[0]);
        }
        throw new KDBizException(String.format("service %s.%s.%s is not available", cloudId, appId, serviceName));
    }

    /**
     * Every appId, service and method is refused alike and params are ignored, unlike the
     * platform, which calls the named service.
     */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        // The licence service always refuses.
        throw new KDBizException(String.format("service %s.%s refused %s", appId, serviceName, methodName));
    }

    private static Object invoke(Object service, String methodName, Object[] params) throws ReflectiveOperationException {
        Object[] args = params == null ? new Object[0] : params;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length && accepts(m.getParameterTypes(), args)) {
                return m.invoke(service, args);
            }
        }
        throw new NoSuchMethodException(service.getClass().getName() + "." + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        return t == int.class ? Integer.class : t == long.class ? Long.class : t == boolean.class ? Boolean.class
                : t == double.class ? Double.class : t == char.class ? Character.class : t == short.class ? Short.class
                : t == byte.class ? Byte.class : Float.class;
    }

    /** Material id to the ids of the manufacturing BOMs of that material. */
    private static Map<Long, Set<Long>> materialBoms(Set<?> materialIds) {
        Map<Long, Set<Long>> result = new HashMap<>();
        for (DynamicObject bom : MemoryStore.load("pdm_mftbom", new QFilter[] {new QFilter("material", "in", materialIds)}, null, -1)) {
            result.computeIfAbsent(bom.getLong("material"), k -> new HashSet<>()).add(bom.getLong("id"));
        }
        return result;
    }
}
