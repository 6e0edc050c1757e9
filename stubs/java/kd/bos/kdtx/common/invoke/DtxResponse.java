// Stand-in for the host platform's distributed-transaction service response type.
package kd.bos.kdtx.common.invoke;

/** The result of a transaction-step service. */
public interface DtxResponse {
}
