/*
 * Tests WorkHourHelper.queryReportWorkHour, which for a plan number returns reported hours per
 * industry and day. The hours come from audited report bills on projects of the published plan
 * with that number, and the result is null for RP2, which no plan carries.
 */
package kd.pmc.pmpd.business.workhour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.pmc.StandInTest;

class WorkHourHelperQueryTest extends StandInTest {

    @Test
    void reportedHoursOfThePublishedPlansProjectsPerIndustryAndDay() {
        // Plan 41 of RP1 is published with projects 1 and 2, but plan 42 of RP1 is not. So project
        // 3's 7 hours are left out, as are the row with no industry and the status A bill.
        load("""
            {"records": {
              "pmpd_project": [{"id": 1}, {"id": 2}, {"id": 3}],
              "mpdm_professiona": [{"id": 61, "number": "B", "seqnumtwo": 1}, {"id": 62, "number": "A", "seqnumtwo": 2},
                                   {"id": 63, "number": "A0", "seqnumtwo": 1}],
              "pmpd_resourceplan": [{"id": 41, "billno": "RP1", "pulishstatus": "1", "entry_project": [{"projcet": 1}, {"projcet": 2}]},
                                    {"id": 42, "billno": "RP1", "pulishstatus": "0", "entry_project": [{"projcet": 3}]}],
              "sfc_processreportbill": [
                {"id": 51, "billstatus": "C", "reportdate": "2024-03-02", "sumentry": [
                  {"project": 1, "childreportentity": [{"personnelindustry": 61, "activehours": 2}, {"personnelindustry": 62, "activehours": 3}]},
                  {"project": 2, "childreportentity": [{"personnelindustry": 61, "activehours": 1.5}]}]},
                {"id": 52, "billstatus": "C", "reportdate": "2024-03-01", "sumentry": [
                  {"project": 1, "childreportentity": [{"personnelindustry": 61, "activehours": 4}, {"personnelindustry": 63, "activehours": 1},
                                                       {"activehours": 5}]},
                  {"project": 3, "childreportentity": [{"personnelindustry": 61, "activehours": 7}]}]},
                {"id": 53, "billstatus": "A", "reportdate": "2024-03-01", "sumentry": [
                  {"project": 1, "childreportentity": [{"personnelindustry": 61, "activehours": 10}]}]}]
              }}""");

        List<String> rows = new ArrayList<>();
        // try-with-resources closes the DataSet after reading.
        try (DataSet ds = WorkHourHelper.queryReportWorkHour("RP1")) {
            for (Row row : ds) {
                rows.add(row.getString("industryno") + " " + row.getString("reportdate") + " "
                        + ((java.math.BigDecimal) row.get("activehours")).stripTrailingZeros().toPlainString());
            }
        }
        // Rows are ordered by date, then seqnumtwo, then number. On 03-01, A0 and B both have
        // seqnumtwo 1 and sort by number; on 03-02, B totals 2+1.5=3.5 and precedes A at seqnumtwo
        // 2.
        assertEquals(List.of("A0 2024-03-01 1", "B 2024-03-01 4", "B 2024-03-02 3.5", "A 2024-03-02 3"), rows);
        assertNull(WorkHourHelper.queryReportWorkHour("RP2"));
    }
}
