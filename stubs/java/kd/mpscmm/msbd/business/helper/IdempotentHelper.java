// Small working replacement of the shared supply-chain app's IdempotentHelper: remembers, for the
// life of the process, which unique keys of a service have run successfully.
package kd.mpscmm.msbd.business.helper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;

public class IdempotentHelper {

    private static final Set<String> SUCCEEDED = ConcurrentHashMap.newKeySet();

    /** True when the call may run: that key of that service has not succeeded yet. */
    public static boolean idempotentByUniqueKey(String service, String uniqueKey) {
        return !SUCCEEDED.contains(key(service, uniqueKey));
    }

    /** The message for a call refused because the same request already succeeded. */
    public static String getIdempotentMsg(String service, String uniqueKey) {
        String text = ResManager.loadKDString("该请求已执行成功，不能重复执行（服务：%1$s，请求标识：%2$s）。",
                "IdempotentHelper_0", "mpscmm-msbd-business", new Object[0]);
        return String.format(text, service, uniqueKey);
    }

    /** Records that the call with that key of that service succeeded. */
    public static void idempotentOp_success(String service, String uniqueKey) {
        SUCCEEDED.add(key(service, uniqueKey));
    }

    private static String key(String service, String uniqueKey) {
        return service + "#" + uniqueKey;
    }
}
