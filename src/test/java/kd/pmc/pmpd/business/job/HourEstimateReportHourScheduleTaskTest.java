/*
 * Runs the hour estimate report schedule task and checks what it writes. Estimate 51 belongs to
 * plan 11 of RP-1, and the published plan 12 of RP-1 lists projects 71 and 72. Audited report
 * bills on those projects are expected to replace the estimate's per-industry daily rows, its
 * daily summary and the plan's reported hours, while estimate 52 of RP-2 stays as loaded.
 */
package kd.pmc.pmpd.business.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.StandInTest;
import standin.TaskRunner;

class HourEstimateReportHourScheduleTaskTest extends StandInTest {

    /** Rows as "MM-dd=hours". */
    private static String rows(List<DynamicObject> rows, String date, String hours) {
        // stripTrailingZeros followed by toPlainString prints whole numbers without decimals, so
        // 11.00 shows as 11.
        return rows.stream().map(r -> new SimpleDateFormat("MM-dd").format(r.getDate(date)) + "="
                + r.getBigDecimal(hours).stripTrailingZeros().toPlainString()).collect(Collectors.joining(",", "[", "]"));
    }

    @Test
    void rebuildsReportRowsPerIndustryFromAuditedLinesOfThePlansProjects() {
        load("""
            {"records": {
              "mpdm_professiona": [{"id": 81, "number": "B02", "seqnumtwo": 1}, {"id": 82, "number": "A01", "seqnumtwo": 2},
                {"id": 83, "number": "A00", "seqnumtwo": 1}],
              "pmpd_project": [{"id": 71}, {"id": 72}],
              "pmpd_hour_estimate": [
                {"id": 51, "resourceplan": "RP-1", "resourceplanid": 11, "effectivestatus": "1",
                 "r_entryentity": [{"r_industry": 81, "r_subentryentity_daily": [{"r_daily_date": "2024-01-01", "r_daily_workhour": 99}]}],
                 "r_entryentity_summary": [{"r_summary_date": "2024-01-01", "r_summary_workhour": 99}]},
                {"id": 52, "resourceplan": "RP-2", "resourceplanid": 13, "effectivestatus": "0",
                 "r_entryentity_summary": [{"r_summary_date": "2024-01-01", "r_summary_workhour": 77}]}],
              "pmpd_resourceplan": [
                {"id": 11, "billno": "RP-1", "pulishstatus": "0", "executestatus": "1", "estimatebill": 51,
                 "entry_report_workhour": [{"report_date": "2024-01-01", "report_workhour": 99}]},
                {"id": 12, "billno": "RP-1", "pulishstatus": "1", "entry_project": [{"projcet": 71}, {"projcet": 72}]},
                {"id": 13, "billno": "RP-2", "pulishstatus": "0", "executestatus": "2", "estimatebill": 52}],
              "sfc_processreportbill": [
                {"billstatus": "C", "reportdate": "2024-03-02", "sumentry": [
                  {"project": 71, "childreportentity": [{"personnelindustry": 82, "activehours": 5}, {"personnelindustry": 81, "activehours": 3}]},
                  {"project": 72, "childreportentity": [{"personnelindustry": 81, "activehours": 2}, {"personnelindustry": 83, "activehours": 1}]}]},
                {"billstatus": "C", "reportdate": "2024-03-01", "sumentry": [
                  {"project": 71, "childreportentity": [{"personnelindustry": 81, "activehours": 4}, {"activehours": 6}]}]},
                {"billstatus": "A", "reportdate": "2024-03-01", "sumentry": [
                  {"project": 71, "childreportentity": [{"personnelindustry": 81, "activehours": 100}]}]}]}}""");

        // Runs the task by class name with empty parameters.
        TaskRunner.run(HourEstimateReportHourScheduleTask.class.getName(), new HashMap<>());

        DynamicObject estimate = record("pmpd_hour_estimate", 51);
        StringBuilder industries = new StringBuilder();
        for (DynamicObject entry : estimate.getDynamicObjectCollection("r_entryentity")) {
            industries.append(entry.getLong("r_industry_id"))
                    .append(rows(entry.getDynamicObjectCollection("r_subentryentity_daily"), "r_daily_date", "r_daily_workhour"));
        }
        // Industries come out as 83, 81, 82, ordered by seqnumtwo first and then by number, so A00
        // and B02 at 1 precede A01 at 2. Industry 81 sums 3 from project 71 and 2 from project 72
        // on 03-02, and its old 01-01 row of 99 is gone.
        assertEquals("83[03-02=1]81[03-01=4,03-02=5]82[03-02=5]", industries.toString());
        // Totals per day across industries: 03-01 is 4, because the 6 with no industry and the 100
        // on the status A bill are left out; 03-02 is 5+3+2+1=11.
        String daily = "[03-01=4,03-02=11]";
        assertEquals(daily, rows(estimate.getDynamicObjectCollection("r_entryentity_summary"), "r_summary_date", "r_summary_workhour"));
        assertEquals(daily, rows(record("pmpd_resourceplan", 11).getDynamicObjectCollection("entry_report_workhour"),
                "report_date", "report_workhour"));
        // Estimate 52's summary is untouched; its plan 13 differs from plan 11 in executestatus,
        // and the estimate differs from 51 in effectivestatus.
        assertEquals("[01-01=77]", rows(record("pmpd_hour_estimate", 52).getDynamicObjectCollection("r_entryentity_summary"),
                "r_summary_date", "r_summary_workhour"));
    }
}
