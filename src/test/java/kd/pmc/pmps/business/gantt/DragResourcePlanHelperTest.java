/*
 * Drives a resource plan drag on the gantt page step by step, as the drag command does, and checks
 * the saved plans or the rejection message. Each test starts from a list view whose page cache
 * holds the build context, entry tag, request id and a filter window from today to today+60. drag
 * then builds a command context from a dragged item and a target row. Only the first two steps
 * receive the command context, and every step shares one DragResourcePlanModel, so the calls must
 * keep their order. Plans 1 to 3 form one nose-to-tail chain.
 */
package kd.pmc.pmps.business.gantt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.pmc.StandInTest;
import kd.pmc.pmpd.common.model.DragResourcePlanModel;

class DragResourcePlanHelperTest extends StandInTest {
    // Work centre 102 does not take model 22 (an L2) under op type 41; L3 model 31 belongs to 22, L3 model 32 to no L2.
    private static final String DATA = """
        {"records": {
          "mpdm_modelgroup": [{"id": 1539703538169428992}, {"id": 1539703862640785408}],
          "mpdm_model": [{"id": 21, "group": 1539703538169428992}, {"id": 22, "group": 1539703538169428992},
            {"id": 31, "group": 1539703862640785408}, {"id": 32, "group": 1539703862640785408}],
          "mpdm_mrtype": [{"modeltwof7": 22, "modeltrdf7": 31}],
          "mpdm_workcenter": [{"id": 101, "name": "WC-A"},
            {"id": 102, "name": "WC-B", "profitworkcenter": true, "modelentryentity": [{"optype": 41, "model": 22}]}],
          "mpdm_gantt_datasource": [{"id": 1, "entryentity": [
            {"datamodeltype": "dm", "taskentity": "pmpd_resourceplan", "groupentity": "mpdm_workcenter"}]}],
          "mpdm_professiona": [{"id": 81}],
          "pmpd_stage_workhour": [{"id": 61, "stage": 1, "shiftsystem": "1"}],
          "pmpd_hour_estimate": [{"resourceplan": "RP-1", "resourceplanid": 1, "effectivestatus": "1", "stage_workhour": 61,
            "entryentity": [{"industry": 81, "totalhours": 10, "subentryentity_stage": [{"stage_percentage": 1}]}]}],
          "pmpd_resourceplan": [
            {"id": 1, "billno": "RP-1", "executestatus": "1", "fixmodel": 21, "optype": 41, "workcenter": 101,
             "estiapproachtime": "today+10", "estideparttime": "today+20", "preapproachtime": "today+10", "workrepaircycle": 2,
             "isnosetotail": true, "nosetotail": 1, "entry_workhour": [{"summary_date": "today+10", "summary_workhour": 99}],
             "entry_repair": [
               {"id": 1001, "sectionresource": 101, "mianworkcenter": true, "sectionstarttime": "today+10", "sectionendtime": "today+12"},
               {"id": 1002, "sectionresource": 101, "sectionstarttime": "today+12", "sectionendtime": "today+20"}]},
            {"id": 2, "billno": "RP-2", "executestatus": "1", "estiapproachtime": "today+5", "estideparttime": "today+8",
             "entry_repair": [{"sectionstarttime": "today+5", "sectionendtime": "today+8"}],
             "entry_workhour": [{"summary_date": "today+5", "summary_workhour": 4}, {"summary_date": "today+6", "summary_workhour": 6}]},
            {"id": 3, "billno": "RP-3", "executestatus": "2", "estiapproachtime": "today+6", "estideparttime": "today+9"},
            {"id": 4, "billno": "RP-4", "fixmodel": 22, "optype": 41, "estiapproachtime": "today+10", "estideparttime": "today+12",
             "entry_repair": [{"id": 4001, "sectionstarttime": "today+10", "sectionendtime": "today+12"}]},
            {"id": 5, "billno": "RP-5", "fixmodel": 31, "optype": 41, "estiapproachtime": "today+10", "estideparttime": "today+12",
             "entry_repair": [{"id": 5001, "sectionstarttime": "today+10", "sectionendtime": "today+12"}]},
            {"id": 6, "billno": "RP-6", "fixmodel": 32, "optype": 41, "estiapproachtime": "today+10", "estideparttime": "today+12",
             "entry_repair": [{"id": 6001, "sectionstarttime": "today+10", "sectionendtime": "today+12"}]}],
          "pmpd_nosetotail": [{"id": 1, "entryentity": [{"resourceplan": 1}, {"resourceplan": 2}, {"resourceplan": 3}]}]}}""";

    /**
     * Rebuilt before each test, so cache changes made in one test do not carry over.
     */
    private ListView view;

    // The gantt page as the gantt module leaves it: build context, entry tag, request id, filter range and data source.
    @BeforeEach
    void page() {
        load(DATA);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pmpd_resourceplan");
        view = new ListView("drag", parameter);
        GanttBuildContext context = new GanttBuildContext();
        // Names the repair entry's sectionresource field, which the first test sees change to the
        // target work centre.
        context.setTaskUpFlag("entry_repair.sectionresource");
        IPageCache cache = view.getPageCache();
        // Cache keys begin with "dm", the dataModelType carried by the dragged item and the target
        // row.
        cache.putBigObject("dmganttBuildContext", context);
        cache.put("dmentryTag", "entry_repair");
        cache.put("dmrequestId", "req");
        cache.put("taskEntityIds", "pmpd_resourceplan");
        // Window in epoch milliseconds, from the start of today to today+60; a drop that ends past
        // it is rejected.
        cache.put("filterStartTime", String.valueOf(ms(0)));
        cache.put("filterEndTime", String.valueOf(ms(60)));
        // The data source entry maps data model type dm to pmpd_resourceplan tasks grouped by
        // mpdm_workcenter.
        cache.putBigObject("datasource", record("mpdm_gantt_datasource", 1));
    }

    private static long ms(int days) {
        // Midnight of today plus the given days in the system zone, in milliseconds, so day(6)
        // equals a loaded "today+6" date.
        return LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static Date day(int days) {
        return new Date(ms(days));
    }

    private static Date at3(int days) {
        // Three hours past that midnight, giving a drop that is off a day boundary.
        return new Date(ms(days) + 3 * 3600_000L);
    }

    // The steps in the order the gantt module's drag command runs them.
    private void drag(String ganttType, long taskId, Date start, int endDay, long workCentre) {
        // The task entry id is the repair entry id (1001 for plan 1); start and end become the new
        // section times, and the ToField keys name the fields they are written to.
        Map<String, Object> item = Map.of("dataModelType", "dm", "ganttType", ganttType, "startDate", start.getTime(),
                "endDate", ms(endDay), "taskEntryId", String.valueOf(taskId), "metaKey", "pmpd_resourceplan",
                "starttimeToField", "entry_repair.sectionstarttime", "endtimeToField", "entry_repair.sectionendtime");
        // The target group id joins the cached request id "req" with the target work centre id.
        GanttCommandContext ctx = new GanttCommandContext(view, JSON.toJSONString(Map.of("item", item,
                "targetRow", Map.of("dataModelType", "dm"), "targetGanttType", "resourceData", "targetGroupId", "req" + workCentre)));
        DragResourcePlanModel model = new DragResourcePlanModel();
        DragResourcePlanHelper.getDragModel(ctx, model);
        DragResourcePlanHelper.judgeCanDrag(ctx, model);
        DragResourcePlanHelper.verifyFixModel(model);
        // The before-today check has to come before saveDate: rejected drags leave plan 1's
        // approach time unchanged.
        DragResourcePlanHelper.verifyBeforeToday(model);
        DragResourcePlanHelper.updateTime(model);
        DragResourcePlanHelper.updateMileStone(model);
        DragResourcePlanHelper.saveDate(model);
        DragResourcePlanHelper.updateWorkHour(model);
        DragResourcePlanHelper.saveNoseToTail(model);
    }

    private static List<Object> column(DynamicObject record, String entry, String field) {
        // Values of one field across all rows of an entry, in row order.
        return record.getDynamicObjectCollection(entry).stream().map(r -> r.get(field)).toList();
    }

    @Test
    void movesTheBarToAnotherWorkCentreAndTimeWithItsChain() {
        // Dropped 2 days and 3 hours later: the plan moves by that much, its chain by the 2 calendar days.
        drag("resourceData", 1001, at3(12), 14, 102);

        DynamicObject plan = record("pmpd_resourceplan", 1);
        DynamicObject moved = plan.getDynamicObjectCollection("entry_repair").get(0);
        // Entry 1001 is the mianworkcenter entry, so the plan's workcenter follows the entry to
        // 102, and the entry takes that work centre's profitworkcenter flag.
        assertEquals(102L, moved.getLong("sectionresource.id"));
        assertEquals(List.of(at3(12), day(14), true), List.of(moved.getDate("sectionstarttime"), moved.getDate("sectionendtime"),
                moved.getBoolean("profitworkcenter")));
        assertEquals(102L, plan.getLong("workcenter.id"));
        // The second entry shifts by the same 2 days and 3 hours: today+12 becomes today+14 03:00.
        assertEquals(List.of(at3(12), at3(14)), column(plan, "entry_repair", "sectionstarttime"));
        // today+10 to today+20 becomes today+12 03:00 to today+22 03:00.
        assertEquals(List.of(at3(12), at3(22)), List.of(plan.getDate("estiapproachtime"), plan.getDate("estideparttime")));
        // Re-estimated: the estimate's 10 hours over the repair cycle of 2 days replace the forecast.
        List<Object> hours = column(plan, "entry_workhour", "summary_workhour");
        // Two rows, matching the cycle of 2; the old 99-hour row is gone.
        assertEquals(2, hours.size());
        // Compared with compareTo, so a different scale such as 10.00 still matches.
        assertEquals(0, BigDecimal.TEN.compareTo(hours.stream().map(BigDecimal.class::cast).reduce(BigDecimal.ZERO, BigDecimal::add)));

        // The not-entered plan of the chain moves by the same whole days; the entered one stays.
        DynamicObject chained = record("pmpd_resourceplan", 2);
        // Plan 2 has executestatus 1 and moves from today+5 to today+8 over to today+7 to
        // today+10, keeping its midnight times.
        assertEquals(List.of(day(7), day(10)), List.of(chained.getDate("estiapproachtime"), chained.getDate("estideparttime")));
        assertEquals(List.of(day(7)), column(chained, "entry_repair", "sectionstarttime"));
        // Its forecast rows move too: today+5 and today+6 become today+7 and today+8.
        assertEquals(List.of(day(7), day(8)), column(chained, "entry_workhour", "summary_date"));
        // Plan 3, with executestatus 2, keeps today+6.
        assertEquals(day(6), record("pmpd_resourceplan", 3).getDate("estiapproachtime"));

        List<DynamicObject> chain = record("pmpd_nosetotail", 1).getDynamicObjectCollection("entryentity");
        // The chain is reordered to match the new approach times (plan 3 at today+6, 2 at today+7,
        // 1 at today+12 03:00) and renumbered from 1.
        assertEquals(List.of(3L, 2L, 1L), chain.stream().map(r -> r.getLong("resourceplan.id")).toList());
        assertEquals(List.of(1, 2, 3), chain.stream().map(r -> r.getInt("seq")).toList());
    }

    @Test
    void rejectsMovesTheRulesForbid() {
        // A bar dragged from the pageData area onto the resource area is refused.
        assertRejected("计划区横道不可拖拽至其他区。", () -> drag("pageData", 1001, day(12), 14, 102));
        view.getPageCache().put("filterEndTime", String.valueOf(ms(12)));
        // The window now ends at today+12, so a drop ending today+14 is outside it; the next line
        // restores the window so later cases fail only on their own rule.
        assertRejected("横道不可拖拽至时间范围外。", () -> drag("resourceData", 1001, day(12), 14, 102));
        view.getPageCache().put("filterEndTime", String.valueOf(ms(60)));
        // Plan 4's L2 model 22 is refused by work centre 102 under op type 41.
        assertRejected("检修工作中心（WC-B）不支持当前检修型号，请重新分配。", () -> drag("resourceData", 4001, day(11), 13, 102));
        // Plan 5's L3 model 31 maps through mpdm_mrtype to L2 model 22 and is refused the same
        // way.
        assertRejected("检修工作中心（WC-B）不支持当前检修型号，请重新分配。", () -> drag("resourceData", 5001, day(11), 13, 102));
        // Plan 6's L3 model 32 has no mrtype row, so no L2 is found.
        assertRejected("通过L3（32) 未找到L2。", () -> drag("resourceData", 6001, day(11), 13, 102));
        // Moving plan 1 from today+10 to today is a 10-day shift back; chained plan 2 would land
        // at today-5, so both plans are named, while plan 3 does not move and is not named.
        assertRejected("RP-1,RP-2移动的时间已至今天之前，不符合移动规则，移动操作中止。", () -> drag("resourceData", 1001, day(0), 2, 101));
        // The plan itself stays after today, but its chained plan would move before the end of today.
        assertRejected("RP-2移动的时间已至今天之前，不符合移动规则，移动操作中止。", () -> drag("resourceData", 1001, day(5), 7, 101));

        // None of the refused drags saved anything: plan 1 still starts at today+10.
        assertEquals(day(10), record("pmpd_resourceplan", 1).getDate("estiapproachtime"));
    }

    private static void assertRejected(String message, Runnable drag) {
        // Checks both the exception type and its exact message.
        assertEquals(message, assertThrows(KDBizException.class, drag::run).getMessage());
    }
}
