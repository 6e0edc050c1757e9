/*
 * Stand-in for the host platform's cross-app service dispatch. Instead of calling another app, it calls the named
 * method, by reflection, on the local replacement registered under the service name (cloud and app are not used).
 * Known replacements are made on first use from their class names: "RecPayDimensionService" ->
 * kd.bos.stub.bd.RecPayDimensionService. A service with no replacement, or a method it doesn't have, fails.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    /** Service name -> class name of its replacement. */
    private static final Map<String, String> KNOWN = new HashMap<>();
    /** Service name -> instance, made on first use. */
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        KNOWN.put("RecPayDimensionService", "kd.bos.stub.bd.RecPayDimensionService");
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        Object service = service(serviceName);
        Object[] args = paras == null ? new Object[0] : paras;
        Method method = find(service.getClass(), methodName, args);
        if (method == null) {
            throw new KDBizException("Service " + serviceName + " has no method " + methodName + " taking "
                    + args.length + " matching argument(s).");
        }
        try {
            return method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDBizException(serviceName + "." + methodName + " failed: " + cause);
        } catch (IllegalAccessException e) {
            throw new KDBizException(serviceName + "." + methodName + " cannot be called: " + e.getMessage());
        }
    }

    private static synchronized Object service(String serviceName) {
        Object service = SERVICES.get(serviceName);
        if (service != null) {
            return service;
        }
        String className = KNOWN.get(serviceName);
        if (className == null) {
            throw new KDBizException("Service " + serviceName + " is not available.");
        }
        try {
            service = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Service " + serviceName + " cannot be made: " + e);
        }
        SERVICES.put(serviceName, service);
        return service;
    }

    private static Method find(Class<?> type, String name, Object[] args) {
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] params = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < params.length && fits; i++) {
                fits = args[i] == null ? !params[i].isPrimitive() : box(params[i]).isInstance(args[i]);
            }
            if (fits) {
                return m;
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) {
            return Integer.class;
        }
        if (c == long.class) {
            return Long.class;
        }
        if (c == boolean.class) {
            return Boolean.class;
        }
        if (c == double.class) {
            return Double.class;
        }
        if (c == float.class) {
            return Float.class;
        }
        if (c == short.class) {
            return Short.class;
        }
        if (c == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
