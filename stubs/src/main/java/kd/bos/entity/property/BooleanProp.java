// Stand-in for the platform's check-box property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name, String alias) {
        super(name, alias);
    }

    @Override
    public String getSqlType() {
        return "BOOLEAN";
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
