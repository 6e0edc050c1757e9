/*
 * Stand-in for the host platform's operation error: one failure of an operation on one object.
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    /** The id of the object that failed (null when the failure isn't about one object). */
    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
