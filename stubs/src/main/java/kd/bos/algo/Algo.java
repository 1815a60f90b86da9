// Stand-in for the platform's DataSet engine entry point.
package kd.bos.algo;

public class Algo {
    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
