// Stand-in for the platform's deep copier of data records.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataIdProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /**
     * The onlyDbProperty argument is ignored in this stub, so properties not stored in the
     * database are copied too; the platform's CloneUtils copies only stored properties when it is
     * true.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        return clone(source.getDynamicObjectType(), source);
    }

    /** Copies the properties the target type shares with the source, rows deeply; ids are cleared when asked to. */
    public Object clone(DynamicObjectType type, DynamicObject source) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof BasedataIdProp || !source.getDynamicObjectType().getProperties().containsKey(name)) {
                continue;
            }
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectCollection target = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    target.add((DynamicObject) clone(target.getDynamicObjectType(), row));
                }
            } else if (!(clearPrimaryKeyValue && "id".equals(name))) {
                copy.set(name, source.get(name));
            }
        }
        return copy;
    }
}
