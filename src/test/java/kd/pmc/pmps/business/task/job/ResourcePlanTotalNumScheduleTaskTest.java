/*
 * Runs ResourcePlanTotalNumScheduleTask through TaskRunner and checks that it numbers upcoming
 * published resource plans after the highest totals already assigned. Approach times are written
 * relative to today, so the expectations do not depend on the run date.
 */
package kd.pmc.pmps.business.task.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.pmc.StandInTest;
import standin.TaskRunner;

class ResourcePlanTotalNumScheduleTaskTest extends StandInTest {

    @Test
    void numbersPublishedArrivalsOfTheNextMonthAfterLastMonthsHighest() {
        load("""
            {"records": {
              "bd_customer": [{"id": 1, "number": "C1"}, {"id": 2, "number": "C2"}],
              "mpdm_gantt_version": [{"id": 9, "number": "V1"}],
              "mpdm_workcenter": [{"id": 31, "name": "H1"}],
              "pmpd_resourceplan": [
                {"id": 11, "pulishstatus": "1", "customer": 1, "totalnum": 7, "custtotalnum": 4, "estiapproachtime": "today-10",
                 "entry_repair": [{"sectionresource": 31}]},
                {"id": 12, "pulishstatus": "1", "customer": 1, "estiapproachtime": "today+2", "entry_repair": [{"sectionresource": 31}]},
                {"id": 13, "pulishstatus": "1", "customer": 2, "estiapproachtime": "today+5", "entry_repair": [{"sectionresource": 31}]},
                {"id": 14, "pulishstatus": "1", "customer": 2, "estiapproachtime": "today+6", "entry_repair": [{}]},
                {"id": 15, "pulishstatus": "0", "customer": 1, "estiapproachtime": "today+3", "entry_repair": [{"sectionresource": 31}]},
                {"id": 16, "pulishstatus": "1", "customer": 1, "estiapproachtime": "today+40", "entry_repair": [{"sectionresource": 31}]},
                {"id": 17, "pulishstatus": "1", "customer": 1, "estiapproachtime": "today+1", "version": 9,
                 "entry_repair": [{"sectionresource": 31}]}
              ]}}""");

        TaskRunner.run(ResourcePlanTotalNumScheduleTask.class.getName(), new HashMap<>());

        // Plan 11's totals (7 overall, 4 for customer 1) are the starting points, so plan 12 gets
        // 8 and 5.
        assertEquals(8, record("pmpd_resourceplan", 12).getInt("totalnum"));
        assertEquals(5, record("pmpd_resourceplan", 12).getInt("custtotalnum"));
        // Plan 13 comes after 12 in approach time and takes the next overall number, 9. Customer 2
        // had no numbered plan, so its count starts at 1.
        assertEquals(9, record("pmpd_resourceplan", 13).getInt("totalnum"));
        assertEquals(1, record("pmpd_resourceplan", 13).getInt("custtotalnum"));
        // 14 has a repair row without sectionresource, 15 is unpublished, 16 lies 40 days ahead,
        // and 17 belongs to a gantt version; none of them is numbered.
        for (long untouched : new long[]{14, 15, 16, 17}) {
            assertEquals(0, record("pmpd_resourceplan", untouched).getInt("totalnum"));
        }
    }
}
