// Stand-in for the host platform's idempotent-service contract of transaction-step services.
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

/** A service that names how its calls are told apart for duplicate checks. */
public interface IdempotentService {

    IdempotentProperties getIdempotentProperties(Object param, Object extParam);
}
