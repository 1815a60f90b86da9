// Stand-in for the mpdm app's IMrTypeConfigModelService (package chosen here): model levels configured in entity mpdm_mrtype.
package kd.bd.mpdm.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MrTypeConfigModelServiceImpl {
    // The L2 model ("modeltwo") configured above an L3 model; empty when there is none.
    public Map<String, Long> getParentTypeById(Long modelId) {
        Map<String, Long> parent = new HashMap<>();
        DynamicObject row = QueryServiceHelper.queryOne("mpdm_mrtype", "modeltwof7",
                new QFilter("modeltrdf7", "=", modelId).and("modeltwof7", "!=", 0L).toArray());
        if (row != null) {
            parent.put("modeltwo", row.getLong("modeltwof7"));
        }
        return parent;
    }
}
