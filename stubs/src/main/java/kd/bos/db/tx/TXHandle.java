// Stand-in for the platform's transaction handle: a savepoint on the stand-in database; markRollback undoes its work.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import standin.Db;

public class TXHandle implements AutoCloseable {
    private final Connection connection = Db.connection();
    private final boolean outermost;
    private final Savepoint savepoint;
    private boolean rollback;

    TXHandle() {
        try {
            outermost = connection.getAutoCommit();
            connection.setAutoCommit(false);
            savepoint = connection.setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try {
            if (rollback) {
                connection.rollback(savepoint);
            }
            if (outermost) {
                connection.commit();
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
