// Stand-in for the platform's join of two DataSets under construction.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import standin.OrmSql;

/**
 * In this stub the join is always a SQL LEFT JOIN: on() adds AND-ed equalities, and parameters run
 * left then right, matching placeholder order.
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final StringBuilder on = new StringBuilder();
    private final StringBuilder select = new StringBuilder();

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.append(on.length() == 0 ? "" : " AND ").append("l.").append(DataSet.quote(leftField)).append(" = r.")
                .append(DataSet.quote(rightField));
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        add(leftFields, left, "l.");
        add(rightFields, right, "r.");
        return this;
    }

    private void add(String[] items, DataSet side, String qualifier) {
        for (String item : items) {
            String[] parsed = OrmSql.parseItem(item);
            select.append(select.length() == 0 ? "" : ", ").append(DataSet.expr(parsed[0], side.fields(), qualifier))
                    .append(" AS ").append(DataSet.quote(parsed[1]));
        }
    }

    public DataSet finish() {
        List<Object> params = new ArrayList<>(left.getParams());
        params.addAll(right.getParams());
        return new DataSet("SELECT " + select + " FROM (" + left.getSql() + ") l LEFT JOIN (" + right.getSql() + ") r ON " + on,
                params);
    }
}
