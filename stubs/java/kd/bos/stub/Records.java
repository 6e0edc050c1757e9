/*
 * Part of the host platform stand-in: turns records written as JSON (fields by name, basedata by id, entry rows
 * nested under their entry key, dates as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss") into objects of an entity and
 * loads them into the store; turns results back into plain values for printing (basedata as id, number, name).
 */
package kd.bos.stub;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

public final class Records {

    private Records() {
    }

    /** Saves every record of DATA.json's "data" part: entity name to a list of records. */
    @SuppressWarnings("unchecked")
    public static void loadAll(Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            for (Object record : (List<Object>) e.getValue()) {
                Store.save(toObject(e.getKey(), (Map<String, Object>) record));
            }
        }
    }

    public static DynamicObject toObject(String entity, Map<String, Object> record) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(obj, record);
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> record) {
        DynamicObjectType type = obj.getDataEntityType();
        for (Map.Entry<String, Object> e : record.entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();
            DynamicProperty prop = type.getProperty(name);
            if ("entity".equals(name) && prop == null) {
                continue;
            }
            if (prop == null && !name.endsWith("_id")) {
                throw new KDBizException("Field " + name + " is not in entity " + type.getName() + ".");
            }
            if (prop instanceof EntryProp) {
                int seq = 0;
                for (Object rowRecord : (List<Object>) value) {
                    DynamicObject row = obj.getDynamicObjectCollection(name).addNew();
                    row.set("seq", ++seq);
                    fill(row, (Map<String, Object>) rowRecord);
                }
            } else if (prop instanceof BasedataProp && value instanceof Map) {
                obj.set(name, ((Map<String, Object>) value).get("id"));
            } else if (prop != null && "date".equals(prop.getKind()) && value instanceof String) {
                obj.set(name, parseDate((String) value));
            } else {
                obj.set(name, value);
            }
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDBizException("Date " + text + " is not yyyy-MM-dd.");
        }
    }

    /** Plain maps, lists and values for printing; objects with fields as maps, basedata as id, number, name. */
    public static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            return plainObject((DynamicObject) value);
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), toPlain(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                list.add(toPlain(o));
            }
            return list;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(toPlain(Array.get(value, i)));
            }
            return list;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }

    private static Map<String, Object> plainObject(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(prop.getName());
            if (prop instanceof BasedataProp) {
                map.put(prop.getName(), v == null ? null : reference((DynamicObject) v));
            } else {
                map.put(prop.getName(), toPlain(v));
            }
        }
        return map;
    }

    private static Map<String, Object> reference(DynamicObject ref) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", ref.getPkValue());
        for (String name : new String[] { "number", "name" }) {
            if (ref.containsProperty(name)) {
                map.put(name, ref.get(name));
            }
        }
        return map;
    }
}
