// Stand-in for the gantt module's interface of a version-creating service.
package kd.bd.mpdm.common.gantt.service;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public interface GanttVersionCreateService {
    void createVersion(DynamicObject version, IFormView formView);

    // The records the page shows, by entity: the page caches each entity's filter as a big object under the entity key.
    @SuppressWarnings("unchecked")
    default Map<String, DynamicObject[]> getResourcePlanList(IFormView formView) {
        IPageCache pageCache = formView.getPageCache();
        Map<String, String> entityVersionMap = (Map<String, String>) GanttCacheUtils.getCacheBigObjectWithDataModel(pageCache,
                GanttDataUtils.getMainDataModelType(pageCache), "entityVersionMap");
        Map<String, DynamicObject[]> result = new HashMap<>();
        if (entityVersionMap != null) {
            for (String entity : entityVersionMap.keySet()) {
                QFilter filter = (QFilter) pageCache.getBigObject(entity);
                String fields = MetadataServiceHelper.getDataEntityType(entity).getProperties().stream()
                        .map(IDataEntityProperty::getName).collect(Collectors.joining(","));
                result.put(entity, BusinessDataServiceHelper.load(entity, fields, filter == null ? new QFilter[0] : filter.toArray()));
            }
        }
        return result;
    }

    // Fills the new version with what the create dialog returned, then stores it so the clones can refer to it.
    static void setVersion(Map<String, Object> returnData, DynamicObject version) {
        DataEntityPropertyCollection properties = version.getDynamicObjectType().getProperties();
        returnData.forEach((key, value) -> {
            if (properties.containsKey(key)) {
                version.set(key, value);
            }
        });
        SaveServiceHelper.save(new DynamicObject[]{version});
    }
}
