// Stand-in for the platform's SQL text builder with bound parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String fragment, Object... values) {
        sql.append(fragment);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends " column IN (?, ...)" with the values bound. */
    public SqlBuilder appendIn(String column, List<Object> values) {
        sql.append(' ').append(column).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        params.addAll(values);
        sql.append(')');
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }
}
