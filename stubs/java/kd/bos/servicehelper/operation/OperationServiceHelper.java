/*
 * Stand-in for the host platform's operation service. It runs two status operations on bills in the in-memory
 * store (kd.bos.stub.Store): "submit" moves billstatus A (saved) to B (submitted), "audit" moves B to C (audited).
 * Each bill is handled on its own: a bill in another status, or not stored, fails with an error naming its bill
 * number (or id) while the others go on. Other operation keys fail for every bill. No validators, rights or
 * workflow: the option's variables are accepted and not read.
 */
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public class OperationServiceHelper {

    private static final String STATUS = "billstatus";

    /** Operation key -> {status required, status set}. */
    private static final Map<String, String[]> MOVES = new HashMap<>();

    static {
        MOVES.put("submit", new String[] { "A", "B" });
        MOVES.put("audit", new String[] { "B", "C" });
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] ids,
            OperateOption option) {
        OperationResult result = new OperationResult();
        String[] move = MOVES.get(operateKey);
        for (Object pk : ids == null ? new Object[0] : ids) {
            long id = pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(String.valueOf(pk));
            DynamicObject bill = Store.load(entity, id);
            if (bill == null) {
                result.addErrorInfo(new OperateErrorInfo(pk,
                        "Bill " + id + " of " + entity + " does not exist; " + operateKey + " failed"));
                continue;
            }
            String name = bill.containsProperty("billno") && !bill.getString("billno").isEmpty()
                    ? bill.getString("billno") : String.valueOf(id);
            if (move == null) {
                result.addErrorInfo(new OperateErrorInfo(pk,
                        "Bill " + name + ": operation " + operateKey + " is not supported"));
                continue;
            }
            if (!bill.containsProperty(STATUS)) {
                result.addErrorInfo(new OperateErrorInfo(pk,
                        "Bill " + name + ": entity " + entity + " has no " + STATUS + "; " + operateKey + " failed"));
                continue;
            }
            String status = bill.getString(STATUS);
            if (!move[0].equals(status)) {
                result.addErrorInfo(new OperateErrorInfo(pk, "Bill " + name + ": " + operateKey + " needs status "
                        + move[0] + " but the status is " + status));
                continue;
            }
            bill.set(STATUS, move[1]);
            Store.save(bill);
            result.addSuccessPkId(bill.getPkValue());
        }
        result.setMessage(operateKey + ": " + result.getSuccessPkIds().size() + " of "
                + (ids == null ? 0 : ids.length) + " succeeded.");
        return result;
    }
}
