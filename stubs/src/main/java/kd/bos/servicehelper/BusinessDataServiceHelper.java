// Stand-in for the platform's record loading service, on the stand-in database.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Db;
import standin.Meta;
import standin.OrmSql;
import standin.Store;

public class BusinessDataServiceHelper {

    /** Whole records of the entity matching the filters (bills having a matching row for entry paths), in order. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        // selectFields is never read, so records come back with every field, whereas the platform
        // loads only the fields it lists.
        OrmSql sql = new OrmSql(entity);
        Set<Object> ids = new LinkedHashSet<>();
        Db.query(sql.selectIds(filters, orderBy), sql.getParams(), rs -> {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return null;
        });
        return load(ids.toArray(), Meta.get(entity));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.load(pks, type).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.loadOne(Meta.get(entity), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return Store.loadOne(type, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * Nothing is cached in this stub, so each FromCache call reads the database again, where the
     * platform may answer from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return byPk(load(entity, selectFields, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters,
                                                           String orderBy) {
        return byPk(load(entity, selectFields, filters, orderBy));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(load(pks, type));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] records) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            map.put(record.getPkValue(), record);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.get(entity));
    }
}
