// Stand-in for the platform's stored condition with its readable text (JSON bean).
package kd.bos.entity.botp;

import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private FilterCondition filterCondition = new FilterCondition();

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    // The rows as text, e.g. status = 'C' AND number in ('a','b').
    public String getLocaleExprTran() {
        StringBuilder text = new StringBuilder();
        for (FilterCondition.FilterRow row : filterCondition.getRows()) {
            if (text.length() > 0) {
                text.append(row.joinsByOr() ? " OR " : " AND ");
            }
            text.append(row.getField()).append(' ').append(row.getOp());
            if (!row.getOp().toLowerCase().startsWith("is")) {
                text.append(' ').append(valueText(row.getValue()));
            }
        }
        return text.toString();
    }

    private static String valueText(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(CRCondition::valueText).collect(Collectors.joining(",", "(", ")"));
        }
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }
}
