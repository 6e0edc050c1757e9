// Stand-in for the host platform's idempotency settings of a transaction-step call.
package kd.bos.kdtx.common.idemponent.properties;

/** Service name plus the unique key of one call. */
public class IdempotentProperties {

    private String serviceName;
    private String uniqueKey;

    public IdempotentProperties() {
    }

    public IdempotentProperties(String serviceName, String uniqueKey) {
        this.serviceName = serviceName;
        this.uniqueKey = uniqueKey;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    @Override
    public String toString() {
        return "IdempotentProperties{serviceName=" + serviceName + ", uniqueKey=" + uniqueKey + "}";
    }
}
