// Stand-in for the platform's base-data control: the records an org may use are those its own or an ancestor org created.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, long orgId) {
        if (!EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey("createorg")) {
            return new QFilter("1", "=", 1);
        }
        List<Long> orgIds = new ArrayList<>();
        for (long id = orgId; id != 0 && !orgIds.contains(id); ) {
            orgIds.add(id);
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "parent", new QFilter("id", "=", id).toArray());
            id = org == null ? 0 : org.getLong("parent");
        }
        return new QFilter("createorg", "in", orgIds);
    }
}
