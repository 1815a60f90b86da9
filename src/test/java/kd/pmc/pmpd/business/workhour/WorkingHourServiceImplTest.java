/*
 * Calls the pmpd WorkingHourService reestimate operation through the dispatch service with all
 * three flags set, then reads back the hour-estimate bill and its resource plan. The first test
 * traces how hours spread over the plan's repair cycle and how daily totals are written back to
 * the plan. The second checks that a failing bill returns success false with the exception message
 * and leaves the plan's rows as they were. sum and round turn rows into date-ordered totals at two
 * decimals, so row sets with different layouts can be compared.
 */
package kd.pmc.pmpd.business.workhour;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.pmc.StandInTest;

class WorkingHourServiceImplTest extends StandInTest {

    /**
     * invokeBizService returns Object, so the answer is cast to the map carrying success and, on
     * failure, msg. The plan bill numbers and the flags map are the two arguments.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> reestimate(String... billnos) {
        Map<String, Object> flags = Map.of("calculateEstimateWorkHour", true, "calculateStandardWorkHour", true,
                "writebackToResourcePlan", true);
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("mmc", "pmpd", "WorkingHourService", "reestimate",
                new Object[]{List.of(billnos), flags});
    }

    /**
     * TreeMap orders dates ascending and merges rows of the same date by adding their hours. For
     * example, rows of 10 and 4 on one date give 14.
     */
    private static Map<Date, BigDecimal> sum(List<DynamicObject> rows, String date, String hours) {
        Map<Date, BigDecimal> sums = new TreeMap<>();
        rows.forEach(row -> sums.merge(row.getDate(date), row.getBigDecimal(hours), BigDecimal::add));
        return sums;
    }

    /**
     * Rounds each total HALF_UP to 2 places in place and returns the same map, so equal amounts
     * stored at different scales compare equal.
     */
    private static Map<Date, BigDecimal> round(Map<Date, BigDecimal> map) {
        map.replaceAll((k, v) -> v.setScale(2, RoundingMode.HALF_UP));
        return map;
    }

    // Industry 82 ends on day 3 of 6; its padding days must keep the hours industry 81 summed there.
    @Test
    void spreadsBothSidesOverTheRepairCycleAndWritesTheDailyTotalsBack() {
        load("""
            {"records": {
              "mpdm_professiona": [{"id": 81, "number": "A"}, {"id": 82, "number": "B"}],
              "pmpd_stage_workhour": [{"id": 61, "stage": 2, "shiftsystem": "3"}],
              "pmpd_resourceplan": [{"id": 11, "billno": "RP-1", "preapproachtime": "2024-03-01 08:30:00", "workrepaircycle": 6,
                "entry_workhour": [{"summary_date": "2024-01-01", "summary_workhour": 99}]}],
              "pmpd_hour_estimate": [
                {"id": 51, "resourceplan": "RP-1", "resourceplanid": 11, "effectivestatus": "1", "stage_workhour": 61,
                 "entryentity": [
                   {"industry": 81, "totalhours": 60, "subentryentity_stage": [{"stage_percentage": 0.5}, {"stage_percentage": 0.5}]},
                   {"industry": 82, "totalhours": 12, "subentryentity_stage": [{"stage_percentage": 1}, {"stage_percentage": 0}]}],
                 "s_entryentity": [{"s_industry": 81, "s_totalhours": 30,
                   "s_subentryentity_stage": [{"s_stage_percentage": 0.5}, {"s_stage_percentage": 0.5}]}]},
                {"id": 52, "resourceplan": "RP-1", "resourceplanid": 11, "effectivestatus": "0", "stage_workhour": 61,
                 "entryentity": [{"industry": 81, "totalhours": 60, "subentryentity_stage": [{"stage_percentage": 1}]}]}
              ]}}""");

        assertEquals(Boolean.TRUE, reestimate("RP-1").get("success"));

        DynamicObject bill = record("pmpd_hour_estimate", 51);
        List<DynamicObject> daily = new ArrayList<>();
        for (DynamicObject industry : bill.getDynamicObjectCollection("entryentity")) {
            List<DynamicObject> rows = industry.getDynamicObjectCollection("subentryentity_daily");
            // workrepaircycle 6 gives 6 daily rows per industry, and stage template 61's 2 stages
            // get 3 days each.
            assertEquals(6, rows.size());
            // Each industry's daily hours add back exactly to its total hours.
            assertEquals(0, industry.getBigDecimal("totalhours").compareTo(
                    rows.stream().map(r -> r.getBigDecimal("daily_workhour")).reduce(BigDecimal.ZERO, BigDecimal::add)));
            daily.addAll(rows);
        }
        List<DynamicObject> summary = bill.getDynamicObjectCollection("entryentity_summary");
        Map<Date, BigDecimal> perDate = round(sum(summary, "summary_date", "summary_workhour"));
        assertEquals(round(sum(daily, "daily_date", "daily_workhour")), perDate);
        // Industry 81: 60 × 0.5 = 30 per stage, so 10 a day. Industry 82: 12 hours in stage 1 over
        // 3 days, so 4 a day, then 0. The days therefore total 14, 14, 14, 10, 10, 10.
        assertEquals("[14.00, 14.00, 14.00, 10.00, 10.00, 10.00]", perDate.values().toString());
        DynamicObject first = summary.get(0);
        // With shiftsystem 3 the first day's 14 hours split into three shifts. 4.66 + 4.66 + 4.68
        // = 14, with the last shift carrying the remainder. setScale(2) without a rounding mode
        // throws if a stored value has more than two decimals.
        assertEquals("4.66 4.66 4.68", first.getBigDecimal("summary_earlyworkhour").setScale(2) + " "
                + first.getBigDecimal("summary_midworkhour").setScale(2) + " " + first.getBigDecimal("summary_lateworkhour").setScale(2));
        // Standard side: 30 × 0.5 = 15 per stage over 3 days, so 5 a day.
        assertEquals("[5.00, 5.00, 5.00, 5.00, 5.00, 5.00]",
                round(sum(bill.getDynamicObjectCollection("s_entryentity_summary"), "s_summary_date", "s_summary_workhour")).values().toString());

        List<DynamicObject> planRows = record("pmpd_resourceplan", 11).getDynamicObjectCollection("entry_workhour");
        // The plan's seeded row of 99 is gone; its rows now equal the bill's per-date totals, one
        // per day of the cycle.
        assertEquals(perDate, round(sum(planRows, "summary_date", "summary_workhour")));
        assertEquals(6, planRows.size());
        // Bill 52, with effectivestatus 0, gets no summary rows.
        assertEquals(0, record("pmpd_hour_estimate", 52).getDynamicObjectCollection("entryentity_summary").size());
    }

    @Test
    void answersAFailureWithItsMessageAndSavesNothing() {
        load("""
            {"records": {
              "pmpd_resourceplan": [{"id": 11, "billno": "RP-1", "preapproachtime": "2024-03-01", "workrepaircycle": 6,
                "entry_workhour": [{"summary_date": "2024-01-01", "summary_workhour": 99}]}],
              "pmpd_hour_estimate": [{"id": 51, "resourceplan": "RP-1", "resourceplanid": 11, "effectivestatus": "1", "stage": 0,
                 "entryentity": [{"industry": 81, "totalhours": 60, "subentryentity_stage": [{"stage_percentage": 1}]}]}]}}""");

        Map<String, Object> result = reestimate("RP-1");

        // The bill carries stage 0 and no stage template. The message returned is that of Java's
        // integer-division ArithmeticException.
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("/ by zero", result.get("msg"));
        // The plan still holds only its seeded row, so the failure wrote nothing back.
        assertEquals(1, record("pmpd_resourceplan", 11).getDynamicObjectCollection("entry_workhour").size());
    }
}
