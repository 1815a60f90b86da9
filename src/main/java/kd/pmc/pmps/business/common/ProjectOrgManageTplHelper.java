/*
 * Resolves the organizations that belong to the ProjectManageSchemeDefault management scheme. The
 * org service can return them as an id list or wrap that list in an "id in" filter. A cached read
 * of bos_org_structure can also return them as a set, filtered by enabled, unfrozen, control-unit
 * flag and view number.
 */
package kd.pmc.pmps.business.common;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProjectOrgManageTplHelper {

    public final static String KEY_ID = "id";

    public final static String KEY_DEFORG_NUMBER = "ProjectManageSchemeDefault";

    /**
     * @Description 返回管理方案为[项目管理(ProjectManageSchemeDefault)]的所有组织
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter getAllManageOrgFilter() {
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        List<Long> orgIds = orgService.getAllOrg(KEY_DEFORG_NUMBER);
        // The filter is on "id", so it suits queries over org entities themselves.
        return new QFilter("id", "in", orgIds);
    }

    /**
     * @Description 返回管理方案为[项目管理(ProjectManageSchemeDefault)]的所有组织-返回list
     * @return List<Long>
     */
    public static List<Long> getAllManageOrg() {
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        return orgService.getAllOrg(KEY_DEFORG_NUMBER);
    }

    /**
     * @Description 返回管理方案为[项目管理(ProjectManageSchemeDefault)]的所有【控制核算单元】组织
     * @return Set<Object>
     */
    public static Set<Object> getAllProjectViewUnitOrg() {
        // Passing TRUE keeps only structure rows flagged isctrlunit.
        return getAllProjectViewOrg(Boolean.TRUE);
    }

    /**
     * @Description 返回管理方案为[项目管理(ProjectManageSchemeDefault)]的所有组织
     * @return Set<Object>
     */
    public static Set<Object> getAllProjectViewOrg(Boolean isctrlunit) {

        // org.enable 组织可用 isctrlunit 是否财务组织，isfreeze’是否冻结，view.number 按照管理视图范围过滤组织

        QFilter[] filters = new QFilter[] { new QFilter("org.enable", "=", Boolean.TRUE),
                new QFilter("isctrlunit", "=", isctrlunit), new QFilter("isfreeze", "=", Boolean.FALSE),
                new QFilter("view.number", "=", KEY_DEFORG_NUMBER) };

        // loadFromCache returns rows keyed by primary key; only their org ids are kept below.
        Map<Object, DynamicObject> structureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org",
                filters);
        // 转换为Set<Object>
        if (!structureMap.isEmpty()) {
            Set<Object> ids = Sets.newHashSetWithExpectedSize(structureMap.size());
            for (Map.Entry<Object, DynamicObject> entry : structureMap.entrySet()) {
                // Several structure rows can point to one org, and the set collapses them into a
                // single id.
                ids.add(entry.getValue().get("org_id"));
            }

            return ids;
        }

        // Returns null, not an empty set, when no structure row matches, so callers must check for
        // null.
        return null;
    }

}
