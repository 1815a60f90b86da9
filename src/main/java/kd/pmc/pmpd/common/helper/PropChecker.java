/*
 * Looks up, in an entity's metadata, which header property references project base data.
 */
package kd.pmc.pmpd.common.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

/**
 * 实体属性检查
 */
public class PropChecker {
    /**
     * Only the number is kept; the metadata is fetched again on every call.
     */
    private final String entityNumber;

    public PropChecker(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 表头引用项目（pmpd_project）的基础资料属性名；没有则为 null
     */
    public String getProjectFiled() {
        // Properties are checked in metadata order and the first match wins, so a second project
        // reference is never returned.
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            if (property instanceof BasedataProp && "pmpd_project".equals(((BasedataProp) property).getBaseEntityId())) {
                return property.getName();
            }
        }
        return null;
    }
}
