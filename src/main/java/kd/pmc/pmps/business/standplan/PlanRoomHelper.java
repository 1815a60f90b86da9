/*
 * Works out which plan-room resources (printers) may be used, based on plan-room-use records.
 * setPlanRoomResource rebuilds a plan-room-use entry from its plan room's resources. It keeps
 * shared ("B") resources and keeps exclusive ("A") ones only when queryPlanRoomResource finds no
 * other record holding them in an overlapping time span. getPorjectPlanRoomPrinter maps each
 * project to printer ids. It first calls queryPrinterResource to get printer resources, then
 * getResourcePlanRoomPrinter to find approved usage records tied to the project directly or
 * through the project's resource plan.
 */
package kd.pmc.pmps.business.standplan;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 调机房工具类
 */
public class PlanRoomHelper {
    public static final String PMPD_PLANROOMUSE = "pmpd_planroomuse";

    /**
     * 设置生产打印可用资源
     * @param planRoomUse
     */
    public static void setPlanRoomResource(DynamicObject planRoomUse) {
        DynamicObject planroom = planRoomUse.getDynamicObject("planroom");
        DynamicObjectCollection entryentity = planRoomUse.getDynamicObjectCollection("entryentity");
        // The entry is cleared before the null check, so a document with no plan room ends up with
        // an empty resource entry.
        entryentity.clear();
        if (planroom == null) return;
        //获取调机房可用资源配置
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(planroom.getPkValue(), planroom.getDataEntityType().getName(), "entryentity.resource");
        DynamicObjectCollection planRoomRes = dy.getDynamicObjectCollection("entryentity");

        //获取专用的打印机，如果专用的打印机被占用了，不能显示
        Set<Long> exclusiveResource = planRoomRes.stream().filter(i -> {
            DynamicObject resource = i.getDynamicObject("resource");
            if (resource == null) return false;
            return StringUtils.equals(resource.getString("conftype"),"A");
        }).map( i-> i.getLong("resource_id")).collect(Collectors.toSet());

        if (!CollectionUtils.isEmpty(exclusiveResource)) {
            //设置占用时间
            Date startTime = planRoomUse.getDate("occstarttime");
            Date endTime = planRoomUse.getDate("occendtime");
            //查询在占用时间范围内生产打印是否存在使用中的打印机资源
            Set<Long> usedResources = queryPlanRoomResource(planRoomUse.getLong("id"), planroom.getPkValue(), exclusiveResource, startTime, endTime);
            //已占用的不显示
            exclusiveResource.removeAll(usedResources);
        }

        for(DynamicObject planRoomRe : planRoomRes) {
            DynamicObject resource = planRoomRe.getDynamicObject("resource");
            if (resource == null) continue;

            String confType = resource.getString("conftype");
            long resourceId = (long) resource.getPkValue();

            // "B" resources are always added, "A" ones only if still free, and any other conftype
            // never. Example: resources 1 (A, occupied), 2 (A, free) and 3 (B) give entries for 2
            // and 3.
            boolean flag = StringUtils.equals("B", confType) || exclusiveResource.contains(resourceId);
            if (flag) {
                DynamicObject entry = entryentity.addNew();
                entry.set("resource", resource);
                entry.set("resource_id", resourceId);
            }
        }
    }

    /**
     * 查询调机房占用已使用的打印机资源
     * @param pkValue 当前单据pk
     * @param planRoomPk 当前调机房
     * @param resourcePks 调机房可用打印机
     * @param startTime
     * @param endTime
     */
    public static Set<Long> queryPlanRoomResource(long pkValue, Object planRoomPk, Set<Long> resourcePks
            , Date startTime, Date endTime) {
        // Without both times no overlap can be tested, so nothing counts as occupied and every
        // exclusive resource stays available.
        if (startTime == null || endTime == null) {
            return new HashSet<>(0);
        }

        QFilter filter = new QFilter("planroom", "=", planRoomPk);
        // Excludes the current record so its own saved resources do not block it.
        if (pkValue != 0) {
            filter.and("id", "!=", pkValue);
        }
        filter.and("entryentity.resource", "in", resourcePks);
        // Overlap test: other end >= this start and other start <= this end. Example: an existing
        // 8:00–10:00 use and a requested 10:00–12:00 overlap, because touching ends count.
        filter.and("occendtime", ">=", startTime);
        filter.and("occstarttime", "<=", endTime);

        DynamicObjectCollection res = QueryServiceHelper.query(PMPD_PLANROOMUSE, "entryentity.resource", filter.toArray());

        if (CollectionUtils.isEmpty(res)) return new HashSet<>(0);

        // The caller removes these ids from its exclusive set, so ids outside that set have no
        // effect.
        return res.stream().map(i-> i.getLong(0)).collect(Collectors.toSet());
    }

    /**
     * 获取项目下的设置的生产打印机资源
     * @param projectPks 项目pk
     * @param entityName 指定打印单据
     * @return 项目Pk-打印机资源Pk
     */
    public static Map<Long, List<Long>> getPorjectPlanRoomPrinter(Set<Long> projectPks, String entityName) {
        // Empty input returns null rather than an empty map, as do the early exits below, so
        // callers must check for null.
        if(CollectionUtils.isEmpty(projectPks) || StringUtils.isEmpty(entityName)) {
            return null;
        }
        //查询项目排产计划
        QFilter qFilter = new QFilter("id", "in", projectPks);
        // Only project rows whose entryentity1 source bill type is pmpd_resourceplan are read,
        // giving project id to resource plan id.
        qFilter.and("entryentity1.sourcebilltype","=", "pmpd_resourceplan");
        DynamicObjectCollection projectResourePlans = QueryServiceHelper.query("pmpd_project",
                "id,entryentity1.sourcebillid",
                qFilter.toArray());
        // sourcebillid is read as a string and parsed; a project with two such rows makes toMap
        // throw IllegalStateException on the duplicate key.
        Map<Long, Long> projectResourePlansMap = projectResourePlans.stream().collect(Collectors.toMap(i -> i.getLong(0), i -> Long.valueOf(i.getString(1))));

        //打印机资源
        DynamicObjectCollection printerResource = queryPrinterResource(entityName);
        if (printerResource == null || printerResource.isEmpty()) {
            return null;
        }

        // Maps planroom-resource id to printer id; a repeated resource id would also make toMap
        // throw.
        Map<Object, Long> printerMap = printerResource.stream().collect(Collectors.toMap(i -> i.get(0), i -> i.getLong(1)));
        //获取关联生产打印机资源
        DynamicObjectCollection reourcePlanRoomResource = getResourcePlanRoomPrinter(projectPks,projectResourePlansMap, printerMap.keySet());
        if (reourcePlanRoomResource == null || reourcePlanRoomResource.isEmpty()) {
            return null;
        }

        Map<Long, List<Long>> result = new HashMap<>(projectResourePlansMap.size());

        for(Long projectPk : projectPks) {
            Long resourcePlanPk = projectResourePlansMap.get(projectPk);
            // Every requested project gets a list, possibly empty, even if it has no resource
            // plan.
            List<Long> printerPks = result.computeIfAbsent(projectPk, key -> new ArrayList<>(2));
            for(DynamicObject dynamicObject : reourcePlanRoomResource) {
                //资源计划
                long resPlanPk = dynamicObject.getLong("resplan");
                //项目
                long proPk = dynamicObject.getLong("project");
                //打印机资源
                Object resourcePk = dynamicObject.get(2);
                //打印机pk
                Long printerPk = printerMap.get(resourcePk);

                // Rows whose resource is not a known printer resource, or whose printer is 0,
                // contribute nothing.
                if (printerPk == null || printerPk == 0) {
                    continue;
                }

                // Rows without a resource plan match by project; rows with one match the project's
                // resource plan. Example: project 10 with plan 55 gets printers from (resplan 0,
                // project 10) and from (resplan 55, any project). The same printer can be added
                // more than once.
                if (resPlanPk == 0 && proPk == projectPk) {
                    printerPks.add(printerPk);

                }else if(resPlanPk != 0 && resourcePlanPk != null && resPlanPk == resourcePlanPk) {
                    printerPks.add(printerPk);
                }
            }
        }

        return result ;
    }

    /**
     * 获取关联打印机资源的生产打印【已审核】的数据
     * @param projectResourcePalnMap 项目-排产计划资源
     * @param printerResource 指定生产打印机
     */
    public static DynamicObjectCollection getResourcePlanRoomPrinter(Set<Long> projectPks,Map<Long, Long> projectResourcePalnMap, Set<Object> printerResource) {
        if (CollectionUtils.isEmpty(printerResource)) return null;

        // Zero plan ids are dropped so that projects without a plan do not widen the filter.
        List<Long> resourcePlanPks = projectResourcePalnMap.values().stream().filter(i -> i != 0).collect(Collectors.toList());

        QFilter qFilter = new QFilter("billstatus", "=", "C");

        // Builds billstatus = "C" AND (project in projectPks OR resplan in plans) AND resource in
        // printers.
        QFilter projectOrPlanFilter = new QFilter("projects.fbasedataid", "in", projectPks);
        if (!resourcePlanPks.isEmpty()) {
            projectOrPlanFilter.or("resplan", "in", resourcePlanPks);
        }
        qFilter.and(projectOrPlanFilter);

        qFilter.and("entryentity.resource", "in", printerResource);
        // Columns come back as resplan, project and the resource at index 2, which is how
        // getPorjectPlanRoomPrinter reads them.
        return QueryServiceHelper.query(PMPD_PLANROOMUSE, "resplan,projects.fbasedataid project,entryentity.resource", qFilter.toArray());
    }

    /**获取生产打印机资源
     * @param entityName 指定打印单据
     */
    public static DynamicObjectCollection queryPrinterResource(String entityName) {
        // Printer resources are those with resource type number PRINTER_S; entityName, when given,
        // further limits them to resources whose printbills include that bill.
        QFilter resourceFilter = new QFilter("resourcetype.number","=","PRINTER_S");
        if (StringUtils.isNotEmpty(entityName)) {
            resourceFilter.and("printbills.fbasedataid", "in", entityName);
        }
        // Column 0 is the resource id and column 1 the printer id, matching how printerMap is
        // built.
        return QueryServiceHelper.query("mpdm_planroom_resource","id,printer", resourceFilter.toArray());
    }
}
