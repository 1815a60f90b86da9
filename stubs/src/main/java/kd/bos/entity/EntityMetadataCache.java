// Stand-in for the platform's entity metadata cache, over the metadata/<entity>.json files.
package kd.bos.entity;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.get(entityNumber);
    }

    public static DynamicObjectType getSubDataEntityType(String entityNumber, Set<String> fields) {
        return Meta.get(entityNumber).getSubEntityType(fields);
    }

    /** {"name": {lang: text}, "successMsg": {lang: text}} of the operation, null when the entity has no such operation. */
    public static Map<String, Object> getDataEntityOperate(String entityNumber, String operationKey) {
        return Meta.get(entityNumber).getOperations().get(operationKey);
    }
}
