/*
 * Stand-in for the host platform's operation result: the ids the operation succeeded on and an error per object
 * it failed on. It is a success only when nothing failed.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private String message = "";

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    /** The summary message; when failures are recorded, their messages joined by "; ". */
    public String getMessage() {
        if (errors.isEmpty()) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        for (OperateErrorInfo e : errors) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(e.getMessage());
        }
        return sb.toString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addSuccessPkId(Object pk) {
        successPkIds.add(pk);
    }

    public void addErrorInfo(OperateErrorInfo error) {
        errors.add(error);
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + isSuccess() + ", successPkIds=" + successPkIds + ", message="
                + getMessage() + "}";
    }
}
