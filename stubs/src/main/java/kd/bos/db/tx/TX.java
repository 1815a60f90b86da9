// Stand-in for the platform's transaction scopes.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String tag) {
        return new TXHandle();
    }
}
