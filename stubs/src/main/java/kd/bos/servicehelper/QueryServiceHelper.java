// Stand-in for the platform's query service: flat rows named by alias or path, on the stand-in database.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import standin.Db;
import standin.OrmSql;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        OrmSql sql = new OrmSql(entity);
        String text = sql.select(selectFields, filters, orderBy, -1);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String item : OrmSql.splitTop(selectFields)) {
            String name = OrmSql.parseItem(item)[1];
            rowType.getProperties().add(new FieldProp(name, name));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        Db.query(text, sql.getParams(), rs -> {
            while (rs.next()) {
                DynamicObject row = rows.addNew();
                for (int i = 0; i < rowType.getProperties().size(); i++) {
                    row.set(rowType.getProperties().get(i).getName(), rs.getObject(i + 1));
                }
            }
            return null;
        });
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        OrmSql sql = new OrmSql(entity);
        return new DataSet(sql.select(selectFields, filters, orderBy, -1), sql.getParams());
    }
}
