/*
 * Checks the summary rows that the resource summary service builds under the resource plan gantt:
 * hours per time bucket, the productivity available, and what is left. page builds a gantt context
 * for a window given in days from the most recent Sunday and a cell unit, with the plan filter
 * cached on the page. body calls the service and returns its body map. In that map, rate gives how
 * many cells of the unit each bucket covers, and data holds three rows: hours, productivity, and
 * productivity less hours. A permission record for user 7 decides whether the summary is produced
 * at all.
 */
package kd.pmc.pmps.business.gantt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.pmc.StandInTest;

class ResourceSummaryDataServiceImplTest extends StandInTest {
    // Buckets start on Sundays whatever the locale's first day of the week, when the window starts on one.
    private final LocalDate sunday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));

    private GanttBuildContext page(String unit, int from, int to) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("pmpd_rsplanworkbench");
        ListView view = new ListView("summary", parameter);
        // Only plans A and B pass this cached filter, so plan C's 1000 hours never count.
        view.getPageCache().putBigObject("pmpd_resourceplan", new QFilter("billno", "in", List.of("A", "B")));
        GanttBuildContext context = new GanttBuildContext();
        context.setPageId("summary");
        context.setEntityId("pmpd_resourceplan");
        // The summary display starts switched on; the permission check can switch it off.
        context.getmGanttViewSchemModel().setSummaryShow(true);
        context.getmGanttViewSchemModel().setStart(ms(from));
        context.getmGanttViewSchemModel().setEnd(ms(to));
        context.getPreModel().setCellUnitType(unit);
        return context;
    }

    private long ms(int days) {
        return sunday.plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(GanttBuildContext context) {
        // Returns only the body part of the assembled map; this is an empty map when the summary
        // is refused.
        return (Map<String, Object>) new ResourceSummaryDataServiceImpl().assemSummaryData(context).get("body");
    }

    private static List<BigDecimal> row(int... values) {
        // Whole numbers as BigDecimal, so rows compare with equals against the service's values.
        return IntStream.of(values).mapToObj(BigDecimal::valueOf).toList();
    }

    private static Object lastSetVisible() {
        List<Map<String, Object>> log = FormView.getShownLog();
        // Takes the latest setVisible entry of the shown log; get fails if none was logged.
        return log.stream().filter(e -> "setVisible".equals(e.get("action"))).reduce((a, b) -> b).get().get("value");
    }

    @Test
    void withoutThePermissionItemTheSummaryIsHiddenAndEmpty() {
        // This record grants an item other than the one the next test grants, so the user lacks
        // the item the summary needs.
        load("""
            {"user": 7, "records": {"standin_permission": [
              {"user": 7, "appid": "pmpd", "entity": "pmpd_rsplanworkbench", "permitem": "2EQZJ9O3M=KC"}]}}""");
        GanttBuildContext context = page("day", -7, 6);

        // Without the item no data is built.
        assertEquals(Map.of(), body(context));
        assertFalse(context.getmGanttViewSchemModel().isSummaryShow());
        // The summaryshow control is hidden as well.
        assertEquals(Map.of("visible", false, "keys", List.of("summaryshow")), lastSetVisible());
    }

    @Test
    void sumsForecastFromTodayReportedBeforeTodayAndProductivityPerBucket() {
        // A has forecast 100 and report 2 at sunday-6, and forecast 3 and report 50 at sunday+6;
        // productivity is 10 at sunday-7, 12 and 8 at sunday+6, and 99 at sunday+7, past the
        // window.
        load("""
            {"user": 7, "records": {
              "standin_permission": [{"user": 7, "appid": "pmpd", "entity": "pmpd_rsplanworkbench", "permitem": "2XZ3ENAGHMK="}],
              "pmpd_resourceplan": [
                {"billno": "A", "entry_workhour": [{"summary_date": "%1$s", "summary_workhour": 100}, {"summary_date": "%2$s", "summary_workhour": 3}],
                 "entry_report_workhour": [{"report_date": "%1$s", "report_workhour": 2}, {"report_date": "%2$s", "report_workhour": 50}]},
                {"billno": "B", "entry_workhour": [{"summary_date": "%2$s", "summary_workhour": 4.5}, {"summary_date": "today", "summary_workhour": 1}],
                 "entry_report_workhour": [{"report_date": "today", "report_workhour": 30}]},
                {"billno": "C", "entry_workhour": [{"summary_date": "%2$s", "summary_workhour": 1000}]}],
              "pmtm_prodivity": [{"prodate": "%3$s", "hours": 10}, {"prodate": "%2$s", "hours": 12}, {"prodate": "%2$s", "hours": 8},
                {"prodate": "%4$s", "hours": 99}]}}""".formatted(sunday.minusDays(6), sunday.plusDays(6), sunday.minusDays(7),
                sunday.plusDays(7)));

        // Day cells: a bucket a week (rate 7); before today the reported hours, from today on the forecast, rounded per bucket.
        Map<String, Object> body = body(page("day", -7, 6));
        assertEquals(Map.of("visible", true, "keys", List.of("summaryshow")), lastSetVisible());
        assertEquals(List.of(7, 7), body.get("rate"));
        // First bucket: only A's 2 reported hours, since its 100 forecast falls before today.
        // Second bucket: the forecast 3 + 4.5 + 1 = 8.5 shows as 9, and the 50 and 30 reports are
        // not before today. Productivity is 10 and 20, so the third row is 10-2=8 and 20-9=11.
        assertEquals(List.of(row(2, 9), row(10, 20), row(8, 11)), body.get("data"));

        // A window from sunday-5, a Tuesday, to sunday touches two Sunday-started weeks, giving
        // two week cells of one each.
        assertEquals(List.of(1, 1), body(page("week", -5, 0)).get("rate"));

        body = body(page("month", -7, 6));
        // The window gives one month cell or two, depending on whether a month boundary falls
        // inside it.
        int months = YearMonth.from(sunday.plusDays(6)).equals(YearMonth.from(sunday.minusDays(7))) ? 1 : 2;
        assertEquals(Collections.nCopies(months, 1), body.get("rate"));
        @SuppressWarnings("unchecked")
        List<List<BigDecimal>> data = (List<List<BigDecimal>>) body.get("data");
        // Summing the first two rows across month cells gives 2+9=11 and 10+20=30 whichever case
        // applies.
        assertEquals(List.of(11, 30), data.subList(0, 2).stream().map(r -> r.stream().mapToInt(BigDecimal::intValue).sum()).toList());
    }

    @Test
    void theLastBucketCutAtTheWindowEndLeavesOutLaterHours() {
        // Forecasts of 3 on sunday+8 (a Monday), 4 on sunday+18 (a Thursday) and 5 on sunday+20 (a
        // Saturday).
        load("""
            {"user": 7, "records": {
              "standin_permission": [{"user": 7, "appid": "pmpd", "entity": "pmpd_rsplanworkbench", "permitem": "2XZ3ENAGHMK="}],
              "pmpd_resourceplan": [{"billno": "A", "entry_workhour": [{"summary_date": "%s", "summary_workhour": 3},
                {"summary_date": "%s", "summary_workhour": 4}, {"summary_date": "%s", "summary_workhour": 5}]}]}}"""
            .formatted(sunday.plusDays(8), sunday.plusDays(18), sunday.plusDays(20)));

        // The window ends on a Thursday: the last cell spans five days and leaves out the Saturday after it.
        Map<String, Object> body = body(page("day", 7, 18));
        // The window runs from sunday+7 to sunday+18: one full week and then five days.
        assertEquals(List.of(7, 5), body.get("rate"));
        // No productivity is loaded, so the second row is zero and the third row is the hours
        // negated.
        assertEquals(List.of(row(3, 4), row(0, 0), row(-3, -4)), body.get("data"));
    }
}
