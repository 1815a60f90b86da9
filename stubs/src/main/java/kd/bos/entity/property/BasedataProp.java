// Stand-in for the platform's basedata (reference) property: its value is the referenced record, its column the referenced id.
package kd.bos.entity.property;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public String getSqlType() {
        return "BIGINT";
    }

    /** Takes a record, or an id (number or text) that becomes a reference read on first use; 0 clears. */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        long id = LongProp.toLong(value);
        return id == 0L ? null : DynamicObject.reference(baseEntityId, id);
    }

    @Override
    public Object read(ResultSet rs, int column) throws SQLException {
        return convert(rs.getLong(column));
    }
}
