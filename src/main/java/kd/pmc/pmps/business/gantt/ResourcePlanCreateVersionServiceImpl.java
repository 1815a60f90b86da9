/*
 * Snapshots plan data when a Gantt version is created. createVersion fetches the view's plans,
 * grouped by entity key, with getResourcePlanList. setVersionPlans then clones every object,
 * points the clone's version field at the new version and saves the clones batch by batch. Which
 * field holds the version comes from the entityVersionMap kept in the page cache under the view's
 * main data model type. Resource-plan clones also get a marked bill number and a publish status.
 */
package kd.pmc.pmps.business.gantt;

import java.util.Map;

import kd.bd.mpdm.common.gantt.service.GanttVersionCreateService;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ResourcePlanCreateVersionServiceImpl implements GanttVersionCreateService {
    @Override
    public void createVersion(DynamicObject version, IFormView formView) {

        Map<String, DynamicObject[]> resourcePlanMap = getResourcePlanList(formView);
        setVersionPlans(resourcePlanMap, formView, version);

    }

    public void setVersionPlans(Map<String, DynamicObject[]> resourcePlanMap, IFormView formView,
                                DynamicObject version) {
        // An empty or null map means nothing is cloned or saved.
        if (!CollectionUtils.isEmpty(resourcePlanMap)) {
            String mainDataModelType = GanttDataUtils.getMainDataModelType(formView.getPageCache());
            // 单据/计划版本数据维护
            Map<String,String> entityVersionMap = (Map<String, String>) GanttCacheUtils.getCacheBigObjectWithDataModel(formView.getPageCache(), mainDataModelType, "entityVersionMap");
            String versionNo = version.getString("number");
            // 克隆工具类
            CloneUtils cloneUtils = new CloneUtils(true, true);
            for (Map.Entry<String, DynamicObject[]> resourcePlanEntry : resourcePlanMap.entrySet()) {
                DynamicObject[] resourcePlans = resourcePlanEntry.getValue();
                // Keys whose array is null or empty are skipped.
                if (resourcePlans != null && resourcePlans.length > 0) {
                    DynamicObject[] versionPlans = new DynamicObject[resourcePlans.length];
                    // 单据/计划  字段标识映射数据
                    String key = resourcePlanEntry.getKey();
                    for (int i =0;i<resourcePlans.length;i++) {
                        DynamicObject resourcePlan = resourcePlans[i];
                        // 克隆数据
                        DynamicObject clone = (DynamicObject) cloneUtils.clone(resourcePlan);
                        // 设置单据/计划的版本字段
                        clone.set(entityVersionMap.get(key),version);
                        // 资源计划维护版本编制内容到原资源计划
                        if("pmpd_resourceplan".equals(clone.getDataEntityType().getName())){
                            // The version number is added to the bill number, e.g. "RP-001" with
                            // version "V2" becomes "RP-001(V2)".
                            clone.set("billno",clone.getString("billno").concat("(").concat(versionNo).concat(")"));
                            clone.set("pulishstatus", "2");
                        }
                        versionPlans[i] = clone;
                    }
                    // One save per entity key, holding all clones of that key.
                    SaveServiceHelper.save(versionPlans);
                }

            }
        }
    }


}
