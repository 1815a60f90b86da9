// Stand-in for the platform's integer property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp(String name, String alias) {
        super(name, alias);
    }

    @Override
    public String getSqlType() {
        return "INT";
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
