// Stand-in for the platform's decimal property.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name, String alias) {
        super(name, alias);
    }

    @Override
    public String getSqlType() {
        return "DECIMAL(23,10)";
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        return new BigDecimal(value.toString().trim());
    }

    /** Without the column's padding zeros. */
    @Override
    public Object read(ResultSet rs, int column) throws SQLException {
        BigDecimal value = rs.getBigDecimal(column);
        return value == null ? null : value.stripTrailingZeros().setScale(Math.max(0, value.stripTrailingZeros().scale()));
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }
}
