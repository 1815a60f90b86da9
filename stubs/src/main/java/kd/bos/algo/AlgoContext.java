// Stand-in for the platform's DataSet engine context (nothing to release here).
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
