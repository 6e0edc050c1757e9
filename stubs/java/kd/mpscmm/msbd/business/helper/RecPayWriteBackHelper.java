// Small working replacement of the shared supply-chain app's RecPayWriteBackHelper: records the
// amounts written back to a bill row as allocations of that row (entity msbd_recpayallocation) and
// reports each one as a write-back flow.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

public class RecPayWriteBackHelper {

    /** The allocation records: one per bill entity, bill, entry key, row and pre-pay flag. */
    public static final String ALLOCATION_ENTITY = "msbd_recpayallocation";
    /** The field name the flows of an allocation carry. */
    public static final String FLOW_FIELD = "allocatedamount";

    private static final String ALLOCATION_FIELDS =
            "id,billentity,billid,entrykey,entryid,isprepay,alreadywrittenback,amount,settleorg,scene";

    /** Receives each allocation made, as a write-back flow. */
    @FunctionalInterface
    public interface FlowRecordCallback {
        void onFlow(FlowRecord record);
    }

    /** One allocation, as a flow of the bill row it was made on. */
    public static class FlowRecord {
        private final String entrySign;
        private final Long billId;
        private final String billNumber;
        private final Long entryId;
        private final int billSeq;
        private final String field;
        private final BigDecimal flow;
        private final Long settleOrgId;
        private final String scene;

        FlowRecord(String entrySign, Long billId, String billNumber, Long entryId, int billSeq,
                String field, BigDecimal flow, Long settleOrgId, String scene) {
            this.entrySign = entrySign;
            this.billId = billId;
            this.billNumber = billNumber;
            this.entryId = entryId;
            this.billSeq = billSeq;
            this.field = field;
            this.flow = flow;
            this.settleOrgId = settleOrgId;
            this.scene = scene;
        }

        public String getEntrySign() {
            return entrySign;
        }

        public Long getBillId() {
            return billId;
        }

        public String getBillNumber() {
            return billNumber;
        }

        public Long getEntryId() {
            return entryId;
        }

        public int getBillSeq() {
            return billSeq;
        }

        public String getField() {
            return field;
        }

        public BigDecimal getFlow() {
            return flow;
        }

        public Long getSettleOrgId() {
            return settleOrgId;
        }

        public String getScene() {
            return scene;
        }
    }

    /**
     * Adds each param's amount (keys mainbillid, mainbillentryid, amount, scene, settleorgid) to the
     * allocation of that row of the entity's bill under writeBackEntryKey and the pre-pay flag,
     * keeping alreadyWrittenBack on the record, saves the allocations, then hands each param's
     * allocation to the callback. Params without a bill, a row or a non-zero amount are skipped.
     */
    public static void writeBackAndAllocate(String entity, boolean isPrePay, String writeBackEntryKey,
            boolean alreadyWrittenBack, List<Map<String, Object>> params, FlowRecordCallback callback) {
        if (params == null || params.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> allocations = new LinkedHashMap<>();
        List<Object[]> flows = new ArrayList<>();
        for (Map<String, Object> param : params) {
            Long billId = toLong(param.get("mainbillid"));
            Long entryId = toLong(param.get("mainbillentryid"));
            BigDecimal amount = toBigDecimal(param.get("amount"));
            if (billId == null || billId == 0L || entryId == null || entryId == 0L
                    || !BigDecimalUtil.isNotZero(amount)) {
                continue;
            }
            Long settleOrgId = toLong(param.get("settleorgid"));
            Object sceneValue = param.get("scene");
            String scene = sceneValue == null ? "" : sceneValue.toString();

            String key = billId + "|" + entryId;
            DynamicObject allocation = allocations.get(key);
            if (allocation == null) {
                allocation = findAllocation(entity, billId, writeBackEntryKey, entryId, isPrePay);
                if (allocation == null) {
                    allocation = BusinessDataServiceHelper.newDynamicObject(ALLOCATION_ENTITY);
                    allocation.set("billentity", entity);
                    allocation.set("billid", billId);
                    allocation.set("entrykey", writeBackEntryKey);
                    allocation.set("entryid", entryId);
                    allocation.set("isprepay", isPrePay);
                    allocation.set("amount", BigDecimal.ZERO);
                }
                allocations.put(key, allocation);
            }
            allocation.set("amount", allocation.getBigDecimal("amount").add(amount));
            allocation.set("alreadywrittenback", alreadyWrittenBack);
            if (settleOrgId != null && settleOrgId != 0L) {
                allocation.set("settleorg", settleOrgId);
            }
            allocation.set("scene", scene);
            flows.add(new Object[] {billId, entryId, amount, settleOrgId == null ? 0L : settleOrgId, scene});
        }
        if (allocations.isEmpty()) {
            return;
        }
        SaveServiceHelper.save(allocations.values().toArray(new DynamicObject[0]));

        if (callback == null) {
            return;
        }
        Map<Long, DynamicObject> bills = loadBills(entity, flows);
        for (Object[] flow : flows) {
            Long billId = (Long) flow[0];
            Long entryId = (Long) flow[1];
            DynamicObject bill = bills.get(billId);
            String billNumber = bill == null ? "" : bill.getString("billno");
            int seq = bill == null ? 0 : rowSeq(bill, writeBackEntryKey, entryId);
            callback.onFlow(new FlowRecord(writeBackEntryKey, billId, billNumber, entryId, seq, FLOW_FIELD,
                    (BigDecimal) flow[2], (Long) flow[3], (String) flow[4]));
        }
    }

    private static DynamicObject findAllocation(String entity, Long billId, String entryKey, Long entryId,
            boolean isPrePay) {
        QFilter filter = new QFilter("billentity", "=", entity)
                .and("billid", "=", billId)
                .and("entrykey", "=", entryKey == null ? "" : entryKey)
                .and("entryid", "=", entryId)
                .and("isprepay", "=", isPrePay);
        DynamicObject[] found = BusinessDataServiceHelper.load(ALLOCATION_ENTITY, ALLOCATION_FIELDS,
                filter.toArray());
        return found == null || found.length == 0 ? null : found[0];
    }

    private static Map<Long, DynamicObject> loadBills(String entity, List<Object[]> flows) {
        Map<Long, DynamicObject> bills = new HashMap<>();
        List<Object> ids = new ArrayList<>();
        for (Object[] flow : flows) {
            if (!ids.contains(flow[0])) {
                ids.add(flow[0]);
            }
        }
        DynamicObject[] loaded = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(entity));
        if (loaded != null) {
            for (DynamicObject bill : loaded) {
                bills.put(((Number) bill.getPkValue()).longValue(), bill);
            }
        }
        return bills;
    }

    private static int rowSeq(DynamicObject bill, String entryKey, Long entryId) {
        if (entryKey == null || !bill.containsProperty(entryKey)) {
            return 0;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        for (DynamicObject row : rows) {
            if (entryId.equals(((Number) row.getPkValue()).longValue())) {
                return row.getInt("seq");
            }
        }
        return 0;
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
