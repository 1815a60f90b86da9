// Stand-in for the platform's basedata (reference) property: its value is the referenced record, its column the referenced id.
package kd.bos.entity.property;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Whether the referenced entity's ids are text (metadata "pkType": "text"). */
    private boolean textKey() {
        return EntityMetadataCache.getDataEntityType(baseEntityId).getProperties().get("id") instanceof TextProp;
    }

    @Override
    public String getSqlType() {
        return textKey() ? "VARCHAR" : "BIGINT";
    }

    /** The referenced id of a record or an id value; null for none. */
    public Object key(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        Object id = value == null ? null : textKey() ? value.toString() : LongProp.toLong(value);
        return "".equals(id) || Long.valueOf(0L).equals(id) ? null : id;
    }

    /** Takes a record, or an id (number or text) that becomes a reference read on first use; 0 clears. */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        Object id = key(value);
        return id == null ? null : DynamicObject.reference(baseEntityId, id);
    }

    @Override
    public Object read(ResultSet rs, int column) throws SQLException {
        return convert(rs.getObject(column));
    }
}
