// Stand-in for the platform's delete service, on the stand-in database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(DynamicObjectType type, Object[] pks) {
        Store.delete(type.getName(), pks);
        return pks.length;
    }
}
