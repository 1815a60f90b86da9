/*
 * Runs the monthly work-hour estimation for resource plans and creates missing month-hour bills. A
 * base filter keeps unpublished plans of version 0 that have dates and a project org, and whose
 * estimated departure falls on or after the first day of the current or previous month. The same
 * QFilter is then extended step by step. Plans matched by the exclusion condition are dropped.
 * Plans matched by the fixed condition are re-estimated and scored with CalScene "fixed", then
 * dropped. The rest, optionally narrowed by the notfixed condition, are scored with CalScene
 * "notfixed". Finally, every plan passing a fresh base filter that has no month-hour bill gets
 * one. The scheduler and a form button both call it.
 */
package kd.pmc.pmpd.resourceplan.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmpd.resourceplan.CalScene;

/**
 * @Description 自动生成月工时单定时任务
 *
 */
public class AutoCalMonthHourTaskHelper {
    /**
     * The keys must match those AutoCalMonthHourTask puts into its map.
     */
    private static final Long JOBPARAMID = 1541306945527403520L;
    private static final String taskplanEntity = "pmpd_schjobparams";
    private static final String FILTERSTR = "filterstr";
    private static final String ISCURMONTH = "iscurmonth";
    private static final String FIXED = "fixed";
    private static final String NOTFIXED = "notfixed";

    private static Log log = LogFactory.getLog(AutoCalMonthHourTaskHelper.class);

    public static void calMonthHour(Map map) {
        // Every map value is read through toString, so a missing iscurmonth entry throws.
        Boolean iscurmonth = Boolean.parseBoolean(map.get(ISCURMONTH).toString());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // Example: a run on 15 March gives 1 March 00:00:00.000 when iscurmonth is true, and 1
        // February otherwise. Calendar.add rolls a January run back to December of the previous
        // year.
        if(iscurmonth){
            //从本月1日开始预估
           c.set(Calendar.DAY_OF_MONTH, 1);
        }else {
            c.add(Calendar.MONTH, -1);
            c.set(Calendar.DAY_OF_MONTH,1);
        }
        c.set(Calendar.HOUR_OF_DAY,0);
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.SECOND,0);
        c.set(Calendar.MILLISECOND,0);
        Date curdate = c.getTime();
        QFilter filter = getRspFilter();
        filter.and(new QFilter("estideparttime",">=",curdate));
        //编制计划的实体
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pmpd_resourceplan");
        //排除在过滤条件中的编制计划
        Set<Long> esids;
        Set<Long> rsids;
        // Exclusion stage. Plans that match the stored condition and the current filter are added
        // as "not in", so no later stage touches them.
        if(StringUtils.isNotBlank(map.get(FILTERSTR))){
            FilterCondition condition = SerializationUtils.fromJsonString(map.get(FILTERSTR).toString(), FilterCondition.class);
            if(Objects.nonNull(condition)){
                FilterBuilder builder = new FilterBuilder(dataEntityType, condition);
                builder.buildFilter();
                if(Objects.nonNull(builder.getQFilter())){
                    DynamicObjectCollection excoll = QueryServiceHelper.query("pmpd_resourceplan", "id", builder.getQFilter().and(filter).toArray());
                    esids = excoll.stream().map(ex -> ex.getLong("id")).collect(Collectors.toSet());
                   // The "not in" clause is added only when at least one plan matched.
                   if(CollectionUtils.isNotEmpty(esids)){
                       filter.and(new QFilter("id","not in",esids));
                   }
                }
            }
        }
        // 按固定条件预估，并从后续查询中排除
        if(StringUtils.isNotBlank(map.get(FIXED))){
            FilterCondition condition = SerializationUtils.fromJsonString(map.get(FIXED).toString(), FilterCondition.class);
            if(Objects.nonNull(condition)){
                FilterBuilder builder = new FilterBuilder(dataEntityType, condition);
                builder.buildFilter();
                if(Objects.nonNull(builder.getQFilter())){
                    // Fixed stage: loads the plans that match the fixed condition within the
                    // filter built so far.
                    DynamicObjectCollection rses = QueryServiceHelper.query("pmpd_resourceplan", "id,billno,estiapproachtime,estideparttime,predeparttime,projectorg,overdevice,workscope", builder.getQFilter().and(filter).toArray());
                    rsids = rses.stream().map(ex -> ex.getLong("id")).collect(Collectors.toSet());
                    // Only estimates with effectivestatus "1" belonging to those plans take part.
                    QFilter esfilter = new QFilter("resourceplanid","in",rsids);
                    esfilter.and(new QFilter("effectivestatus","=","1"));
                    DynamicObjectCollection ests = QueryServiceHelper.query("pmpd_hour_estimate", "id,resourceplan", esfilter.toArray());
                    Object[] ids = ests.stream().map(est -> est.getLong("id")).toArray();
                    List<String> billnos = ests.stream().map(est -> est.getString("resourceplan")).collect(Collectors.toList());
                    // Estimation runs only when there are plans and at least one effective
                    // estimate. The reestimate service runs before the estimates are loaded, so
                    // CalScene sees the recalculated values.
                    if(CollectionUtils.isNotEmpty(rses) && ArrayUtils.isNotEmpty(ids)){
                        reCalEstimates(billnos);
                        DynamicObject[] estimates = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("pmpd_hour_estimate"));
                        CalScene calScene = new CalScene(rses, estimates, curdate,"fixed");
                        calScene.excuteAllScenes();
                    }
                    // Fixed-condition plans are excluded from the final stage even if they had no
                    // effective estimate.
                    if(CollectionUtils.isNotEmpty(rsids)){
                        filter.and(new QFilter("id","not in",rsids));
                    }

                }
            }
        }
        // 补充自定义过滤条件
        List<String> allbillnos;
        if(StringUtils.isNotBlank(map.get(NOTFIXED))){
            FilterCondition condition = SerializationUtils.fromJsonString(map.get(NOTFIXED).toString(), FilterCondition.class);
            if(Objects.nonNull(condition)){
                FilterBuilder builder = new FilterBuilder(dataEntityType, condition);
                builder.buildFilter();
                if(Objects.nonNull(builder.getQFilter())){
                    // The notfixed condition only narrows the remaining plans; when it is blank,
                    // every remaining plan is estimated.
                    filter.and(builder.getQFilter());
                }
            }
        }
        // 开始查询编制计划，准备预估
        DynamicObjectCollection rses = QueryServiceHelper.query("pmpd_resourceplan", "id,billno,estiapproachtime,estideparttime,predeparttime,projectorg,overdevice,workscope", filter.toArray());
        rsids = rses.stream().map(rs -> rs.getLong("id")).collect(Collectors.toSet());
        QFilter esfilter = new QFilter("resourceplanid","in",rsids);
        esfilter.and(new QFilter("effectivestatus","=","1"));
        DynamicObjectCollection ests = QueryServiceHelper.query("pmpd_hour_estimate", "id,resourceplan", esfilter.toArray());
        Object[] ids = ests.stream().map(est -> est.getLong("id")).toArray();
        List<String> billnos = ests.stream().map(est -> est.getString("resourceplan")).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(rses) && ArrayUtils.isNotEmpty(ids)){
            reCalEstimates(billnos);
            DynamicObject[] estimates = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("pmpd_hour_estimate"));
            CalScene calScene = new CalScene(rses, estimates, curdate,"notfixed");
            calScene.excuteAllScenes();
        }
        // 特殊处理，对未关联月工时单的编制计划生成月工时单
        QFilter mfilter = new QFilter("id",">",0L);
        // An id greater than 0 selects every month-hour bill, giving the set of plan ids that
        // already have one.
        DynamicObjectCollection bills = QueryServiceHelper.query("pmpd_monthhourbill", "resourceplan.id as rsid", mfilter.toArray());
        // 已经存在工时单的编制计划
        Set<Long> billedPlanIds = bills.stream().map(bill -> bill.getLong("rsid")).collect(Collectors.toSet());
        // 当前查询符合条件的编制计划
        QFilter rspFilter = getRspFilter();
        rspFilter.and(new QFilter("id","not in",billedPlanIds));
        DynamicObject[] rsobjs = BusinessDataServiceHelper.load("pmpd_resourceplan", "id,billno,overdevice,estiapproachtime,estideparttime,workscope,projectorg", rspFilter.toArray());
        allbillnos = Arrays.stream(rsobjs).map(rsobj -> rsobj.getString("billno")).collect(Collectors.toList());
        // Recalculates the plans that are about to get bills; this is called even when the list is
        // empty.
        reCalEstimates(allbillnos);
        List<DynamicObject> newBills = new ArrayList<>(2);
        for(DynamicObject rsplan : rsobjs){
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pmpd_monthhourbill");
            bill.set("resourceplan",rsplan);
            bill.set("overdevice",rsplan.get("overdevice"));
            bill.set("estiapproachtime",rsplan.get("estiapproachtime"));
            bill.set("estideparttime",rsplan.get("estideparttime"));
            bill.set("workscope",rsplan.get("workscope"));
            // Bills are written directly with status "C", with the current user as creator,
            // modifier and auditor and the same timestamp for all three dates.
            bill.set("billstatus","C");
            // The bill number comes from the month-hour bill's code rule, evaluated for the plan's
            // project org.
            bill.set("billno", CodeRuleServiceHelper.getNumber("pmpd_monthhourbill",bill,rsplan.getString("projectorg.id")));
            long currUserId = RequestContext.get().getCurrUserId();
            Date date = new Date();
            bill.set("creator",currUserId);
            bill.set("modifier",currUserId);
            bill.set("auditor",currUserId);
            bill.set("createtime",date);
            bill.set("modifytime",date);
            bill.set("auditdate",date);
            bill.set("org",rsplan.getLong("projectorg.id"));
            newBills.add(bill);
        }
        if(CollectionUtils.isNotEmpty(newBills)){
            // The list is non-empty here, so toArray returns a new array sized to the list.
            SaveServiceHelper.save(newBills.toArray(new DynamicObject[1]));
        }
    }
    /**
     * @Description 默认过滤条件
     */
    private static QFilter getRspFilter(){
        // Base conditions: pulishstatus "0", approach and pre-departure times present, project org
        // set, and version 0.
        QFilter filter = new QFilter("pulishstatus","=","0");
        filter.and(new QFilter("estiapproachtime","is not null",null)).and(new QFilter("predeparttime","is not null",null));
        filter.and(new QFilter("projectorg","is not null",null));
        filter.and(new QFilter("version","=",0L));
        return filter;
    }

    /**
     * Manual run from a form: it uses the stored job parameters but overrides iscurmonth. It runs
     * synchronously, then notifies and refreshes the plugin's view.
     */
    public static void calMonthHour(Boolean iscurmonth,AbstractFormPlugin plugin){
        Map<String, String> map = getJobParams();
        map.put(ISCURMONTH,iscurmonth?"true":"false");
        calMonthHour(map);
        plugin.getView().showSuccessNotification(ResManager.loadKDString("计算完成。","AutoCalMonthHourTaskHelper_0", "mmc-pmpd-business", new Object[0]));
        plugin.getView().invokeOperation("refresh");
    }

    /**
     * String-valued copy of AutoCalMonthHourTask's parameter reading; iscurmonth becomes "true" or
     * "false".
     */
    private static Map<String, String> getJobParams() {
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(JOBPARAMID, taskplanEntity);
        Map<String, String> rsMap = new HashMap<>(2);
        rsMap.put(ISCURMONTH, Boolean.toString(taskObj.getBoolean(ISCURMONTH)));
        rsMap.put(FILTERSTR,taskObj.getString(FILTERSTR + "_tag"));
        rsMap.put(FIXED,taskObj.getString(FIXED + "_tag"));
        rsMap.put(NOTFIXED, taskObj.getString(NOTFIXED + "_tag"));
        return rsMap;
    }
    /**
     * Calls the pmpd WorkingHourService "reestimate" with all five update and calculate flags on.
     * A failed result is only logged at info level and does not stop the job.
     */
    private static void reCalEstimates(List<String> billnos){
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("updateStandardWorkHour", Boolean.TRUE);
        customParams.put("updateReportWorkHour", Boolean.TRUE);
        customParams.put("calculateEstimateWorkHour", Boolean.TRUE);
        customParams.put("calculateStandardWorkHour", Boolean.TRUE);
        customParams.put("writebackToResourcePlan", Boolean.TRUE);
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mmc", "pmpd", "WorkingHourService", "reestimate", new Object[]{billnos, customParams});
        if(!(Boolean)resultMap.get("success")){
            log.info(resultMap.get("msg").toString());
        }
    }
}
