/*
 * Stand-in for the host platform's push (conversion) result: success or a failure message, and the target bills
 * the push built (new, unsaved).
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private boolean success = true;
    private String message = "";
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addTargetDataObject(DynamicObject bill) {
        targets.add(bill);
    }

    /** The target bills, their references filled by the provider (the type given is the target's main type). */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        List<DynamicObject> list = new ArrayList<>(targets);
        if (provider != null && !list.isEmpty()) {
            provider.fillReferenceData(list.toArray(new Object[0]), type);
        }
        return list;
    }
}
