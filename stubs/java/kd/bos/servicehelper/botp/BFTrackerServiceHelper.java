/*
 * Stand-in for the host platform's bill-link tracker. Links are not kept apart: they are read from the entry rows
 * of the stored bills. A row whose entry has the fields srcbillentity (text), srcbillid and srcbillentryid (long)
 * is linked to the source row they name. Going down, a row with srcbillentryid = r is a child of row r (an empty
 * srcbillentity or a 0 srcbillid then matches any); going up, a row needs all three set to be traced. A row is
 * named by a BFRowId: the table id of its entry in the entity definition, the bill id and the row id.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Store;

public class BFTrackerServiceHelper {

    private static final String ENTRY = "billentry";
    private static final String SRC_ENTITY = "srcbillentity";
    private static final String SRC_BILL = "srcbillid";
    private static final String SRC_ROW = "srcbillentryid";

    /**
     * One node per billentry row of the stored bills with those ids (bills not stored are left out); its children
     * are the rows linked to it, and theirs the rows linked to them, and so on down.
     */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, Long[] billIds, OperateOption option) {
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        Long tableId = tableId(entity, ENTRY);
        if (billIds == null || tableId == null) {
            return nodes;
        }
        Map<Long, List<LinkedRow>> bySourceRow = linkedRowsBySourceRow();
        for (Long billId : billIds) {
            DynamicObject bill = billId == null ? null : Store.load(entity, billId);
            if (bill == null) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
                BFRowLinkDownNode node = new BFRowLinkDownNode(new BFRowId(tableId, billId, id(row)));
                addChildren(node, entity, bySourceRow, new HashSet<BFRowId>());
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * One node per row of the entry entryKey, among the stored bills billIds, whose id is in entryIds (every row
     * when entryIds is null or empty); its sources are the rows its srcbill* fields name, and so on up. An entryKey
     * that is no entry of the entity (a header table) gives no nodes.
     */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] billIds,
            Long[] entryIds, OperateOption option) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        Long tableId = tableId(entity, entryKey);
        if (billIds == null || tableId == null) {
            return nodes;
        }
        Set<Long> wanted = entryIds == null ? new HashSet<Long>() : new HashSet<>(Arrays.asList(entryIds));
        for (Long billId : new LinkedHashSet<>(Arrays.asList(billIds))) {
            DynamicObject bill = billId == null ? null : Store.load(entity, billId);
            if (bill == null) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (!wanted.isEmpty() && !wanted.contains(id(row))) {
                    continue;
                }
                BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(tableId, billId, id(row)));
                Set<BFRowId> seen = new HashSet<>();
                seen.add(node.getRowId());
                addSources(node, row, seen);
                nodes.add(node);
            }
        }
        return nodes;
    }

    private static void addChildren(BFRowLinkDownNode node, String entity, Map<Long, List<LinkedRow>> bySourceRow,
            Set<BFRowId> path) {
        path.add(node.getRowId());
        List<LinkedRow> linked = bySourceRow.get(node.getRowId().getEntryId());
        if (linked != null) {
            for (LinkedRow r : linked) {
                boolean entityMatches = r.srcEntity.isEmpty() || r.srcEntity.equals(entity);
                boolean billMatches = r.srcBillId == 0 || r.srcBillId == node.getRowId().getBillId();
                if (entityMatches && billMatches && !path.contains(r.rowId)) {
                    BFRowLinkDownNode child = new BFRowLinkDownNode(r.rowId);
                    addChildren(child, r.entity, bySourceRow, path);
                    node.addChildNode(child);
                }
            }
        }
        path.remove(node.getRowId());
    }

    private static void addSources(BFRowLinkUpNode node, DynamicObject row, Set<BFRowId> seen) {
        if (!row.containsProperty(SRC_ROW) || !row.containsProperty(SRC_ENTITY) || !row.containsProperty(SRC_BILL)) {
            return;
        }
        long srcRowId = row.getLong(SRC_ROW);
        String srcEntity = row.getString(SRC_ENTITY);
        long srcBillId = row.getLong(SRC_BILL);
        if (srcRowId == 0 || srcEntity == null || srcEntity.isEmpty() || srcBillId == 0) {
            return;
        }
        DynamicObject srcBill = Store.load(srcEntity, srcBillId);
        if (srcBill == null) {
            return;
        }
        for (IDataEntityProperty p : srcBill.getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp)) {
                continue;
            }
            for (DynamicObject srcRow : srcBill.getDynamicObjectCollection(p.getName())) {
                if (id(srcRow) != srcRowId) {
                    continue;
                }
                BFRowId srcId = new BFRowId(((EntryProp) p).getItemType().getTableId(), srcBillId, srcRowId);
                if (seen.add(srcId)) {
                    BFRowLinkUpNode source = new BFRowLinkUpNode(srcId);
                    addSources(source, srcRow, seen);
                    node.addSourceNode(source);
                }
            }
        }
    }

    /** Every stored row that names a source row, by the id of that source row. */
    private static Map<Long, List<LinkedRow>> linkedRowsBySourceRow() {
        Map<Long, List<LinkedRow>> map = new HashMap<>();
        for (String name : Store.entities()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(name);
            List<EntryProp> linkEntries = new ArrayList<>();
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(SRC_ROW) != null) {
                    linkEntries.add((EntryProp) p);
                }
            }
            if (linkEntries.isEmpty()) {
                continue;
            }
            for (DynamicObject bill : Store.all(name)) {
                for (EntryProp entry : linkEntries) {
                    DynamicObjectType itemType = entry.getItemType();
                    for (DynamicObject row : bill.getDynamicObjectCollection(entry.getName())) {
                        long srcRowId = row.getLong(SRC_ROW);
                        if (srcRowId == 0) {
                            continue;
                        }
                        LinkedRow r = new LinkedRow();
                        r.entity = name;
                        r.rowId = new BFRowId(itemType.getTableId(), id(bill), id(row));
                        r.srcEntity = has(itemType, SRC_ENTITY) && row.getString(SRC_ENTITY) != null
                                ? row.getString(SRC_ENTITY) : "";
                        r.srcBillId = has(itemType, SRC_BILL) ? row.getLong(SRC_BILL) : 0L;
                        map.computeIfAbsent(srcRowId, k -> new ArrayList<>()).add(r);
                    }
                }
            }
        }
        return map;
    }

    /** The table id of the entity's entry, or null when it has no such entry. */
    private static Long tableId(String entity, String entryKey) {
        DynamicProperty p = EntityMetadataCache.getDataEntityType(entity).getProperty(entryKey);
        return p instanceof EntryProp ? ((EntryProp) p).getItemType().getTableId() : null;
    }

    private static boolean has(DynamicObjectType type, String name) {
        return type.getProperty(name) != null;
    }

    private static long id(DynamicObject obj) {
        return ((Number) obj.getPkValue()).longValue();
    }

    /** A stored row that names a source row. */
    private static final class LinkedRow {
        String entity;
        BFRowId rowId;
        String srcEntity;
        long srcBillId;
    }
}
