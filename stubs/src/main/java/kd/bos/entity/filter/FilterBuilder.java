// Stand-in for the platform's builder turning a FilterCondition into a QFilter.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    // Values are passed on as they are: QFilter and the data layer convert them by property type.
    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    // Rows are combined left to right: a, or b, and c gives (a OR b) AND c.
    public void buildFilter() {
        qFilter = null;
        for (FilterCondition.FilterRow row : condition.getRows()) {
            if (qFilter == null) {
                qFilter = new QFilter(row.getField(), row.getOp(), row.getValue());
            } else if (row.joinsByOr()) {
                qFilter.or(row.getField(), row.getOp(), row.getValue());
            } else {
                qFilter.and(row.getField(), row.getOp(), row.getValue());
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
