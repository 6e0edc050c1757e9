/*
 * Part of the host platform stand-in: reads select lists ("a.b as x", "a.b x", "a.b"), order-by lists and the
 * entity types that a load with a field list gives, and picks stored bills by filters.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Selects {

    private Selects() {
    }

    /** Select items as alias (or the whole path) to path, in order. */
    public static LinkedHashMap<String, String> items(String fields) {
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        if (fields == null) {
            return items;
        }
        for (String item : fields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2]
                    : words.length == 2 ? words[1] : words[0];
            items.put(alias, words[0]);
        }
        return items;
    }

    /** The type of the entity holding only the selected header fields and entries with their selected fields. */
    public static DynamicObjectType loadType(String entity, String fields) {
        MainEntityType full = EntityMetadataCache.getDataEntityType(entity);
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            return full;
        }
        Set<String> header = new LinkedHashSet<>();
        Map<String, Set<String>> entries = new LinkedHashMap<>();
        for (String path : items(fields).values()) {
            String[] segs = path.split("\\.");
            String entry = Paths.entryOf(full, path);
            if (entry == null) {
                header.add(segs[0]);
            } else {
                Set<String> rowFields = entries.computeIfAbsent(entry, k -> new LinkedHashSet<>());
                rowFields.add("seq");
                if (!segs[0].equals(entry)) {
                    rowFields.add(segs[0]);
                } else if (segs.length > 1) {
                    rowFields.add(segs[1]);
                }
            }
        }
        MainEntityType type = new MainEntityType(entity, full.getTableId());
        for (IDataEntityProperty p : full.getProperties()) {
            if (p instanceof EntryProp && entries.containsKey(p.getName())) {
                DynamicObjectType item = ((EntryProp) p).getItemType().subType(entries.get(p.getName()));
                type.addProperty(new EntryProp(p.getName(), item));
            } else if ("id".equals(p.getName()) || header.contains(p.getName()) && !(p instanceof EntryProp)) {
                type.addProperty((DynamicProperty) p);
            }
        }
        return type;
    }

    /** The stored bills of the entity meeting every filter, ordered. */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject bill : Store.all(entity)) {
            if (matches(bill, filters)) {
                found.add(bill);
            }
        }
        sort(found, orderBy);
        return found;
    }

    /** Whether one combination of the bill's entry rows meets every filter. */
    public static boolean matches(DynamicObject bill, QFilter[] filters) {
        Set<String> entries = entries(bill.getDataEntityType(), new ArrayList<String>(), filters);
        for (Map<String, DynamicObject> combo : Paths.combinations(bill, entries)) {
            if (matches(bill, combo, filters)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matches(DynamicObject bill, Map<String, DynamicObject> combo, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(bill, combo)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The entries that the paths and the filters run through. */
    public static Set<String> entries(DynamicObjectType type, Collection<String> paths, QFilter[] filters) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            String e = Paths.entryOf(type, path);
            if (e != null) {
                entries.add(e);
            }
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectEntries(type, entries);
                }
            }
        }
        return entries;
    }

    /** Sorts bills (or flat rows, by their column names) by "field [asc|desc], ...". */
    public static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> c = (a, b) -> compare(sortValue(a, field), sortValue(b, field));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }

    private static Object sortValue(DynamicObject obj, String field) {
        if (obj.getDataEntityType().getProperty(field) != null) {
            Object v = obj.get(field);
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        return Paths.value(obj, new HashMap<String, DynamicObject>(), field);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
