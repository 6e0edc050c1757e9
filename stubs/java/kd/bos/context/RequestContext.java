// Stand-in for the host platform's request context (current user and organization).
package kd.bos.context;

/** One process-wide context; the runner sets the current organization and user. */
public final class RequestContext {

    private static final RequestContext INSTANCE = new RequestContext();

    private volatile long orgId;
    private volatile long currUserId;

    private RequestContext() {
    }

    public static RequestContext get() {
        return INSTANCE;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
