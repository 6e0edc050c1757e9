/*
 * Part of the host platform stand-in: evaluates field paths such as "billentry.material.masterid.number" on a
 * stored bill and one combination of its entry rows, for filters, queries and orderings.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class Paths {

    private Paths() {
    }

    /** The entry a path runs through: its first segment, or the entry holding a bare field; null for the header. */
    public static String entryOf(DynamicObjectType type, String path) {
        String first = path.split("\\.")[0];
        DynamicProperty prop = type.getProperty(first);
        if (prop instanceof EntryProp) {
            return first;
        }
        if (prop == null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(first) != null) {
                    return p.getName();
                }
            }
        }
        return null;
    }

    /** Every combination of one row of each named entry; an entry without rows takes part with no row. */
    public static List<Map<String, DynamicObject>> combinations(DynamicObject bill, Collection<String> entries) {
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        combos.add(new HashMap<String, DynamicObject>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            List<DynamicObject> rows = bill.getDynamicObjectCollection(entry);
            for (Map<String, DynamicObject> combo : combos) {
                if (rows.isEmpty()) {
                    next.add(combo);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c = new HashMap<>(combo);
                    c.put(entry, row);
                    next.add(c);
                }
            }
            combos = next;
        }
        return combos;
    }

    /**
     * The value at the path; a basedata value, or its "id", reads as its id (0 when empty), any other path
     * through an empty reference or a missing row reads null.
     */
    public static Object value(DynamicObject bill, Map<String, DynamicObject> combo, String path) {
        String[] segs = path.split("\\.");
        DynamicObject obj = bill;
        int i = 0;
        String entry = entryOf(bill.getDataEntityType(), path);
        if (entry != null) {
            obj = combo.get(entry);
            if (entry.equals(segs[0])) {
                i = 1;
            }
            if (obj == null) {
                return null;
            }
            if (i == segs.length) {
                return obj.getPkValue();
            }
        }
        for (; i < segs.length; i++) {
            DynamicProperty prop = obj.getDataEntityType().getProperty(segs[i]);
            if (prop == null) {
                return null;
            }
            Object v = obj.get(segs[i]);
            if (prop instanceof BasedataProp && i == segs.length - 2 && "id".equals(segs[i + 1])) {
                // "ref.id" reads the reference's id, 0 when empty, like the reference itself.
                return v == null ? 0L : ((DynamicObject) v).getPkValue();
            }
            if (i == segs.length - 1) {
                if (prop instanceof BasedataProp) {
                    return v == null ? 0L : ((DynamicObject) v).getPkValue();
                }
                return v;
            }
            if (!(v instanceof DynamicObject)) {
                return null;
            }
            obj = (DynamicObject) v;
        }
        return null;
    }
}
