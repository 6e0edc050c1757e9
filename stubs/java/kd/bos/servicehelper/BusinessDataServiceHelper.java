/*
 * Stand-in for the host platform's business data service: loads bills and basedata from the in-memory store
 * (kd.bos.stub.Store), whole or with a field list, and makes new objects of an entity.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Selects;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return load(entity, selectFields, filters, orderBy, 0, Integer.MAX_VALUE);
    }

    /** One page of the bills meeting the filters; pageIndex counts from 0. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        DynamicObjectType type = Selects.loadType(entity, selectFields);
        List<DynamicObject> found = Selects.find(entity, filters, orderBy);
        List<DynamicObject> page = new ArrayList<>();
        long from = (long) pageIndex * pageSize;
        for (int i = 0; i < found.size(); i++) {
            if (i >= from && i < from + pageSize) {
                page.add(Store.copy(found.get(i), type));
            }
        }
        return page.toArray(new DynamicObject[0]);
    }

    /** The stored objects with those ids, in that order; ids that aren't stored are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = pk == null ? null : Store.load(type.getName(), toLong(pk));
            if (obj != null) {
                list.add(Store.copy(obj, type));
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return pk == null ? null : Store.load(entity, toLong(pk));
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        // This stub keeps no cache: each of the three FromCache forms reads the store again,
        // whereas the platform's cache variants may return an object loaded earlier.
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        DynamicObject obj = loadSingle(pk, entity);
        return obj == null ? null : Store.copy(obj, Selects.loadType(entity, selectFields));
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject newDynamicObject(String entity, boolean fillDefault, Object option) {
        return newDynamicObject(entity);
    }

    /** Resolves every reference of the objects, rows included. */
    public static void loadRefence(Object[] objs, IDataEntityType type) {
        for (Object obj : objs) {
            resolve((DynamicObject) obj);
        }
    }

    private static void resolve(DynamicObject obj) {
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            if (prop instanceof BasedataProp) {
                obj.get(prop.getName());
            } else if (prop instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                    resolve(row);
                }
            }
        }
    }

    private static long toLong(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(String.valueOf(pk));
    }
}
