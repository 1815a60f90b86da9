// Stand-in's query builder: turns property paths, QFilters and order strings of an entity into SQL over its tables.
package standin;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataIdProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

/**
 * A path walks from the entity through references (joining the referenced table), entries, sub-entries and multi-basedata
 * (joining their tables: one row per innermost row); an entry field may be named without its entry. Joins are left joins.
 */
public final class OrmSql {
    private final MainEntityType root;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, String> aliases = new HashMap<>();
    private final List<Object> params = new ArrayList<>();

    public OrmSql(String entity) {
        this.root = Meta.get(entity);
    }

    public List<Object> getParams() {
        return params;
    }

    /** The SQL column of a property path, with the property it reads (null for a literal). */
    private Object[] column(String path) {
        EntityType type = root;
        String alias = "t0";
        String key = "";
        String[] segments = path.trim().split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            IDataEntityProperty p = type.getProperties().get(segment);
            if (p == null) {
                List<EntryProp> chain = entryChain(type, segment);
                if (chain == null) {
                    throw new IllegalArgumentException("No property '" + segment + "' in " + type.getName() + " (" + path + ")");
                }
                for (EntryProp entry : chain) {
                    alias = join(type, alias, key, entry.getName(), (EntityType) entry.getDynamicCollectionItemPropertyType());
                    key += entry.getName() + ".";
                    type = (EntityType) entry.getDynamicCollectionItemPropertyType();
                }
                p = type.getProperties().get(segment);
            }
            if (p instanceof BasedataIdProp) {
                p = ((BasedataIdProp) p).getRefProp();
            }
            EntityType child = p instanceof EntryProp ? (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType()
                    : p instanceof MulBasedataProp ? (EntityType) ((MulBasedataProp) p).getDynamicCollectionItemPropertyType() : null;
            if (child != null) {
                alias = join(type, alias, key, p.getName(), child);
                key += p.getName() + ".";
                type = child;
                if (last) {
                    p = type.getProperties().get(p instanceof MulBasedataProp ? "fbasedataid" : "id");
                    return new Object[]{alias + "." + ((FieldProp) p).getAlias(), p};
                }
            } else if (!last && p instanceof BasedataProp) {
                String fk = columnOf(type, alias, key, (FieldProp) p);
                key += p.getName() + ".";
                MainEntityType base = Meta.get(((BasedataProp) p).getBaseEntityId());
                alias = aliases.get(key);
                if (alias == null) {
                    alias = newAlias(key);
                    joins.append(" LEFT JOIN ").append(base.getAlias()).append(' ').append(alias)
                            .append(" ON ").append(alias).append(".fid = ").append(fk);
                }
                type = base;
            } else if (last) {
                return new Object[]{columnOf(type, alias, key, (FieldProp) p), p};
            } else {
                throw new IllegalArgumentException("Cannot walk through '" + segment + "' of " + path);
            }
        }
        throw new IllegalArgumentException("Empty path");
    }

    private static List<EntryProp> entryChain(EntityType type, String name) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
                List<EntryProp> inner = item.getProperties().containsKey(name) ? new ArrayList<>() : entryChain(item, name);
                if (inner != null) {
                    inner.add(0, (EntryProp) p);
                    return inner;
                }
            }
        }
        return null;
    }

    private String join(EntityType owner, String ownerAlias, String key, String name, EntityType child) {
        String alias = aliases.get(key + name + ".");
        if (alias == null) {
            alias = newAlias(key + name + ".");
            joins.append(" LEFT JOIN ").append(child.getAlias()).append(' ').append(alias).append(" ON ").append(alias)
                    .append('.').append(child.getParentColumn()).append(" = ").append(ownerAlias).append('.')
                    .append(owner.getPkColumn());
        }
        return alias;
    }

    private String columnOf(EntityType type, String alias, String key, FieldProp p) {
        if (p.getTable() == null) {
            return alias + "." + p.getAlias();
        }
        String extKey = key + "@" + p.getTable();
        String ext = aliases.get(extKey);
        if (ext == null) {
            ext = newAlias(extKey);
            joins.append(" LEFT JOIN ").append(p.getTable()).append(' ').append(ext).append(" ON ").append(ext)
                    .append(".fid = ").append(alias).append('.').append(type.getPkColumn());
        }
        return ext + "." + p.getAlias();
    }

    private String newAlias(String key) {
        String alias = "t" + (aliases.size() + 1);
        aliases.put(key, alias);
        return alias;
    }

    /** "SELECT ... FROM ..." of select items ("path", "path as name", "path name"), each labelled with its upper-cased name. */
    public String select(String selectFields, QFilter[] filters, String orderBy, int top) {
        StringBuilder cols = new StringBuilder();
        for (String item : splitTop(selectFields)) {
            String[] parsed = parseItem(item);
            cols.append(cols.length() == 0 ? "" : ", ").append(column(parsed[0])[0]).append(" AS \"")
                    .append(parsed[1].toUpperCase()).append('"');
        }
        return build(cols.toString(), filters, orderBy, top);
    }

    /** The ids of the records matching the filters, in the given order (may repeat). */
    public String selectIds(QFilter[] filters, String orderBy) {
        return build("t0.fid", filters, orderBy, -1);
    }

    private String build(String cols, QFilter[] filters, String orderBy, int top) {
        StringBuilder where = new StringBuilder();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                where.append(where.length() == 0 ? " WHERE " : " AND ").append('(').append(filter(f)).append(')');
            }
        }
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.isBlank()) {
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(column(parts[0])[0])
                        .append(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : "");
            }
        }
        return "SELECT " + cols + " FROM " + root.getAlias() + " t0" + joins + where + order + (top >= 0 ? " LIMIT " + top : "");
    }

    private String filter(QFilter f) {
        String sql = condition(f.getProperty(), f.getCP().trim().toLowerCase(), f.getValue());
        for (QFilter.QFilterNest nest : f.getNests()) {
            sql = "(" + sql + ") " + nest.getOp() + " (" + filter(nest.getFilter()) + ")";
        }
        return sql;
    }

    private String condition(String property, String cp, Object value) {
        String lhs;
        FieldProp prop = null;
        if (property.trim().matches("\\d+")) {
            lhs = property.trim();
        } else {
            Object[] col = column(property);
            lhs = (String) col[0];
            prop = (FieldProp) col[1];
        }
        boolean keyLike = prop instanceof BasedataProp || prop instanceof LongProp;
        switch (cp) {
            case "is null":
                return keyLike ? "(" + lhs + " IS NULL OR " + lhs + " = 0)"
                        : prop instanceof TextProp ? "(" + lhs + " IS NULL OR " + lhs + " = '')" : lhs + " IS NULL";
            case "is not null":
                return keyLike ? "(" + lhs + " IS NOT NULL AND " + lhs + " <> 0)"
                        : prop instanceof TextProp ? "(" + lhs + " IS NOT NULL AND " + lhs + " <> '')" : lhs + " IS NOT NULL";
            case "in":
            case "not in":
                List<Object> values = list(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder in = new StringBuilder(lhs).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    in.append(i == 0 ? "?" : ", ?");
                    params.add(convert(prop, values.get(i)));
                }
                return in.append(')').toString();
            case "like":
            case "not like":
                params.add(String.valueOf(value));
                return lhs + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
            default:
                String op = "!=".equals(cp) ? "<>" : cp;
                if (value == null) {
                    return lhs + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(convert(prop, value));
                return lhs + " " + op + " ?";
        }
    }

    /** A compared value in the column's type: ids for references, text for text columns. */
    private static Object convert(FieldProp prop, Object value) {
        if (prop instanceof BasedataProp) {
            Object key = ((BasedataProp) prop).key(value);
            return key == null ? 0L : key;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return prop == null || value == null || prop.getSqlType() == null ? value : prop.convert(value);
    }

    private static List<Object> list(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    /** Splits at commas outside brackets and quotes. */
    public static List<String> splitTop(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(text.substring(start).trim());
        items.removeIf(String::isEmpty);
        return items;
    }

    /** {expression, name} of "expr", "expr as name" or "expr name". */
    public static String[] parseItem(String item) {
        String[] as = item.split("(?i)\\s+as\\s+(?=[\\w.]+$)");
        if (as.length == 2) {
            return as;
        }
        int space = item.lastIndexOf(' ');
        if (space > 0 && item.substring(space + 1).matches("\\w+") && !Arrays.asList("end", "desc", "asc", "null")
                .contains(item.substring(space + 1).toLowerCase()) && item.substring(0, space).trim().matches(".*[\\w)'\"]$")) {
            return new String[]{item.substring(0, space).trim(), item.substring(space + 1)};
        }
        return new String[]{item, item};
    }
}
