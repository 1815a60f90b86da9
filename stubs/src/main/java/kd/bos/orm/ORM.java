// Stand-in for the platform's ORM entry point.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import standin.OrmSql;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        OrmSql sql = new OrmSql(entity);
        return new DataSet(sql.select(selectFields, filters, orderBy, top), sql.getParams());
    }
}
