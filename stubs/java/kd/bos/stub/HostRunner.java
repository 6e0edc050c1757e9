/*
 * The runner that plays the host platform's part: it loads DATA.json into the in-memory store, sets the request
 * context, starts the app as the host does (SmAppStarter.start()), then runs each call of CALLS.json on the
 * module's classes and prints each result as JSON.
 *
 * DATA.json:  {"context": {"orgId": 1, "userId": 1}, "data": {"entity": [record, ...], ...}}
 * CALLS.json: [{"class": "kd.scmc.sm.mservice.SalServiceImpl", "method": "wbPaidAmount", "args": [...]}, ...]
 * Arguments are converted to the method's parameter types: whole numbers become Long inside maps and lists,
 * decimals BigDecimal; a DynamicObject parameter is a record with its "entity" named; an Object parameter of a
 * transaction service is a CommonParam; {"$type": "BFRowId", "tableId": t, "billId": b, "entryId": e} is a row id.
 */
package kd.bos.stub;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.scmc.sm.mservice.init.SmAppStarter;

public class HostRunner {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: HostRunner DATA.json CALLS.json");
            System.exit(2);
        }
        loadData(read(args[0]));
        new SmAppStarter().start();
        boolean failed = false;
        int n = 0;
        for (Object call : (List<?>) JSON.parse(read(args[1]))) {
            Map<?, ?> c = (Map<?, ?>) call;
            System.out.println("== " + (++n) + " " + c.get("class") + "." + c.get("method"));
            try {
                Object result = call((String) c.get("class"), (String) c.get("method"), (List<?>) c.get("args"));
                System.out.println(print(result));
            } catch (Throwable e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("error: " + cause);
                failed = true;
            }
        }
        System.exit(failed ? 1 : 0);
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    /** Sets the request context and saves the records of a DATA.json text. */
    @SuppressWarnings("unchecked")
    public static void loadData(String json) {
        Map<String, Object> root = JSON.parseObject(json, LinkedHashMap.class, Feature.OrderedField);
        Map<String, Object> context = (Map<String, Object>) root.get("context");
        if (context != null) {
            RequestContext.get().setOrgId(((Number) context.getOrDefault("orgId", 0L)).longValue());
            RequestContext.get().setCurrUserId(((Number) context.getOrDefault("userId", 0L)).longValue());
        }
        Records.loadAll((Map<String, Object>) root.getOrDefault("data", new LinkedHashMap<>()));
    }

    /** Calls the method of that name and argument count, on a new instance unless it is static. */
    public static Object call(String className, String methodName, List<?> args) throws Exception {
        Class<?> cls = Class.forName(className);
        List<?> given = args == null ? new ArrayList<>() : args;
        Exception last = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != given.size()) {
                continue;
            }
            Object[] values = new Object[given.size()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(given.get(i), m.getGenericParameterTypes()[i], cls);
                }
            } catch (RuntimeException e) {
                last = e;
                continue;
            }
            Object target = Modifier.isStatic(m.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
            return m.invoke(target, values);
        }
        throw last != null ? last : new NoSuchMethodException(className + "." + methodName + "/" + given.size());
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Type type, Class<?> service) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (value == null) {
            return null;
        }
        if (raw == DynamicObject.class) {
            Map<String, Object> record = (Map<String, Object>) value;
            return Records.toObject((String) record.get("entity"), record);
        }
        if (raw == Object.class && value instanceof Map && BaseECService.class.isAssignableFrom(service)) {
            return new CommonParam((Map<String, Object>) plain(value));
        }
        if (raw == Long.class || raw == long.class) {
            return ((Number) value).longValue();
        }
        if (raw == Integer.class || raw == int.class) {
            return ((Number) value).intValue();
        }
        if (raw == BigDecimal.class) {
            return new BigDecimal(value.toString());
        }
        if (raw == String.class) {
            if (!(value instanceof String)) {
                throw new IllegalArgumentException("not a text: " + value);
            }
            return value;
        }
        if (Collection.class.isAssignableFrom(raw) && value instanceof List) {
            Type itemType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0]
                    : Object.class;
            Collection<Object> items = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object o : (List<?>) value) {
                items.add(convert(o, itemType, service));
            }
            return items;
        }
        if (raw.isArray() && value instanceof List) {
            List<?> list = (List<?>) value;
            Object array = Array.newInstance(raw.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(array, i, convert(list.get(i), raw.getComponentType(), service));
            }
            return array;
        }
        return plain(value);
    }

    /** Whole numbers to Long and typed values to their objects, inside maps and lists. */
    @SuppressWarnings("unchecked")
    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if ("BFRowId".equals(map.get("$type"))) {
                return new BFRowId(toLong(map.get("tableId")), toLong(map.get("billId")), toLong(map.get("entryId")));
            }
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(k, plain(v)));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object o : (List<?>) value) {
                copy.add(plain(o));
            }
            return copy;
        }
        if (value instanceof Integer || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static Long toLong(Object v) {
        return v == null ? null : ((Number) v).longValue();
    }

    public static String print(Object result) {
        if (result instanceof String) {
            return (String) result;
        }
        return JSON.toJSONString(Records.toPlain(result), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteNonStringKeyAsString);
    }
}
