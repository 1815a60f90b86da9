// Stand-in for the platform's data record: values by property name (case-insensitive), dotted paths through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataIdProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import standin.Store;

/**
 * In this stub a record is a map keyed by lower-cased property name, filled with defaults and
 * empty collections when built; a basedata id is not stored but read from its reference.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    /** A basedata value; such values are equal when entity and non-zero id agree. */
    private boolean reference;
    /** A reference whose fields are read from the database on first use. */
    private boolean lazy;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(key(p), new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this));
            } else if (p instanceof MulBasedataProp) {
                values.put(key(p), new MulBasedataDynamicObjectCollection(
                        ((MulBasedataProp) p).getDynamicCollectionItemPropertyType(), this));
            } else if (p instanceof FieldProp && !(p instanceof BasedataIdProp)) {
                values.put(key(p), ((FieldProp) p).getDefaultValue());
            }
        }
    }

    /** The value of a basedata property holding the given id, read on first use. */
    public static DynamicObject reference(String entityNumber, Object pk) {
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
        ref.values.put("id", pk);
        ref.reference = true;
        ref.lazy = true;
        return ref;
    }

    private static String key(IDataEntityProperty p) {
        return p.getName().toLowerCase(Locale.ROOT);
    }

    private IDataEntityProperty prop(String name) {
        return type.getProperties().get(name);
    }

    /**
     * A lazy reference loads all its fields at the first read or write of anything but id; lazy is
     * cleared first, so a missing row is not retried.
     */
    private void ensureLoaded(IDataEntityProperty p) {
        if (lazy && !"id".equals(p.getName())) {
            lazy = false;
            DynamicObject loaded = Store.loadOne(type, getPkValue());
            if (loaded != null) {
                values.putAll(loaded.values);
            }
        }
    }

    private Object value(IDataEntityProperty p) {
        ensureLoaded(p);
        if (p instanceof BasedataIdProp) {
            Object ref = values.get(key(((BasedataIdProp) p).getRefProp()));
            return ref == null ? 0L : ((DynamicObject) ref).getPkValue();
        }
        // An entry added to the type after this record was made reads as empty.
        if (p instanceof EntryProp && !values.containsKey(key(p))) {
            values.put(key(p), new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this));
        }
        return values.get(key(p));
    }

    public Object get(String name) {
        IDataEntityProperty p = prop(name);
        if (p != null) {
            return value(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && prop(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("No property '" + name + "' in " + type.getName());
    }

    public Object get(int index) {
        return value(type.getProperties().get(index));
    }

    /**
     * In this stub set throws IllegalArgumentException for an unknown name and takes no dotted
     * path; an id property writes through to its reference property.
     */
    public void set(String name, Object value) {
        IDataEntityProperty p = prop(name);
        if (p == null) {
            throw new IllegalArgumentException("No property '" + name + "' in " + type.getName());
        }
        ensureLoaded(p);
        if (p instanceof BasedataIdProp) {
            p = ((BasedataIdProp) p).getRefProp();
        }
        values.put(key(p), p instanceof FieldProp && !(p instanceof EntryProp) ? ((FieldProp) p).convert(value) : value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public String getString(String name) {
        return string(get(name));
    }

    public String getString(int index) {
        return string(get(index));
    }

    private static String string(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && (Boolean) new BooleanProp(name, name).convert(v);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : (BigDecimal) new DecimalProp(name, name).convert(v);
    }

    public Date getDate(String name) {
        return (Date) new DateProp(name, name).convert(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null ? null : new LocaleString(v.toString());
    }

    /**
     * In this stub only two references are equal by value, needing the same entity and the same
     * non-zero id; other records compare by identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DynamicObject) || !reference || !((DynamicObject) o).reference) {
            return false;
        }
        String pk = String.valueOf(getPkValue());
        return type.getName().equals(((DynamicObject) o).type.getName()) && !pk.isEmpty() && !"0".equals(pk)
                && pk.equals(String.valueOf(((DynamicObject) o).getPkValue()));
    }

    @Override
    public int hashCode() {
        return reference ? Objects.hash(type.getName(), String.valueOf(getPkValue())) : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return type.getName() + "[" + getPkValue() + "]";
    }
}
