// Stand-in's record store: loads, saves and deletes records of the entity types in their tables.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;

/**
 * Reads and writes records of the entity types over SQL through Db, with the type's metadata
 * giving each table, column and key. Loading selects the main table left-joined to each extension
 * table of its fields, accepts ids given as values or as records (an empty or zero id counts as
 * none), and returns the found records in id order. It then recursively loads entry and
 * multi-basedata rows into their parents' collections, ordered by parent key, then seq if the type
 * has one, then pk. Saving merges each record into its main and extension tables, giving a new
 * long id to a record without one. It then deletes and rewrites every child row, numbering a zero
 * seq by its position. Deleting removes child rows depth first, then the main and extension rows
 * by fid.
 */
public final class Store {
    private Store() {
    }

    public static DynamicObject loadOne(DynamicObjectType type, Object pk) {
        List<DynamicObject> list = load(new Object[]{pk}, type);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The records with these ids, in the order of the ids, holding exactly the properties of the type. */
    public static List<DynamicObject> load(Object[] pks, DynamicObjectType dataType) {
        EntityType type = (EntityType) dataType;
        Set<Object> ids = new LinkedHashSet<>();
        for (Object pk : pks) {
            Object id = key(type, pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
            if (id != null) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        Map<Object, DynamicObject> loaded = rows(type, "fid", new ArrayList<>(ids), null);
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            if (loaded.containsKey(id)) {
                result.add(loaded.get(id));
            }
        }
        return result;
    }

    /** The id value of a record of the type (text or long); null for none. */
    private static Object key(EntityType type, Object pk) {
        Object id = pk == null ? null : ((FieldProp) type.getProperties().get("id")).convert(pk);
        return "".equals(id) || Long.valueOf(0L).equals(id) ? null : id;
    }

    /** Rows of a type whose key column is in the keys; entry rows are appended to their parents' collections. */
    private static Map<Object, DynamicObject> rows(EntityType type, String keyColumn, List<Object> keys,
                                                   Map<Object, DynamicObject> parents) {
        List<FieldProp> cols = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT t.").append(type.getPkColumn()).append(", t.").append(keyColumn);
        StringBuilder from = new StringBuilder(" FROM ").append(type.getAlias()).append(" t");
        Map<String, String> ext = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && ((FieldProp) p).getSqlType() != null && !"id".equals(p.getName())) {
                FieldProp f = (FieldProp) p;
                String alias = "t";
                if (f.getTable() != null) {
                    alias = ext.computeIfAbsent(f.getTable(), t -> "x" + ext.size());
                }
                sql.append(", ").append(alias).append('.').append(f.getAlias());
                cols.add(f);
            }
        }
        ext.forEach((table, alias) -> from.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ")
                .append(alias).append(".fid = t.fid"));
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            in.append(i == 0 ? "?" : ", ?");
        }
        sql.append(from).append(" WHERE t.").append(keyColumn).append(" IN (").append(in).append(')');
        if (parents != null) {
            sql.append(" ORDER BY t.").append(keyColumn).append(type.getProperties().containsKey("seq") ? ", t.fseq" : "")
                    .append(", t.").append(type.getPkColumn());
        }
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        Db.query(sql.toString(), keys, rs -> {
            while (rs.next()) {
                Object id = rs.getObject(1);
                DynamicObject row = parents == null ? new DynamicObject(type)
                        : parents.get(rs.getObject(2)).getDynamicObjectCollection(type.getName()).addNew();
                row.set("id", id);
                for (int i = 0; i < cols.size(); i++) {
                    row.set(cols.get(i).getName(), cols.get(i).read(rs, i + 3));
                }
                result.put(id, row);
            }
            return null;
        });
        if (!result.isEmpty()) {
            List<Object> ids = new ArrayList<>(result.keySet());
            for (IDataEntityProperty p : type.getProperties()) {
                EntityType child = childType(p);
                if (child != null) {
                    rows(child, child.getParentColumn(), ids, result);
                }
            }
        }
        return result;
    }

    private static EntityType childType(IDataEntityProperty p) {
        if (p instanceof EntryProp) {
            return (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
        }
        return p instanceof MulBasedataProp ? (EntityType) ((MulBasedataProp) p).getDynamicCollectionItemPropertyType() : null;
    }

    /** Inserts new records (id 0 gets a new id) and updates stored ones; their entries are written anew. */
    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            write(record, (EntityType) record.getDynamicObjectType(), null);
        }
    }

    private static void write(DynamicObject row, EntityType type, Object parentId) {
        Object id = key(type, row.getPkValue());
        if (id == null) {
            id = ID.genLongId();
            row.set("id", id);
            id = row.getPkValue();
        }
        Object pk = id;
        Map<String, List<Object>> values = new LinkedHashMap<>();
        Map<String, StringBuilder> columns = new LinkedHashMap<>();
        columns.put(type.getAlias(), new StringBuilder(type.getPkColumn()));
        values.put(type.getAlias(), new ArrayList<>(Collections.singletonList(id)));
        if (parentId != null) {
            columns.get(type.getAlias()).append(", ").append(type.getParentColumn());
            values.get(type.getAlias()).add(parentId);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && ((FieldProp) p).getSqlType() != null && !"id".equals(p.getName())) {
                FieldProp f = (FieldProp) p;
                String table = f.getTable() == null ? type.getAlias() : f.getTable();
                columns.computeIfAbsent(table, t -> new StringBuilder("fid")).append(", ").append(f.getAlias());
                Object value = p instanceof BasedataProp ? ((BasedataProp) p).key(row.get(p.getName())) : row.get(p.getName());
                values.computeIfAbsent(table, t -> new ArrayList<>(Collections.singletonList(pk)))
                        .add(value == null && p instanceof BasedataProp && "BIGINT".equals(f.getSqlType()) ? 0L : value);
            }
        }
        for (Map.Entry<String, StringBuilder> table : columns.entrySet()) {
            List<Object> params = values.get(table.getKey());
            Db.update("MERGE INTO " + table.getKey() + " (" + table.getValue() + ") KEY (" + (table.getKey().equals(type.getAlias())
                    ? type.getPkColumn() : "fid") + ") VALUES (" + "?, ".repeat(params.size() - 1) + "?)", params);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            EntityType child = childType(p);
            if (child != null) {
                deleteRows(child, id);
                DynamicObjectCollection rows = row.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    if (child.getProperties().containsKey("seq") && rows.get(i).getInt("seq") == 0) {
                        rows.get(i).set("seq", i + 1);
                    }
                    write(rows.get(i), child, id);
                }
            }
        }
    }

    private static void deleteRows(EntityType type, Object parentId) {
        for (IDataEntityProperty p : type.getProperties()) {
            EntityType child = childType(p);
            if (child != null) {
                for (Object[] r : Db.rows("SELECT " + type.getPkColumn() + " FROM " + type.getAlias() + " WHERE "
                        + type.getParentColumn() + " = ?", Collections.singletonList(parentId))) {
                    deleteRows(child, r[0]);
                }
            }
        }
        Db.update("DELETE FROM " + type.getAlias() + " WHERE " + type.getParentColumn() + " = ?", Collections.singletonList(parentId));
    }

    /** Deletes the records with their extension rows, entries and multi-basedata rows. */
    public static void delete(String entity, Object[] pks) {
        EntityType type = Meta.get(entity);
        Set<String> tables = new LinkedHashSet<>();
        tables.add(type.getAlias());
        for (IDataEntityProperty p : type.getProperties()) {
            EntityType child = childType(p);
            if (p instanceof FieldProp && ((FieldProp) p).getTable() != null) {
                tables.add(((FieldProp) p).getTable());
            }
            for (Object pk : child == null ? new Object[0] : pks) {
                deleteRows(child, key(type, pk));
            }
        }
        for (Object pk : pks) {
            for (String table : tables) {
                Db.update("DELETE FROM " + table + " WHERE fid = ?", Collections.singletonList(key(type, pk)));
            }
        }
    }
}
