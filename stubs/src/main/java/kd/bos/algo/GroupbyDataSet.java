// Stand-in for the platform's grouped DataSet under construction.
package kd.bos.algo;

import java.util.ArrayList;

/**
 * In this stub grouping becomes SQL: GROUP BY wraps the source query, and each aggregate column
 * keeps its field's name.
 */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final StringBuilder aggregates = new StringBuilder();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return aggregate("SUM", field);
    }

    public GroupbyDataSet max(String field) {
        return aggregate("MAX", field);
    }

    private GroupbyDataSet aggregate(String function, String field) {
        aggregates.append(", ").append(function).append('(').append(DataSet.quote(field)).append(") AS ")
                .append(DataSet.quote(field));
        return this;
    }

    public DataSet finish() {
        StringBuilder group = new StringBuilder();
        for (String key : keys) {
            group.append(group.length() == 0 ? "" : ", ").append(DataSet.quote(key));
        }
        return new DataSet("SELECT " + group + aggregates + " FROM (" + source.getSql() + ") q GROUP BY " + group,
                new ArrayList<>(source.getParams()));
    }
}
