// Small working replacement of the shared supply-chain app's LockHelper: creates and takes a group
// of the host's distributed locks, all or none.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

public class LockHelper {

    /**
     * One lock per key. With sorted true the locks come in key order, so that two callers locking
     * overlapping keys take them in the same order.
     */
    public static List<DLock> createDLocks(Set<String> keys, boolean sorted) {
        List<DLock> locks = new ArrayList<>();
        if (keys == null) {
            return locks;
        }
        Iterable<String> ordered = sorted ? new TreeSet<>(keys) : keys;
        for (String key : ordered) {
            locks.add(DLock.create(key));
        }
        return locks;
    }

    /**
     * Takes every lock within timeoutMs in all. When one can't be had in time, the locks already
     * taken are released and a KDBizException naming that lock's key is thrown.
     */
    public static void tryDLocks(List<DLock> locks, long timeoutMs) {
        if (locks == null) {
            return;
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        List<DLock> taken = new ArrayList<>(locks.size());
        for (DLock lock : locks) {
            long left = Math.max(0L, deadline - System.currentTimeMillis());
            if (!lock.tryLock(left)) {
                for (DLock t : taken) {
                    t.unlock();
                }
                String text = ResManager.loadKDString("数据正在被其他操作处理，请稍后再试（锁：%s）。",
                        "LockHelper_0", "mpscmm-msbd-business", new Object[0]);
                throw new KDBizException(String.format(text, lock.getKey()));
            }
            taken.add(lock);
        }
    }
}
