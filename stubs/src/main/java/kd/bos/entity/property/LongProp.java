// Stand-in for the platform's long property.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp(String name, String alias) {
        super(name, alias);
    }

    @Override
    public String getSqlType() {
        return "BIGINT";
    }

    @Override
    public Object convert(Object value) {
        return toLong(value);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    static Long toLong(Object value) {
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        return s.isEmpty() ? 0L : Long.valueOf(s);
    }
}
