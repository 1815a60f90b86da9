// Stand-in for the platform's DataSet: a query on the stand-in database; each operation wraps the previous SELECT.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import standin.Db;
import standin.OrmSql;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final String sql;
    private final List<Object> params;
    /** ORDER BY clause that wrapping operations keep, null when unordered. */
    private final String order;
    private List<String> fields;
    private static int tables;

    public DataSet(String sql, List<Object> params) {
        this(sql, params, null);
    }

    private DataSet(String sql, List<Object> params, String order) {
        // H2 plans nested SELECTs in time exponential in their depth: a deep one is computed into a temporary table.
        if (sql.split("\\(SELECT ", -1).length > 6) {
            String table = "STANDIN_DS" + ++tables;
            Db.update("CREATE LOCAL TEMPORARY TABLE " + table + " TRANSACTIONAL AS " + sql, params);
            sql = "SELECT * FROM " + table + (order == null ? "" : order);
            params = new ArrayList<>();
        }
        this.sql = sql;
        this.params = params;
        this.order = order;
    }

    String getSql() {
        return sql;
    }

    List<Object> getParams() {
        return params;
    }

    /** Upper-cased output column names. */
    List<String> fields() {
        if (fields == null) {
            fields = new ArrayList<>();
            for (String label : Db.labels(sql, params)) {
                fields.add(label.toUpperCase(Locale.ROOT));
            }
        }
        return fields;
    }

    private DataSet wrap(String select, String tail, boolean keepOrder) {
        return new DataSet("SELECT " + select + " FROM (" + sql + ") q" + tail + (keepOrder && order != null ? order : ""),
                params, keepOrder ? order : null);
    }

    public DataSet select(String selectExprList) {
        StringBuilder cols = new StringBuilder();
        for (String item : OrmSql.splitTop(selectExprList)) {
            String[] parsed = OrmSql.parseItem(item);
            cols.append(cols.length() == 0 ? "" : ", ").append(expr(parsed[0], fields(), "")).append(" AS ")
                    .append(quote(parsed[1]));
        }
        return wrap(cols.toString(), "", false);
    }

    public DataSet addField(String expr, String alias) {
        return wrap("q.*, (" + expr(expr.replaceAll("(?i)\\s+as\\s+\\w+\\s*$", ""), fields(), "") + ") AS " + quote(alias), "", true);
    }

    public DataSet filter(String expr) {
        return wrap("*", " WHERE " + expr(expr, fields(), ""), true);
    }

    public DataSet top(int n) {
        return new DataSet("SELECT * FROM (" + sql + ") q" + (order == null ? "" : order) + " LIMIT " + n, params, order);
    }

    public DataSet removeFields(String[] names) {
        StringBuilder cols = new StringBuilder();
        for (String f : fields()) {
            boolean removed = false;
            for (String name : names) {
                removed |= name.equalsIgnoreCase(f);
            }
            if (!removed) {
                cols.append(cols.length() == 0 ? "" : ", ").append(quote(f));
            }
        }
        return wrap(cols.toString(), "", false);
    }

    public DataSet distinct() {
        return wrap("DISTINCT *", "", true);
    }

    public DataSet orderBy(String[] items) {
        StringBuilder order = new StringBuilder(" ORDER BY ");
        for (int i = 0; i < items.length; i++) {
            String[] parts = items[i].trim().split("\\s+");
            order.append(i == 0 ? "" : ", ").append(expr(parts[0], fields(), ""))
                    .append(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : "");
        }
        return new DataSet("SELECT * FROM (" + sql + ") q" + order, params, order.toString());
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    public DataSet copy() {
        return new DataSet(sql, params, order);
    }

    public boolean isEmpty() {
        return Db.query("SELECT 1 FROM (" + sql + ") q LIMIT 1", params, rs -> !rs.next());
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields().toArray(new String[0]));
    }

    /**
     * This stub reads every row of the query into memory on each call, so the same DataSet can be
     * iterated again; the platform's DataSet is consumed by one pass.
     */
    @Override
    public Iterator<Row> iterator() {
        String[] names = fields().toArray(new String[0]);
        List<Row> rows = new ArrayList<>();
        for (Object[] values : Db.rows(sql, params)) {
            rows.add(new Row(names, values));
        }
        return rows.iterator();
    }

    /**
     * The body is empty in this stub, while the platform's DataSet releases its resources on
     * close.
     */
    @Override
    public void close() {
    }

    static String quote(String name) {
        return "\"" + name.trim().toUpperCase(Locale.ROOT) + "\"";
    }

    /**
     * Rewrites an expression of the platform's DataSet language into SQL over the given columns: a name of a column (dots
     * allowed) becomes its quoted column, TO_DATE/TO_CHAR become the stand-in's Java-pattern date functions.
     */
    static String expr(String expr, List<String> columns, String qualifier) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < expr.length()) {
            char c = expr.charAt(i);
            if (c == '\'' || c == '"') {
                int end = expr.indexOf(c, i + 1);
                end = end < 0 ? expr.length() - 1 : end;
                out.append(expr, i, end + 1);
                i = end + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < expr.length() && (Character.isLetterOrDigit(expr.charAt(end)) || expr.charAt(end) == '_'
                        || expr.charAt(end) == '.')) {
                    end++;
                }
                String word = expr.substring(i, end);
                String upper = word.toUpperCase(Locale.ROOT);
                if (columns.contains(upper)) {
                    out.append(qualifier).append(quote(word));
                } else if (upper.equals("TO_DATE") || upper.equals("TO_CHAR")) {
                    out.append("STANDIN_").append(upper);
                } else {
                    out.append(word);
                }
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
