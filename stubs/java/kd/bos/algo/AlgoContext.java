// Stand-in for the host platform's in-memory dataset computation scope.
package kd.bos.algo;

/** A scope for dataset work. Datasets are plain in-memory lists, so closing releases nothing. */
public class AlgoContext implements AutoCloseable {

    AlgoContext() {
    }

    @Override
    public void close() {
        // nothing to release
    }
}
