// Small working replacement of the shared supply-chain app's ScmTracingTaxHelper: saves changed
// trading tax records (msbd_tradingtaxrecord) and adds advance tax entries to a record's entry
// tradingtaxentry, or takes them out again.
package kd.mpscmm.msbd.business.helper.tracingtax;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.common.pojo.tracingtax.TaxRecordWrapper;

public class ScmTracingTaxHelper {

    /** The entry of a tax record holding its tax entries. */
    public static final String ENTRY = "tradingtaxentry";
    /** The field of a tax entry naming the advance entry it was taken from. */
    public static final String SRC_ENTRY_ID = "srcentryid";
    /** The key of an advance entry map that identifies it. */
    public static final String ENTRY_ID_KEY = "id";

    /** Saves the records whose wrapper is marked dirty. */
    public static void saveDirtyTaxRecords(Map<Long, TaxRecordWrapper> taxRecordMap) {
        if (taxRecordMap == null || taxRecordMap.isEmpty()) {
            return;
        }
        List<DynamicObject> dirty = new ArrayList<>();
        for (TaxRecordWrapper wrapper : taxRecordMap.values()) {
            if (wrapper != null && wrapper.isDirty() && wrapper.getTaxRecord() != null
                    && !dirty.contains(wrapper.getTaxRecord())) {
                dirty.add(wrapper.getTaxRecord());
            }
        }
        if (!dirty.isEmpty()) {
            SaveServiceHelper.save(dirty.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Adds to the record's tax entries each given advance entry (matched by its "id" against the
     * entries' srcentryid) that is not there yet, copying the plain values of the keys the entry has a
     * field for (a basedata field takes an id). Entries without an id are skipped. True when an entry was added.
     */
    public static boolean splitTaxRecord(DynamicObject taxRecord, List<Map<String, Object>> advEntries) {
        if (taxRecord == null || advEntries == null || advEntries.isEmpty()) {
            return false;
        }
        DynamicObjectCollection rows = taxRecord.getDynamicObjectCollection(ENTRY);
        boolean changed = false;
        for (Map<String, Object> adv : advEntries) {
            Long srcId = srcId(adv);
            if (srcId == null || findRow(rows, srcId) != null) {
                continue;
            }
            DynamicObject row = rows.addNew();
            DynamicObjectType rowType = row.getDynamicObjectType();
            for (Map.Entry<String, Object> e : adv.entrySet()) {
                String name = e.getKey();
                if (ENTRY_ID_KEY.equals(name) || "seq".equals(name) || SRC_ENTRY_ID.equals(name)
                        || e.getValue() == null) {
                    continue;
                }
                DynamicProperty prop = rowType.getProperty(name);
                if (prop == null) {
                    continue;
                }
                Object value = e.getValue();
                if (value instanceof Map || value instanceof Collection || prop instanceof EntryProp) {
                    continue;
                }
                row.set(name, value);
            }
            row.set(SRC_ENTRY_ID, srcId);
            row.set("seq", rows.size());
            changed = true;
        }
        return changed;
    }

    /**
     * Takes out of the record's tax entries those taken from the given advance entries (matched by
     * "id" against srcentryid). True when an entry was removed.
     */
    public static boolean rollbackTaxRecord(DynamicObject taxRecord, List<Map<String, Object>> advEntries) {
        if (taxRecord == null || advEntries == null || advEntries.isEmpty()) {
            return false;
        }
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> adv : advEntries) {
            Long srcId = srcId(adv);
            if (srcId != null) {
                ids.add(srcId);
            }
        }
        boolean changed = false;
        DynamicObjectCollection rows = taxRecord.getDynamicObjectCollection(ENTRY);
        for (Iterator<DynamicObject> it = rows.iterator(); it.hasNext();) {
            DynamicObject row = it.next();
            if (ids.contains(row.getLong(SRC_ENTRY_ID))) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            int seq = 1;
            for (DynamicObject row : rows) {
                row.set("seq", seq++);
            }
        }
        return changed;
    }

    private static DynamicObject findRow(DynamicObjectCollection rows, long srcId) {
        for (DynamicObject row : rows) {
            if (row.getLong(SRC_ENTRY_ID) == srcId) {
                return row;
            }
        }
        return null;
    }

    private static Long srcId(Map<String, Object> adv) {
        if (adv == null) {
            return null;
        }
        Object v = adv.get(ENTRY_ID_KEY);
        if (v instanceof Number) {
            long id = ((Number) v).longValue();
            return id == 0L ? null : id;
        }
        if (v != null && !v.toString().trim().isEmpty()) {
            try {
                long id = Long.parseLong(v.toString().trim());
                return id == 0L ? null : id;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
