// Stand-in for the host platform's transaction factory (no real transaction here).
package kd.bos.db.tx;

/** Opens transaction scopes; both kinds are plain handles without any transaction. */
public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
