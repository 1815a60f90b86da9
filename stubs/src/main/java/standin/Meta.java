// Stand-in's metadata loader: builds the entity types from the metadata/<entity>.json files on the classpath.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataIdProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

/**
 * A file: {"name", "displayName", "kind": "bill"|"basedata", "table", "dbRoute", "operations": {key: {"name", "successMsg"}},
 * "fields": [{"name", "type", "alias", "displayName", "table", "baseEntity", "fields"}]}; types text, integer, long, decimal,
 * boolean, date, datetime, basedata, mulbasedata, entry, subentry; "pkType": "text" gives text ids. The main record's id is column fid; an entry row's id fentryid
 * (parent fid), a sub-entry row's fdetailid (parent fentryid), both with seq in fseq; a multi-basedata row's fpkid (parent fid) with
 * fbasedataid. A field's column defaults to "f" + name; "table" on a plain field names its extension table.
 */
public final class Meta {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Meta() {
    }

    public static synchronized MainEntityType get(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            type = build(entity);
            TYPES.put(entity, type);
        }
        return type;
    }

    private static MainEntityType build(String entity) {
        String json = resource("metadata/" + entity + ".json");
        if (json == null) {
            throw new IllegalArgumentException("No metadata for entity " + entity);
        }
        JSONObject o = JSON.parseObject(json);
        MainEntityType type = "bill".equals(o.getString("kind")) ? new BillEntityType(entity) : new MainEntityType(entity);
        type.setAlias(o.getString("table"));
        type.setDisplayName(text(o.getString("displayName")));
        type.setDBRouteKey(o.getString("dbRoute"));
        JSONObject ops = o.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                JSONObject op = ops.getJSONObject(key);
                Map<String, Object> operate = new LinkedHashMap<>();
                operate.put("name", Collections.singletonMap("zh_CN", op.getString("name")));
                operate.put("successMsg", Collections.singletonMap("zh_CN", op.getString("successMsg")));
                type.getOperations().put(key, operate);
            }
        }
        type.getProperties().add("text".equals(o.getString("pkType")) ? new TextProp("id", "fid") : new LongProp("id", "fid"));
        addFields(type, o.getJSONArray("fields"));
        return type;
    }

    private static void addFields(EntityType owner, JSONArray fields) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            String name = f.getString("name");
            String alias = f.containsKey("alias") ? f.getString("alias") : "f" + name;
            String kind = f.getString("type");
            IDataEntityProperty p;
            switch (kind) {
                case "entry":
                case "subentry":
                    boolean sub = "subentry".equals(kind);
                    EntityType row = rowType(name, f.getString("table"), sub ? "fdetailid" : "fentryid", sub ? "fentryid" : "fid");
                    row.setDisplayName(text(f.getString("displayName")));
                    row.getProperties().add(new IntegerProp("seq", "fseq"));
                    addFields(row, f.getJSONArray("fields"));
                    p = sub ? new SubEntryProp(name, row) : new EntryProp(name, row);
                    break;
                case "mulbasedata":
                    EntityType item = rowType(name, f.getString("table"), "fpkid", "fid");
                    BasedataProp ref = new BasedataProp("fbasedataid", "fbasedataid", f.getString("baseEntity"));
                    item.getProperties().add(ref);
                    item.getProperties().add(new BasedataIdProp(ref));
                    p = new MulBasedataProp(name, item, f.getString("baseEntity"));
                    break;
                case "basedata":
                    p = new BasedataProp(name, alias, f.getString("baseEntity"));
                    break;
                default:
                    p = plain(kind, name, alias);
                    ((FieldProp) p).setTable(f.getString("table"));
            }
            ((FieldProp) p).setDisplayName(text(f.getString("displayName")));
            owner.getProperties().add(p);
            if (p instanceof BasedataProp) {
                owner.getProperties().add(new BasedataIdProp((BasedataProp) p));
            }
        }
    }

    private static EntityType rowType(String name, String table, String pk, String parent) {
        EntityType row = new EntityType(name);
        row.setAlias(table);
        row.setPkColumn(pk);
        row.setParentColumn(parent);
        row.getProperties().add(new LongProp("id", pk));
        return row;
    }

    private static FieldProp plain(String kind, String name, String alias) {
        switch (kind) {
            case "text":
                return new TextProp(name, alias);
            case "integer":
                return new IntegerProp(name, alias);
            case "long":
                return new LongProp(name, alias);
            case "decimal":
                return new DecimalProp(name, alias);
            case "boolean":
                return new BooleanProp(name, alias);
            case "date":
                return new DateProp(name, alias);
            case "datetime":
                return new DateTimeProp(name, alias);
            default:
                throw new IllegalArgumentException("Unknown field type " + kind + " of " + name);
        }
    }

    private static LocaleString text(String s) {
        return s == null ? null : new LocaleString(s);
    }

    static String resource(String path) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The entity numbers of all metadata files on the classpath. */
    static Set<String> names() {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        add(names, entries.nextElement().getName());
                    }
                } else {
                    String[] files = new File(url.toURI()).list();
                    for (String file : files == null ? new String[0] : files) {
                        add(names, "metadata/" + file);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static void add(Set<String> names, String path) {
        if (path.startsWith("metadata/") && path.endsWith(".json") && path.indexOf('/', 9) < 0) {
            names.add(path.substring(9, path.length() - 5));
        }
    }
}
