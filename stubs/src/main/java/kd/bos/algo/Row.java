// Stand-in for the platform's DataSet row: values by column name (ignoring case) or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * In this stub a name lookup ignores case and throws IllegalArgumentException for an unknown
 * column, index getters read the array directly, and a string becomes a Long by parsing.
 */
public class Row {
    private final String[] names;
    private final Object[] values;

    Row(String[] names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("No field " + name);
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(int index) {
        return toLong(values[index]);
    }

    public Long getLong(String name) {
        return toLong(get(name));
    }

    private static Long toLong(Object v) {
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(int index) {
        Long v = toLong(values[index]);
        return v == null ? null : v.intValue();
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equals(v.toString());
    }

    public Date getDate(int index) {
        return (Date) values[index];
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = values[index];
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
