// Small working replacement of the shared supply-chain app's DefaultEcServiceIdempotentPropHelper:
// the idempotency properties of a transaction service call, keyed by the SHA-256 of the
// parameter's JSON.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class DefaultEcServiceIdempotentPropHelper {

    public static IdempotentProperties generate(String serviceName, Object param) {
        String json = SerializationUtils.toJsonString(param);
        return new IdempotentProperties(serviceName, CommonUtils.getSHA256Base64Str(json));
    }
}
