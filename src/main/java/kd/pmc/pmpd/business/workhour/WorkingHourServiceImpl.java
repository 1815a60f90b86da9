/*
 * Re-runs the work-hour estimation for the effective estimate bills of the given plans and can
 * copy the daily totals back onto the plans. For each bill, reestimate prepares a fresh
 * thread-bound EstimateContext. Before each run it points the context at one side through setKeys.
 * It also collects the plan to write back. Bills and the plans they touched are saved at the end,
 * and the context is cleared in the finally block.
 */
package kd.pmc.pmpd.business.workhour;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.model.EstimateContext;

/**
 * pmpd WorkingHourService: re-estimates the effective work-hour estimates of resource plans (by bill number).
 */
public class WorkingHourServiceImpl {

    private static final Log LOG = LogFactory.getLog(WorkingHourServiceImpl.class);

    /**
     * Flags: updateReportWorkHour, calculateEstimateWorkHour, calculateStandardWorkHour, writebackToResourcePlan;
     * updateStandardWorkHour has no helper behind it and does nothing. Answers {"success", "msg"}.
     */
    public Map<String, Object> reestimate(List<String> resourcePlanNos, Map<String, Object> customParams) {
        // The result starts as a success, so both early returns below report success with an empty
        // message; only the catch block turns it into a failure.
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", Boolean.TRUE);
        result.put("msg", "");
        try {
            QFilter filter = new QFilter("resourceplan", "in", resourcePlanNos);
            filter.and("effectivestatus", "=", "1");
            // Only bills whose effectivestatus is "1" count; if none match, the method returns
            // before customParams is read.
            List<Object> ids = QueryServiceHelper.query("pmpd_hour_estimate", "id", filter.toArray()).stream()
                    .map(row -> row.get("id")).collect(Collectors.toList());
            if (ids.isEmpty()) {
                return result;
            }
            // This refresh runs before the other flags are read, so it happens even when nothing
            // else is requested.
            if (isOn(customParams, "updateReportWorkHour")) {
                WorkHourHelper.updateReportWorkHour(ids);
            }
            boolean estimate = isOn(customParams, "calculateEstimateWorkHour");
            boolean standard = isOn(customParams, "calculateStandardWorkHour");
            boolean writeback = isOn(customParams, "writebackToResourcePlan");
            if (!estimate && !standard && !writeback) {
                return result;
            }
            DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("pmpd_hour_estimate"));
            // Plans are cached by id, so bills of the same plan share one loaded object that is
            // saved once; writeback clears its rows each time, so the last such bill in the array
            // decides them.
            Map<Long, DynamicObject> plans = new HashMap<>(16);
            for (DynamicObject bill : bills) {
                long planId = bill.getLong("resourceplanid");
                if (estimate || standard) {
                    Tuple<Date, BigDecimal> planInfo = WorkHourTemplateHelper.getResourcePlanInfo(planId);
                    // a fresh context per bill: resetContext keeps the previous start time when the plan has none
                    EstimateContext.remove();
                    EstimateContext context = EstimateContext.get();
                    WorkHourTemplateHelper.resetContext(context, planInfo.item1, ObjectUtils.defaultIfNull(planInfo.item2, BigDecimal.ZERO),
                            bill.getDynamicObject("stage_workhour"), bill);
                    // Both runs use the same context within a bill; only the keys switch, so the
                    // standard run starts from whatever state the estimate run left.
                    if (estimate) {
                        setKeys(context, "");
                        WorkHourEstimateHelper.estimateWorkHour(true, bill, null);
                    }
                    if (standard) {
                        setKeys(context, "s_");
                        WorkHourEstimateHelper.estimateWorkHour(false, bill, null);
                    }
                }
                if (writeback) {
                    writeback(bill, plans.computeIfAbsent(planId, id -> BusinessDataServiceHelper.loadSingle(id, "pmpd_resourceplan",
                            "id,entry_workhour.summary_date,entry_workhour.summary_workhour")));
                }
            }
            SaveServiceHelper.save(bills);
            SaveServiceHelper.save(plans.values().toArray(new DynamicObject[0]));
        } catch (RuntimeException e) {
            LOG.error(e);
            result.put("success", Boolean.FALSE);
            result.put("msg", ObjectUtils.defaultIfNull(e.getMessage(), e.toString()));
        } finally {
            // Clearing here keeps the last bill's context from staying bound to this thread after
            // the call.
            EstimateContext.remove();
        }
        return result;
    }

    private static boolean isOn(Map<String, Object> customParams, String flag) {
        // Only Boolean.TRUE counts; a missing key, false or the string "true" leave the step off,
        // and a null map throws, which reestimate reports as a failure.
        return Boolean.TRUE.equals(customParams.get(flag));
    }

    /** Entry and field keys of one side of the bill: "" the estimate side, "s_" the standard side. */
    private static void setKeys(EstimateContext context, String side) {
        // With side "s_" this gives "s_entryentity", "s_subentryentity_daily" and so on; all eight
        // keys are set, so none from the other side stays behind.
        context.setIndustryEntryKey(side + "entryentity");
        context.setDailyWorkHourEntryKey(side + "subentryentity_daily");
        context.setIndustryIdKey(side + "industry_id");
        context.setIndustryOneIdKey(side + "industryone_id");
        context.setTotalHoursKey(side + "totalhours");
        context.setStageWorkHourEntryKey(side + "subentryentity_stage");
        context.setPercentageKey(side + "stage_percentage");
        context.setSummaryWorkHourEntryKey(side + "entryentity_summary");
    }

    /** The estimate side's daily totals replace the plan's forecast work-hour rows. */
    private static void writeback(DynamicObject bill, DynamicObject plan) {
        DynamicObjectCollection rows = plan.getDynamicObjectCollection("entry_workhour");
        // The old rows are dropped first, so a bill with no summary rows leaves the plan with
        // none.
        rows.clear();
        for (DynamicObject summary : bill.getDynamicObjectCollection("entryentity_summary")) {
            DynamicObject row = rows.addNew();
            row.set("summary_date", summary.getDate("summary_date"));
            row.set("summary_workhour", summary.getBigDecimal("summary_workhour"));
        }
    }
}
