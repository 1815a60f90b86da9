// Stand-in's database: one in-process, in-memory H2 database holding all data of a run.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Db {
    private static Connection connection;
    private static int generation;

    private Db() {
    }

    /**
     * The connection; opening it creates the scheduler tables (standin/schedule.sql), the tables of every entity in the
     * metadata, and the date functions of DataSet expressions.
     */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:standin" + (++generation) + ";DB_CLOSE_DELAY=-1");
                try (Statement st = connection.createStatement()) {
                    for (String sql : Meta.resource("standin/schedule.sql").split(";\\s*\n")) {
                        if (!sql.isBlank()) {
                            st.execute(sql);
                        }
                    }
                    st.execute("CREATE ALIAS STANDIN_TO_DATE FOR 'standin.Functions.toDate'");
                    st.execute("CREATE ALIAS STANDIN_TO_CHAR FOR 'standin.Functions.toChar'");
                    for (String entity : Meta.names()) {
                        createTables(st, Meta.get(entity));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    /** Drops the database; the next use opens an empty one. */
    public static synchronized void reset() {
        if (connection != null) {
            try {
                connection.createStatement().execute("SHUTDOWN");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            connection = null;
        }
    }

    private static void createTables(Statement st, EntityType type) throws SQLException {
        Map<String, StringBuilder> tables = new TreeMap<>();
        String pkType = ((FieldProp) type.getProperties().get("id")).getSqlType();
        StringBuilder own = new StringBuilder(type.getPkColumn()).append(' ').append(pkType).append(" PRIMARY KEY");
        if (type.getParentColumn() != null) {
            own.append(", ").append(type.getParentColumn()).append(" BIGINT");
        }
        tables.put(type.getAlias(), own);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                createTables(st, (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType());
            } else if (p instanceof MulBasedataProp) {
                createTables(st, (EntityType) ((MulBasedataProp) p).getDynamicCollectionItemPropertyType());
            } else if (p instanceof FieldProp && ((FieldProp) p).getSqlType() != null && !"id".equals(p.getName())) {
                FieldProp f = (FieldProp) p;
                String table = f.getTable() == null ? type.getAlias() : f.getTable();
                tables.computeIfAbsent(table, t -> new StringBuilder("fid " + pkType + " PRIMARY KEY"))
                        .append(", ").append(f.getAlias()).append(' ').append(f.getSqlType());
            }
        }
        for (Map.Entry<String, StringBuilder> t : tables.entrySet()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + t.getKey() + " (" + t.getValue() + ")");
        }
    }

    public static synchronized int update(String sql, List<?> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw fail(e, sql);
        }
    }

    public static synchronized <T> T query(String sql, List<?> params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw fail(e, sql);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The output column labels of a query. */
    public static synchronized List<String> labels(String sql, List<?> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            List<String> labels = new ArrayList<>();
            for (int i = 1; i <= ps.getMetaData().getColumnCount(); i++) {
                labels.add(ps.getMetaData().getColumnLabel(i));
            }
            return labels;
        } catch (SQLException e) {
            throw fail(e, sql);
        }
    }

    private static PreparedStatement prepare(String sql, List<?> params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, jdbc(params.get(i)));
        }
        return ps;
    }

    private static Object jdbc(Object value) {
        if (value instanceof SqlParameter) {
            value = ((SqlParameter) value).getValue();
        }
        if (value instanceof Date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value instanceof Character ? value.toString() : value;
    }

    private static RuntimeException fail(SQLException e, String sql) {
        return new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
    }

    /** All rows of a query as value arrays. */
    public static List<Object[]> rows(String sql, List<?> params) {
        return query(sql, params, rs -> {
            List<Object[]> rows = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
