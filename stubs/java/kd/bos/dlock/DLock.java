// Stand-in for the host platform's distributed lock (here: in-process named locks).
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A named re-entrant lock. All DLock objects with the same key share one underlying lock.
 * unlock() is a no-op when the calling thread does not hold the lock.
 */
public class DLock {

    private static final ConcurrentMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final String key;
    private final ReentrantLock lock;

    protected DLock(String key) {
        this.key = key;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public String getKey() {
        return key;
    }

    public void lock() {
        lock.lock();
    }

    /** Waits up to timeoutMs for the lock; true when acquired. */
    public boolean tryLock(long timeoutMs) {
        try {
            return lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        return "DLock(" + key + ")";
    }
}
