// Stand-in for the host platform's in-memory dataset join kind.
package kd.bos.algo;

/** INNER keeps matched pairs only; LEFT also keeps unmatched left rows (right columns null). */
public enum JoinType {
    INNER,
    LEFT
}
