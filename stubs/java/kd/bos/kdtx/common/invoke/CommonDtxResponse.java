// Stand-in for the host platform's distributed-transaction service map response.
package kd.bos.kdtx.common.invoke;

import java.util.LinkedHashMap;
import java.util.Map;

/** A response made of named values, kept in insertion order; JSON writers write it as that map. */
public class CommonDtxResponse extends LinkedHashMap<String, Object> implements DtxResponse {

    private static final long serialVersionUID = 1L;

    public CommonDtxResponse() {
        super();
    }

    /** This response map itself (live). */
    public Map<String, Object> getAll() {
        return this;
    }
}
