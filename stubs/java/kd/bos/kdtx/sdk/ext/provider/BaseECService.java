// Stand-in for the host platform's distributed-transaction service base class.
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

/** A transaction-step service: execute(param, ext) runs doExecute(param, ext). */
public abstract class BaseECService {

    public DtxResponse execute(Object param, Object ext) throws Exception {
        return doExecute(param, ext);
    }

    protected abstract DtxResponse doExecute(Object param, Object ext) throws Exception;
}
