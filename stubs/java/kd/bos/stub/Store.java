/*
 * Stand-in for the host platform's database: one in-memory store per process, holding each saved object by entity
 * and id. Objects are kept as snapshots whose basedata fields hold ids; a load gives a fresh copy whose references
 * resolve on first read. New headers and entry rows get ids from one global sequence when saved.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(100000L);

    private Store() {
    }

    public static long nextId() {
        return SEQ.incrementAndGet();
    }

    public static synchronized DynamicObject load(String entity, long id) {
        DynamicObject snap = table(entity).get(id);
        return snap == null ? null : copy(snap, snap.getDataEntityType());
    }

    /** Fresh copies of every stored object of the entity, by id. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject snap : table(entity).values()) {
            list.add(copy(snap, snap.getDataEntityType()));
        }
        return list;
    }

    /** The names of the entities that hold at least one object. */
    public static Set<String> entities() {
        Set<String> names = new TreeSet<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> e : DATA.entrySet()) {
            if (!e.getValue().isEmpty()) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    /**
     * Stores the object: a new header or row gets an id, which is also set on the object given. Fields that the
     * object's type doesn't hold (it was loaded with a field list) keep their stored values.
     */
    public static synchronized long save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        DynamicObjectType fullType = EntityMetadataCache.getDataEntityType(entity);
        long id = assignId(obj);
        Map<Long, DynamicObject> table = table(entity);
        DynamicObject stored = table.get(id);
        if (stored == null) {
            stored = new DynamicObject(fullType);
        }
        merge(obj, stored);
        table.put(id, stored);
        return id;
    }

    public static synchronized void delete(String entity, long id) {
        table(entity).remove(id);
    }

    public static synchronized void clear() {
        DATA.clear();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new TreeMap<>());
    }

    private static long assignId(DynamicObject obj) {
        long id = ((Number) obj.getPkValue()).longValue();
        if (id == 0) {
            id = nextId();
            obj.set("id", id);
        } else {
            SEQ.accumulateAndGet(id, Math::max);
        }
        return id;
    }

    private static void merge(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty prop : from.getDataEntityType().getProperties()) {
            String name = prop.getName();
            if (to.getDataEntityType().getProperty(name) == null) {
                continue;
            }
            if (prop instanceof EntryProp) {
                DynamicObjectCollection oldRows = to.getDynamicObjectCollection(name);
                List<DynamicObject> rows = new ArrayList<>();
                for (DynamicObject row : from.getDynamicObjectCollection(name)) {
                    long rowId = assignId(row);
                    DynamicObject target = null;
                    for (DynamicObject old : oldRows) {
                        if (((Number) old.getPkValue()).longValue() == rowId) {
                            target = old;
                        }
                    }
                    if (target == null) {
                        target = new DynamicObject(oldRows.getDynamicObjectType());
                    }
                    merge(row, target);
                    rows.add(target);
                }
                oldRows.clear();
                oldRows.addAll(rows);
            } else if (prop instanceof BasedataProp) {
                Object v = from.getRaw(name);
                to.set(name, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            } else {
                to.set(name, from.get(name));
            }
        }
    }

    /** A copy of a snapshot holding the properties of the given type (a full or partial type of its entity). */
    public static DynamicObject copy(DynamicObject snap, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            if (snap.getDataEntityType().getProperty(name) == null) {
                continue;
            }
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (DynamicObject row : snap.getDynamicObjectCollection(name)) {
                    rows.add(copy(row, ((EntryProp) prop).getItemType()));
                }
            } else if (prop instanceof BasedataProp) {
                Object v = snap.getRaw(name);
                obj.set(name, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            } else {
                obj.set(name, snap.get(name));
            }
        }
        return obj;
    }
}
