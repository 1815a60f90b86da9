// Stand-in for the platform's main entity type (a bill or basedata entity), built from metadata/<entity>.json.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataIdProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;

public class MainEntityType extends EntityType {
    private String dbRouteKey;
    private final Map<String, Map<String, Object>> operations = new HashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /** Property by name on the header or in any (nested) entry. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        for (int i = 0; p == null && i < type.getProperties().size(); i++) {
            IDataEntityProperty q = type.getProperties().get(i);
            if (q instanceof EntryProp) {
                p = find(((EntryProp) q).getDynamicCollectionItemPropertyType(), name);
            }
        }
        return p;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** Operation key → {"name": {lang: text}, "successMsg": {lang: text}}. */
    public Map<String, Map<String, Object>> getOperations() {
        return operations;
    }

    /**
     * The type holding only the named properties: a header field by its name, an entry field by its name or
     * "entry.field"; an entry is kept when it or one of its fields is named, with its id, seq and named fields.
     */
    public EntityType getSubEntityType(Set<String> fields) {
        try {
            MainEntityType sub = (MainEntityType) clone();
            sub.properties = subset(this, fields, "");
            return sub;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DataEntityPropertyCollection subset(DynamicObjectType type, Set<String> fields, String prefix)
            throws CloneNotSupportedException {
        DataEntityPropertyCollection kept = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            // a basedata property is kept also when its x_id companion is named
            boolean named = fields.contains(name) || fields.contains(prefix + name)
                    || p instanceof BasedataProp && (fields.contains(name + "_id") || fields.contains(prefix + name + "_id"));
            if (p instanceof EntryProp) {
                EntityType item = (EntityType) ((EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType()).clone();
                DataEntityPropertyCollection itemProperties = subset(item, fields, prefix + name + ".");
                item.getProperties().clear();
                item.getProperties().addAll(itemProperties);
                if (named || itemProperties.size() > 2) {
                    kept.add(p instanceof SubEntryProp ? new SubEntryProp(name, item) : new EntryProp(name, item));
                }
            } else if (named || "id".equals(name) || "seq".equals(name)
                    || p instanceof BasedataIdProp && fields.contains(((BasedataIdProp) p).getRefProp().getName())) {
                kept.add(p);
            }
        }
        return kept;
    }
}
