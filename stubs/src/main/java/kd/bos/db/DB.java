// Stand-in for the platform's raw SQL access, on the stand-in database (parameters as values or SqlParameters).
package kd.bos.db;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import standin.Db;

public class DB {
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Db.update(sql, Arrays.asList(params));
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Db.update(sql, Arrays.asList(params));
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Db.query(sql, Arrays.asList(params), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return new DataSet(sql.getSql(), sql.getParams());
    }
}
