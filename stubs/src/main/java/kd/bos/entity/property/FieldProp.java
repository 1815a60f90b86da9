// Stand-in for the platform's field property; the base of the typed properties, and the untyped column of a query row.
package kd.bos.entity.property;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty, Cloneable {
    private final String name;
    private final String alias;
    private LocaleString displayName;
    private String table;

    public FieldProp(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The column; blank when the property is not stored in a column of its own. */
    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean isDbIgnore() {
        return getSqlType() == null;
    }

    /** The extension table holding the column, null for the owner's own table. */
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    /** The H2 column type, null when the property has no column. */
    public String getSqlType() {
        return null;
    }

    /** Normalises a value set on the property. */
    public Object convert(Object value) {
        return value;
    }

    public Object getDefaultValue() {
        return null;
    }

    public Object read(ResultSet rs, int column) throws SQLException {
        return convert(rs.getObject(column));
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
