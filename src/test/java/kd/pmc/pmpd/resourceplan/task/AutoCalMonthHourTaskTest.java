/*
 * Tests the monthly hour calculation over resource plans loaded as JSON records, both through the
 * scheduled task run by TaskRunner and through the helper a form button calls. Each test loads
 * plans, their effective hour estimates and one existing month-hour bill for plan 12, then runs
 * the calculation. It then compares the bill's month rows, read back by plan id and keyed by
 * "yyyy-MM", with day-by-day sums built by expected. The expected daily rate is the estimate's
 * total hours spread over the plan's repair cycle: 60 hours over 60 days gives 1 a day.
 */
package kd.pmc.pmpd.resourceplan.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.StandInTest;
import standin.TaskRunner;

class AutoCalMonthHourTaskTest extends StandInTest {

    /**
     * Arguments in order: plan id (reused by %1$d), publish status, overdevice, workscope, project
     * org, how many days before today the planned approach lies, and the repair cycle in days;
     * plan 12 with 40 and 60 spans today-40 to today+19.
     */
    private static final String PLAN = """
        {"billno": "RP-%d", "id": %1$d, "pulishstatus": "%s", "overdevice": "%s", "workscope": "%s", "projectorg": %d,
         "estiapproachtime": "today", "predeparttime": "today+30", "estideparttime": "today+30", "preapproachtime": "today-%d",
         "workrepaircycle": %d}""";
    /**
     * Arguments: the plan id, reused for both the bill number and the id link, and the total hours
     * of the single industry-81 entry, whose one stage takes the whole share.
     */
    private static final String ESTIMATE = """
        {"resourceplan": "RP-%d", "resourceplanid": %1$d, "effectivestatus": "1", "stage": 1, "shiftsystem": "1",
         "entryentity": [{"industry": 81, "totalhours": %d, "subentryentity_stage": [{"stage_percentage": 1}]}]}""";

    private static void loadPlans(String params, String plans, String estimates) {
        // Plan 12 already has a bill: its 2020-01 row marked fixed must survive recalculation,
        // while the 999-hour row dated in the current month must be replaced.
        load("""
            {"user": 7, "records": {"bos_org": [{"id": 100}, {"id": 200}], "mpdm_professiona": [{"id": 81}],
              "pmpd_schjobparams": [{"id": 1541306945527403520, %s}],
              "pmpd_resourceplan": [%s], "pmpd_hour_estimate": [%s],
              "pmpd_monthhourbill": [{"billno": "MH-1", "resourceplan": 12, "entryentity": [
                {"month": "2020-01-01", "workhour": 5, "scene": "fixed"}, {"month": "today", "workhour": 999}]}]}}"""
                .formatted(params, plans, estimates));
    }

    private static DynamicObject bill(long plan) {
        // Looks up the bill id by plan first and then loads the full bill so its entry rows are
        // present; null means no bill exists for that plan.
        DynamicObject[] bills = BusinessDataServiceHelper.load("pmpd_monthhourbill", "id",
                new QFilter("resourceplan", "=", plan).toArray());
        return bills.length == 0 ? null : BusinessDataServiceHelper.loadSingle(bills[0].getPkValue(), "pmpd_monthhourbill");
    }

    /** Month rows of the plan's bill as "yyyy-MM scene=hours". */
    private static Map<String, String> months(long plan) {
        Map<String, String> months = new TreeMap<>();
        // Throws NullPointerException when the plan has no bill, so calling it also asserts that a
        // bill exists.
        for (DynamicObject row : bill(plan).getDynamicObjectCollection("entryentity")) {
            // Hours are stripped of trailing zeros so 5.00 compares as "5"; a second row in the
            // same month would overwrite the first.
            months.put(new SimpleDateFormat("yyyy-MM").format(row.getDate("month")), row.getString("scene") + "="
                    + row.getBigDecimal("workhour").stripTrailingZeros().toPlainString());
        }
        return months;
    }

    /** Hours per day over [from, to], summed per month. */
    private static Map<String, String> expected(Map<String, String> months, LocalDate from, LocalDate to, int perDay, String scene) {
        Map<String, Integer> sums = new TreeMap<>();
        // Both ends are included: a January 30 to February 2 span at 2 a day gives 4 for January
        // and 4 for February.
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            sums.merge(day.toString().substring(0, 7), perDay, Integer::sum);
        }
        // Writes into the map passed in and returns it, so rows the calculation must leave alone
        // are seeded by the caller beforehand.
        sums.forEach((month, hours) -> months.put(month, scene + "=" + hours));
        return months;
    }

    @Test
    void excludesThenComputesFixedAndNotFixedPlansAndMakesMissingBills() {
        // One filter row as JSON; quote turns it into a string value inside the job parameter
        // record.
        String rows = "{\"rows\": [{\"field\": \"%s\", \"op\": \"%s\", \"value\": \"%s\"}]}";
        // Plan 11 matches the exclusion filter, 12 the fixed filter and 13 the not-fixed filter;
        // 14 fails the not-fixed filter, and 15 has publish status 1 and no estimate.
        loadPlans("""
            "iscurmonth": true, "filterstr_tag": %s, "fixed_tag": %s, "notfixed_tag": %s"""
                .formatted(quote(rows.formatted("overdevice", "=", "X")), quote(rows.formatted("workscope", "=", "FIX")),
                        quote(rows.formatted("overdevice", "!=", "Y"))),
                String.join(",", PLAN.formatted(11, "0", "X", "", 100, 0, 10), PLAN.formatted(12, "0", "A", "FIX", 100, 40, 60),
                        PLAN.formatted(13, "0", "A", "", 200, 0, 10), PLAN.formatted(14, "0", "Y", "", 200, 0, 10),
                        PLAN.formatted(15, "1", "A", "", 200, 0, 10)),
                String.join(",", ESTIMATE.formatted(11, 10), ESTIMATE.formatted(12, 60), ESTIMATE.formatted(13, 20),
                        ESTIMATE.formatted(14, 10)));

        TaskRunner.run(AutoCalMonthHourTask.class.getName(), new HashMap<>());

        LocalDate today = LocalDate.now();
        // With iscurmonth set, fixed plan 12 is recalculated only from the first of this month, at
        // 60/60 = 1 hour a day, and the 2020-01 row is kept.
        Map<String, String> fixed = new TreeMap<>(Map.of("2020-01", "fixed=5"));
        assertEquals(expected(fixed, today.withDayOfMonth(1), today.plusDays(19), 1, "fixed"), months(12));
        // Plan 13 starts today with a 10-day cycle and 20 hours, so 2 hours a day through today+9.
        assertEquals(expected(new TreeMap<>(), today, today.plusDays(9), 2, "notfixed"), months(13));
        DynamicObject made = bill(13);
        // The bill made for plan 13 takes its plan's project org 200 as org and the loaded user 7
        // as creator, in status C.
        assertEquals("PMPD_MONTHHOURBILL-000001 C 200 7", made.getString("billno") + " " + made.getString("billstatus") + " "
                + made.getLong("org_id") + " " + made.getLong("creator_id"));
        // Excluded plan 11 and plan 14, outside both filters, still get a bill, but with no month
        // rows.
        assertEquals(List.of(), List.copyOf(months(11).keySet()));
        assertEquals(List.of(), List.copyOf(months(14).keySet()));
        // Plan 15, with publish status 1, gets no bill at all.
        assertEquals(null, bill(15));
    }

    @Test
    void buttonOverridesTheMonthNotifiesAndRefreshes() {
        // No fixed or not-fixed filter is set here and plan 12 has an empty workscope, so its
        // recalculated rows come out as notfixed.
        loadPlans("\"iscurmonth\": true", PLAN.formatted(12, "0", "A", "", 100, 40, 60), ESTIMATE.formatted(12, 60));
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        plugin.setView(new FormView("p1", new FormShowParameter()));

        // Passing false overrides iscurmonth: the range starts at the later of today-40 and the
        // first day of last month.
        AutoCalMonthHourTaskHelper.calMonthHour(false, plugin);

        LocalDate today = LocalDate.now();
        // On the 5th the first of last month is the later date; on the 31st today-40 is.
        LocalDate from = today.minusDays(40).isAfter(today.minusMonths(1).withDayOfMonth(1))
                ? today.minusDays(40) : today.minusMonths(1).withDayOfMonth(1);
        Map<String, String> months = new TreeMap<>(Map.of("2020-01", "fixed=5"));
        assertEquals(expected(months, from, today.plusDays(19), 1, "notfixed"), months(12));
        // The button path shows a completion message and then refreshes the view, in that order.
        assertEquals("[计算完成。, refresh]", FormView.getShownLog().stream().map(e -> e.get("value")).toList().toString());
    }

    private static String quote(String json) {
        // Only double quotes are escaped, which covers the filter JSON built in this class.
        return "\"" + json.replace("\"", "\\\"") + "\"";
    }
}
