// Stand-in for the host platform's distributed-transaction service parameter.
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named parameters of a transaction-step service. It is a map kept in insertion order, so
 * JSON writers (fastjson) write it as exactly its entries, in a stable order.
 */
public class CommonParam extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public CommonParam() {
        super();
    }

    public CommonParam(Map<String, ?> values) {
        super(values);
    }

    /** The value as text (String.valueOf), or null when absent. */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }

    /** This parameter map itself (live). */
    public Map<String, Object> getAll() {
        return this;
    }
}
