// Stand-in for the platform's text property.
package kd.bos.entity.property;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TextProp extends FieldProp {
    public TextProp(String name, String alias) {
        super(name, alias);
    }

    @Override
    public String getSqlType() {
        return "VARCHAR";
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object read(ResultSet rs, int column) throws SQLException {
        String s = rs.getString(column);
        return s == null ? "" : s;
    }
}
