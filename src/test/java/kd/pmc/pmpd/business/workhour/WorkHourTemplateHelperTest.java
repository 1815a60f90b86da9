/*
 * Checks WorkHourTemplateHelper.afterAudit. When an audited estimate or stage work-hour template
 * differs from its highest stored version, the helper clones each affected hour-estimate bill as a
 * new unaudited bill rebuilt from the current templates. It also files one template report
 * comparing previous and current values, and sends one message linking the template and the
 * report. Each test loads JSON records, runs audit() through a Plugin that collects close
 * callbacks, and then reads back clones, reports and messages with all(). In DATA only bill 400 is
 * cloned. The other bills differ from it: 401 has effectivestatus 2, 402 belongs to plan 301 with
 * executestatus 4, and 403 has billstatus B.
 */
package kd.pmc.pmpd.business.workhour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.StandInTest;

class WorkHourTemplateHelperTest extends StandInTest {

    // Estimate template 100 (routine hours of industry 21 raised from 20 to 30 since version 2), stage template 200
    // (2 stages, trt 4 → 2 days a stage), plan 300 (status 1) and bill 400; batch size 1.
    private static final String DATA = """
        {"user": 7, "org": 5, "records": {
          "bos_org": [{"id": 5}],
          "standin_appparam": [{"appid": "25UOO50T1AI2", "org": 5, "paramkey": "workhour_batchsize", "paramvalue": "1"}],
          "mpdm_professiona": [{"id": 1}, {"id": 21, "number": "A1", "seqnumtwo": 2}, {"id": 22, "number": "A2", "seqnumtwo": 1}],
          "pmpd_estimate_workhour": [
            {"id": 100, "number": "EW1", "entryentity": [
              {"industryone": 1, "industry": 21, "routineworkhour": 30, "nonroutineworkhour": 10, "totalhours": 40},
              {"industryone": 1, "industry": 22, "routineworkhour": 20, "totalhours": 20}]},
            {"id": 101, "sourcebillid": 100, "version": 2, "entryentity": [
              {"industryone": 1, "industry": 21, "routineworkhour": 20, "nonroutineworkhour": 10, "totalhours": 30},
              {"industryone": 1, "industry": 22, "routineworkhour": 20, "totalhours": 20}]}],
          "pmpd_stage_workhour": [
            {"id": 200, "number": "SW1", "stage": 2, "shiftsystem": "1", "entryentity": [
              {"industryone": 1, "industry": 21, "totalhours": 40, "subentryentity": [
                {"stage_industry": 21, "stage_stage": 1, "stage_percentage": 0.5}, {"stage_industry": 21, "stage_stage": 2, "stage_percentage": 0.5}]},
              {"industryone": 1, "industry": 22, "totalhours": 20, "subentryentity": [
                {"stage_industry": 22, "stage_stage": 1, "stage_percentage": 0.25}, {"stage_industry": 22, "stage_stage": 2, "stage_percentage": 0.75}]}]}],
          "pmpd_resourceplan": [{"id": 300, "executestatus": "1", "preapproachtime": "2024-03-01 08:00:00", "workrepaircycle": 4},
                                {"id": 301, "executestatus": "4", "preapproachtime": "2024-03-01", "workrepaircycle": 4}],
          "pmpd_hour_estimate": [
            {"id": 400, "billno": "E1", "billstatus": "C", "resourceplan": "RP1", "resourceplanid": 300, "effectivestatus": "1",
             "estimate_workhour": 100, "stage_workhour": 200, "workhourtype": "estimate", "auditor": 7,
             "entryentity": [{"industry": 21, "totalhours": 1}], "s_entryentity": [{"s_industryone": 1, "s_industry": 21, "s_totalhours": 40}]},
            {"id": 401, "billstatus": "C", "resourceplanid": 300, "effectivestatus": "2", "estimate_workhour": 100, "stage_workhour": 200},
            {"id": 402, "billstatus": "C", "resourceplanid": 301, "estimate_workhour": 100, "stage_workhour": 200},
            {"id": 403, "billstatus": "B", "resourceplanid": 300, "estimate_workhour": 100, "stage_workhour": 200}]
        }}""";

    // The stored version 1 of stage template 200: industry 21 with percentages %2$s/%3$s, industry 22 with stages %1$s.
    private static final String STAGE_VERSION = """
        {"user": 7, "records": {"pmpd_stage_workhour": [{"id": 201, "sourcebillid": 200, "version": 1, "entryentity": [
          {"industryone": 1, "industry": 21, "totalhours": 40, "subentryentity": [
            {"stage_industry": 21, "stage_stage": 1, "stage_percentage": %2$s}, {"stage_industry": 21, "stage_stage": 2, "stage_percentage": %3$s}]},
          {"industryone": 1, "industry": 22, "totalhours": 20, "subentryentity": [%1$s]}]}]}}""";

    /** The form plug-in that audits the template, on its form view; records the close callbacks it gets. */
    static class Plugin extends AbstractFormPlugin {
        /**
         * Action ids of the close callbacks in arrival order. The batch test expects exactly
         * change; the single-bill test expects an empty list.
         */
        final List<String> closed = new ArrayList<>();

        /**
         * Gives the plug-in a form view before afterAudit receives it.
         */
        Plugin() {
            setView(new FormView("template", new FormShowParameter()));
        }

        /**
         * Called for each close callback that reaches this plug-in; only the action id is kept for
         * the assertions.
         */
        @Override
        public void closedCallBack(ClosedCallBackEvent event) {
            closed.add(event.getActionId());
        }
    }

    /**
     * Audits templates of one entity type with org 5, which the report's org_id check later
     * expects. It returns the plug-in so a test can read the callbacks it got.
     */
    static Plugin audit(String entity, Long... templateIds) {
        Plugin plugin = new Plugin();
        WorkHourTemplateHelper.afterAudit(plugin, entity, List.of(templateIds), 5L);
        return plugin;
    }

    /**
     * Loads every record of an entity ordered by id, or only the records matching the filter when
     * one is given. A null filter is passed on as null rather than as an empty array.
     */
    static DynamicObject[] all(String entity, QFilter filter) {
        return BusinessDataServiceHelper.load(entity, "id", filter == null ? null : filter.toArray(), "id");
    }

    /**
     * Bills made by the audit carry isfromtemplate 1. The seeded bills 400 to 403 have no such
     * value, so this counts only regenerated bills.
     */
    static DynamicObject[] clones() {
        return all("pmpd_hour_estimate", new QFilter("isfromtemplate", "=", "1"));
    }

    /**
     * Renders one decimal field of each row as plain text without trailing zeros, comma-joined.
     * For example, 2.50 becomes 2.5 and 10.00 becomes 10, so expectations can be written as short
     * strings.
     */
    static String values(List<DynamicObject> rows, String field) {
        return rows.stream().map(r -> r.getBigDecimal(field).stripTrailingZeros().toPlainString()).collect(Collectors.joining(","));
    }

    /**
     * Applies the same rendering to several fields of one row, joined in the order the fields are
     * given.
     */
    static String values(DynamicObject row, String... fields) {
        return Stream.of(fields).map(f -> values(List.of(row), f)).collect(Collectors.joining(","));
    }

    /**
     * Finds the report's comparison row for one industry id. orElseThrow fails the test if the
     * report lacks that industry.
     */
    static DynamicObject industry(DynamicObject report, long industryId) {
        return report.getDynamicObjectCollection("estimate_entryentity").stream().filter(e -> e.getLong("industry_id") == industryId)
                .findFirst().orElseThrow();
    }

    @Test
    void estimateTemplateChangeClonesTheAffectedBillReportsAndMessages() {
        load(DATA);

        Plugin plugin = audit("pmpd_estimate_workhour", 100L);

        // One affected bill does not exceed the batch size of 1, so no close callback arrives,
        // unlike the two-bill test at the end.
        assertEquals(List.of(), plugin.closed);
        DynamicObject[] clones = clones();
        assertEquals(1, clones.length);
        DynamicObject bill = clones[0];
        // The clone is a new record; bill 400 itself is checked further down and stays audited.
        assertNotEquals(400L, bill.getLong("id"));
        assertEquals("PMPD_HOUR_ESTIMATE-000001", bill.getString("billno"));
        // The clone starts unaudited: effectivestatus 0, billstatus A and no auditor, while
        // keeping the source bill's plan 300.
        assertEquals("0", bill.getString("effectivestatus"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(0L, bill.getLong("auditor_id"));
        assertEquals(300L, bill.getLong("resourceplanid"));
        // Totals come from current template 100: routine 30 + 20 = 50, nonroutine 10, and total 40
        // + 20 = 60.
        assertEquals("50,10,60", values(bill, "totalroutworkhour", "totalnoroutworkhour", "totalestimateworkhour"));
        // entries from the current template, ordered by industry, each spread over 2 stages of 2 days
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // In DATA industry 22 has seqnumtwo 1 and industry 21 has seqnumtwo 2, which matches this
        // order.
        assertEquals("22,21", entries.stream().map(e -> e.getString("industry_id")).collect(Collectors.joining(",")));
        assertEquals("20,30", values(entries, "routineworkhour"));
        // Industry 22 keeps the stage template's split of 0.25 and 0.75 over its 2 stages.
        assertEquals("0.25,0.75", values(entries.get(0).getDynamicObjectCollection("subentryentity_stage"), "stage_percentage"));
        // Industry 22's 20 hours with trt 4 and 2 stages: stage 1 is 5 hours over 2 days, so 2.5 a
        // day; stage 2 is 15 hours, so 7.5 a day.
        assertEquals("2.5,2.5,7.5,7.5", values(entries.get(0).getDynamicObjectCollection("subentryentity_daily"), "daily_workhour"));
        // Industry 21: 40 hours × 0.5 = 20 per stage, so 10 a day for all 4 days.
        assertEquals("10,10,10,10", values(entries.get(1).getDynamicObjectCollection("subentryentity_daily"), "daily_workhour"));
        // The first daily row falls on the plan's preapproachtime with the time of day dropped.
        assertEquals(Date.valueOf("2024-03-01").getTime(),
                entries.get(1).getDynamicObjectCollection("subentryentity_daily").get(0).getDate("daily_date").getTime());
        // The daily summary adds both industries per day: 2.5 + 10 = 12.5 and 7.5 + 10 = 17.5.
        assertEquals("12.5,12.5,17.5,17.5", values(bill.getDynamicObjectCollection("entryentity_summary"), "summary_workhour"));
        DynamicObject standard = bill.getDynamicObjectCollection("s_entryentity").get(0);
        // The standard side's industry 21, with 40 hours and the same two stages, also spreads to
        // 10 a day.
        assertEquals("10,10,10,10", values(standard.getDynamicObjectCollection("s_subentryentity_daily"), "s_daily_workhour"));
        assertEquals("10,10,10,10", values(bill.getDynamicObjectCollection("s_entryentity_summary"), "s_summary_workhour"));
        // The source bill keeps its audited status; the audit adds a bill instead of changing this
        // one.
        assertEquals("C", record("pmpd_hour_estimate", 400).getString("billstatus"));

        DynamicObject[] reports = all("pmpd_template_report", null);
        assertEquals(1, reports.length);
        DynamicObject report = reports[0];
        assertEquals(100L, report.getLong("estimate_workhour_id"));
        // The reason names the template field whose audit caused the report.
        assertEquals("estimate_workhour", report.getString("reason"));
        assertEquals(7L, report.getLong("operator_id"));
        assertEquals(5L, report.getLong("org_id"));
        DynamicObject row = report.getDynamicObjectCollection("resourceplan_entryentity").get(0);
        assertEquals(1, report.getDynamicObjectCollection("resourceplan_entryentity").size());
        // The single plan row links plan RP1 and source bill E1 (id 400) to the clone by number
        // and id.
        assertEquals("RP1 300 E1 400 " + bill.getString("billno") + " " + bill.getLong("id"), row.getString("resourceplan") + " "
                + row.getLong("resourceplanid") + " " + row.getString("pre_estimatedbill") + " " + row.getLong("pre_estimatedbillid") + " "
                + row.getString("cur_estimatedbill") + " " + row.getLong("cur_estimatedbillid"));
        DynamicObjectCollection industries = report.getDynamicObjectCollection("estimate_entryentity");
        DynamicObject changed = industry(report, 21);
        // Both industries of the template are listed, even though only industry 21 changed.
        assertEquals(2, industries.size());
        // Previous values come from record 101 (version 2) and current values from template 100:
        // routine 20 to 30, nonroutine 10 to 10, total 30 to 40.
        assertEquals("20,30,10,10,30,40", values(changed, "pre_routineworkhour", "cur_routineworkhour", "pre_nonroutineworkhour",
                "cur_nonroutineworkhour", "pre_totalhours", "cur_totalhours"));

        DynamicObject[] messages = all("standin_message", null);
        assertEquals(1, messages.length);
        // In DATA user 7 is both the logged-in user and the auditor of bill 400.
        assertEquals("7", messages[0].getString("userids"));
        String content = messages[0].getString("content");
        // The content links the template by its form id and pk with its number EW1 as the link
        // text; the next check does the same for the report.
        assertTrue(content.contains("formId=pmpd_estimate_workhour&pkId=100 target='_blank'>EW1</a>"), content);
        assertTrue(content.contains("formId=pmpd_template_report&pkId=" + report.getLong("id") + " target='_blank'>"
                + report.getString("billno") + "</a>"), content);
        assertNotEquals("", report.getString("billno"));
    }

    @Test
    void templateEqualToItsHighestVersionChangesNothing() {
        load(DATA);
        // Version 3 repeats template 100's entries exactly and is the highest version, so the
        // audit finds no difference.
        load("""
            {"user": 7, "records": {"pmpd_estimate_workhour": [{"id": 102, "sourcebillid": 100, "version": 3, "entryentity": [
              {"industryone": 1, "industry": 21, "routineworkhour": 30, "nonroutineworkhour": 10, "totalhours": 40},
              {"industryone": 1, "industry": 22, "routineworkhour": 20, "totalhours": 20}]}]}}""");

        audit("pmpd_estimate_workhour", 100L);

        assertEquals(0, clones().length);
        assertEquals(0, all("pmpd_template_report", null).length);
        assertEquals(0, all("standin_message", null).length);
    }

    @Test
    void stageTemplateWithChangedPercentagesRegeneratesItsBills() {
        load(DATA);
        // Version 1 keeps industry 22 as in the template but gives industry 21 the split 0.4/0.6,
        // against the current 0.5/0.5.
        load(STAGE_VERSION.formatted("{\"stage_industry\": 22, \"stage_stage\": 1, \"stage_percentage\": 0.25}, "
                + "{\"stage_industry\": 22, \"stage_stage\": 2, \"stage_percentage\": 0.75}", 0.4, 0.6));

        audit("pmpd_stage_workhour", 200L);

        DynamicObject[] clones = clones();
        assertEquals(1, clones.length);
        // Index 1 is industry 21, given the 22-then-21 entry order seen in the first test.
        DynamicObject entry = clones[0].getDynamicObjectCollection("entryentity").get(1);
        assertEquals("0.5,0.5", values(entry.getDynamicObjectCollection("subentryentity_stage"), "stage_percentage"));
        DynamicObject report = all("pmpd_template_report", null)[0];
        assertEquals(200L, report.getLong("stage_workhour_id"));
        assertEquals("stage_workhour", report.getString("reason"));
        DynamicObjectCollection stages = industry(report, 21).getDynamicObjectCollection("subentryentity");
        // Previous percentages come from version 1 and current ones from template 200, stage by
        // stage.
        assertEquals("0.4,0.6", values(stages, "pre_percentage"));
        assertEquals("0.5,0.5", values(stages, "cur_percentage"));
        // The report's plan row points at the regenerated bill.
        assertEquals(clones[0].getLong("id"), report.getDynamicObjectCollection("resourceplan_entryentity").get(0).getLong("cur_estimatedbillid"));
        assertTrue(all("standin_message", null)[0].getString("content").contains("formId=pmpd_stage_workhour&pkId=200 target='_blank'>SW1</a>"));
    }

    @Test
    void stageTemplateWhoseIndustryChangedItsStageCountRegeneratesItsBills() {
        load(DATA);
        // industry 22 had one stage and has two now; nothing else changed
        load(STAGE_VERSION.formatted("{\"stage_industry\": 22, \"stage_stage\": 1, \"stage_percentage\": 1}", 0.5, 0.5));

        audit("pmpd_stage_workhour", 200L);

        assertEquals(1, clones().length);
        DynamicObject[] reports = all("pmpd_template_report", null);
        assertEquals(1, reports.length);
        // An industry whose stage count changed gets no per-stage comparison rows. Industry 21,
        // whose stages are unchanged, still lists both.
        assertEquals(0, industry(reports[0], 22).getDynamicObjectCollection("subentryentity").size());
        assertEquals(2, industry(reports[0], 21).getDynamicObjectCollection("subentryentity").size());
        assertEquals(1, all("standin_message", null).length);
    }

    @Test
    void pastTheBatchSizeTheBackgroundTaskRegeneratesAndReports() {
        load(DATA);
        // Bill 410 of plan 300 also qualifies, making two affected bills against the batch size of
        // 1.
        load("""
            {"user": 7, "records": {"pmpd_hour_estimate": [{"id": 410, "billno": "E2", "billstatus": "C", "resourceplan": "RP1",
              "resourceplanid": 300, "effectivestatus": "1", "estimate_workhour": 100, "stage_workhour": 200, "workhourtype": "estimate"}]}}""");

        Plugin plugin = audit("pmpd_estimate_workhour", 100L);

        // Past the batch size the plug-in gets a close callback with action id change. The
        // regeneration still completes, as the checks below show.
        assertEquals(List.of("change"), plugin.closed);
        DynamicObject[] clones = clones();
        assertEquals(2, clones.length);
        // The index-1 entry of the second clone is industry 21, again 10 hours a day.
        assertEquals("10,10,10,10", values(clones[1].getDynamicObjectCollection("entryentity").get(1)
                .getDynamicObjectCollection("subentryentity_daily"), "daily_workhour"));
        DynamicObject[] reports = all("pmpd_template_report", null);
        assertEquals(1, reports.length);
        assertEquals(100L, reports[0].getLong("estimate_workhour_id"));
        assertEquals(5L, reports[0].getLong("org_id"));
        assertEquals(7L, reports[0].getLong("operator_id"));
        // Both clones land in the one report, one plan row each.
        assertEquals(Set.of(clones[0].getLong("id"), clones[1].getLong("id")), reports[0].getDynamicObjectCollection("resourceplan_entryentity")
                .stream().map(r -> r.getLong("cur_estimatedbillid")).collect(Collectors.toSet()));
        assertEquals("20,30", values(industry(reports[0], 21), "pre_routineworkhour", "cur_routineworkhour"));
        assertEquals("7", all("standin_message", null)[0].getString("userids"));
    }
}
