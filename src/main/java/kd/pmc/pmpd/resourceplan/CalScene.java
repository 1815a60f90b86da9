/*
 * Writes month hour bills for resource plans from their work hour estimates. excuteAllScenes
 * groups the estimates by plan, loads the plans' existing bills in one query and makes a bill for
 * any plan that has estimates but no bill. It then drops each bill's rows from fromDate on and
 * appends one row per month from monthHours, tagged with the scene. All touched bills are saved
 * together at the end.
 */
package kd.pmc.pmpd.resourceplan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 月工时计算场景：按场景（fixed / notfixed）从起始日期起计算编制计划的月工时
 */
public class CalScene {
    private final DynamicObjectCollection resourcePlans;
    private final DynamicObject[] hourEstimates;
    private final Date fromDate;
    /**
     * Written as is into the scene column of every row this run adds.
     */
    private final String scene;

    public CalScene(DynamicObjectCollection resourcePlans, DynamicObject[] hourEstimates, Date fromDate, String scene) {
        this.resourcePlans = resourcePlans;
        this.hourEstimates = hourEstimates;
        this.fromDate = fromDate;
        this.scene = scene;
    }

    /**
     * For each plan with estimates, the estimates' daily summary from fromDate on, summed per calendar month, replaces the
     * month rows from fromDate on of the plan's month-hour bill (made when the plan has none).
     */
    public void excuteAllScenes() {
        // Plans with no estimate have no key here and are skipped below, so their bills are
        // neither changed nor saved.
        Map<Long, List<DynamicObject>> plan2Estimates = Arrays.stream(hourEstimates)
                .collect(Collectors.groupingBy(estimate -> estimate.getLong("resourceplanid")));
        Set<Long> planIds = resourcePlans.stream().map(plan -> plan.getLong("id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> plan2Bill = new HashMap<>(16);
        for (DynamicObject bill : BusinessDataServiceHelper.load("pmpd_monthhourbill", "id,resourceplan,entryentity.month,entryentity.workhour,entryentity.scene",
                new QFilter("resourceplan", "in", planIds).toArray())) {
            // Keyed by plan id; if a plan has more than one bill, the one loaded last wins.
            plan2Bill.put(bill.getLong("resourceplan.id"), bill);
        }
        List<DynamicObject> bills = new ArrayList<>(16);
        for (DynamicObject plan : resourcePlans) {
            List<DynamicObject> estimates = plan2Estimates.get(plan.getLong("id"));
            if (estimates == null) {
                continue;
            }
            DynamicObject bill = plan2Bill.computeIfAbsent(plan.getLong("id"), id -> newBill(plan));
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            // Clearing the rows from fromDate on before adding makes a rerun replace those months
            // instead of adding them twice; rows for earlier months stay.
            rows.removeIf(row -> !row.getDate("month").before(fromDate));
            // monthHours returns a TreeMap, so the new rows go in ascending month order.
            monthHours(estimates).forEach((month, hours) -> {
                DynamicObject row = rows.addNew();
                row.set("month", month);
                row.set("workhour", hours);
                row.set("scene", scene);
            });
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    /**
     * Sums the daily summary hours of all given estimates per calendar month, skipping dates
     * before fromDate. For example, with fromDate 2024-03-01, summaries 03-05=4, 03-20=3 and
     * 04-02=2 give {2024-03-01=7, 2024-04-01=2}.
     */
    private Map<Date, BigDecimal> monthHours(List<DynamicObject> estimates) {
        Map<Date, BigDecimal> month2Hours = new TreeMap<>();
        Calendar calendar = Calendar.getInstance();
        for (DynamicObject estimate : estimates) {
            for (DynamicObject summary : estimate.getDynamicObjectCollection("entryentity_summary")) {
                Date date = summary.getDate("summary_date");
                if (date.before(fromDate)) {
                    continue;
                }
                calendar.setTime(date);
                // Moves the date to the first day of its month at midnight in the default time
                // zone; Calendar.set leaves the milliseconds alone, hence the next line.
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // merge starts a month with its first value and adds later values onto it.
                month2Hours.merge(calendar.getTime(), summary.getBigDecimal("summary_workhour"), BigDecimal::add);
            }
        }
        return month2Hours;
    }

    /** A month-hour bill for the plan, made as AutoCalMonthHourTaskHelper makes one for a plan without a bill. */
    private static DynamicObject newBill(DynamicObject plan) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pmpd_monthhourbill");
        bill.set("resourceplan", plan.get("id"));
        bill.set("overdevice", plan.get("overdevice"));
        bill.set("estiapproachtime", plan.get("estiapproachtime"));
        bill.set("estideparttime", plan.get("estideparttime"));
        bill.set("workscope", plan.get("workscope"));
        // The bill is made directly in status C, with the current user as creator, modifier and
        // auditor and one shared timestamp.
        bill.set("billstatus", "C");
        bill.set("billno", CodeRuleServiceHelper.getNumber("pmpd_monthhourbill", bill, plan.getString("projectorg")));
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        bill.set("creator", currUserId);
        bill.set("modifier", currUserId);
        bill.set("auditor", currUserId);
        bill.set("createtime", date);
        bill.set("modifytime", date);
        bill.set("auditdate", date);
        bill.set("org", plan.getLong("projectorg"));
        return bill;
    }
}
