// Stand-in for the platform's stored filter condition: rows of field, operator, value and joining logic (JSON bean).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<FilterRow> rows = new ArrayList<>();

    public List<FilterRow> getRows() {
        return rows;
    }

    public void setRows(List<FilterRow> rows) {
        this.rows = rows;
    }

    public static class FilterRow {
        private String field;
        private String op;
        private Object value;
        private String logic;

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        // A QFilter operator: =, !=, <>, >, >=, <, <=, in, not in, is null, is not null, like.
        public String getOp() {
            return op;
        }

        public void setOp(String op) {
            this.op = op;
        }

        // A single value, or a list for in / not in.
        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        // "and" or "or": how the row joins what the rows before it built; "and" when absent.
        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }

        public boolean joinsByOr() {
            return "or".equalsIgnoreCase(logic);
        }
    }
}
