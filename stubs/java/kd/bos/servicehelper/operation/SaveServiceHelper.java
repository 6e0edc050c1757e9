/*
 * Stand-in for the host platform's save service: writes objects into the in-memory store (kd.bos.stub.Store).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public class SaveServiceHelper {

    /** Saves the objects and returns their ids; new objects and rows get ids. */
    public static Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = Store.save(objs[i]);
        }
        return ids;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    /**
     * The save operation: each bill is stored on its own with billstatus A, and an empty
     * billno becomes the entity's name after its last "_", upper-cased, a "-" and the bill's id
     * (e.g. DELIVERNOTICE-100042). A bill already submitted or audited (B, C) or of another entity fails
     * with an error naming it while the others go on. The option is accepted and not read.
     */
    public static OperationResult saveOperate(String entity, DynamicObject[] objs,
            OperateOption option) {
        OperationResult result = new OperationResult();
        int count = 0;
        for (DynamicObject obj : objs == null ? new DynamicObject[0] : objs) {
            count++;
            String billno = obj.containsProperty("billno") ? obj.getString("billno") : "";
            String name = billno == null || billno.isEmpty() ? String.valueOf(obj.getPkValue()) : billno;
            if (!entity.equals(obj.getDataEntityType().getName())) {
                result.addErrorInfo(new OperateErrorInfo(obj.getPkValue(), "Bill " + name
                        + " is of " + obj.getDataEntityType().getName() + ", not " + entity + "; save failed"));
                continue;
            }
            if (obj.containsProperty("billstatus")) {
                String status = obj.getString("billstatus");
                if ("B".equals(status) || "C".equals(status)) {
                    result.addErrorInfo(new OperateErrorInfo(obj.getPkValue(), "Bill "
                            + name + " has status " + status + " and can no longer be saved"));
                    continue;
                }
                obj.set("billstatus", "A");
            }
            long id = Store.save(obj);
            if (obj.containsProperty("billno") && (billno == null || billno.isEmpty())) {
                obj.set("billno", entity.substring(entity.lastIndexOf('_') + 1).toUpperCase() + "-" + id);
                Store.save(obj);
            }
            result.addSuccessPkId(id);
        }
        result.setMessage("save: " + result.getSuccessPkIds().size() + " of " + count + " succeeded.");
        return result;
    }
}
