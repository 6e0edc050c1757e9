// Stand-in for the host platform's JSON serialization helper.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** JSON text of an object, written by fastjson. */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
