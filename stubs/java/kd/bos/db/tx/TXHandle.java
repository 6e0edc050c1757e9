// Stand-in for the host platform's transaction handle (no real transaction here).
package kd.bos.db.tx;

/** A transaction scope. Nothing is rolled back: the store is written directly; the mark is only recorded. */
public class TXHandle implements AutoCloseable {

    private boolean rollback;

    TXHandle() {
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        // nothing to commit or roll back
    }
}
