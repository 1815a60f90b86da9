/*
 * Covers ResourcePlanHelper queries over resource plans. The total-number queries consider only
 * published plans (pulishstatus 1) that have no gantt version and whose estimated approach time
 * falls in the range. They return the highest totalnum, or the highest custtotalnum for each
 * customer. queryResourcePlan lists the same plans. A second test reads model links from
 * mpdm_mrtype rows.
 */
package kd.pmc.pmps.business.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.StandInTest;

class ResourcePlanHelperQueryTest extends StandInTest {

    /**
     * Midnight at the start of a yyyy-MM-dd day.
     */
    private static Date day(String text) {
        return java.sql.Timestamp.valueOf(text + " 00:00:00");
    }

    @Test
    void highestNumbersOfPublishedLivePlansInTheRange() {
        load("""
            {"records": {
              "bd_customer": [{"id": 1}, {"id": 2}],
              "mpdm_gantt_version": [{"id": 9}],
              "pmpd_resourceplan": [
                {"id": 11, "pulishstatus": "1", "customer": 1, "totalnum": 7, "custtotalnum": 3, "estiapproachtime": "2024-03-05"},
                {"id": 12, "pulishstatus": "1", "customer": 2, "totalnum": 9, "custtotalnum": 5, "estiapproachtime": "2024-04-01"},
                {"id": 13, "pulishstatus": "0", "customer": 1, "totalnum": 20, "custtotalnum": 20, "estiapproachtime": "2024-03-10"},
                {"id": 14, "pulishstatus": "1", "customer": 1, "totalnum": 30, "custtotalnum": 30, "estiapproachtime": "2024-03-10",
                 "version": 9},
                {"id": 15, "pulishstatus": "1", "customer": 2, "totalnum": 2, "custtotalnum": 1, "estiapproachtime": "2024-03-01"}
              ]}}""");
        Date from = day("2024-03-01");
        Date to = day("2024-04-01");

        // 7 comes from plan 11: 13 is unpublished, 14 has a version, and 12 at exactly 1 April is
        // left out, so the upper bound is exclusive. 15 at exactly 1 March counts, so the lower
        // bound is inclusive.
        assertEquals(7, ResourcePlanHelper.getMaxTotalNum(from, to));
        // Null bounds drop the date condition, letting plan 12 raise the maximum to 9.
        assertEquals(9, ResourcePlanHelper.getMaxTotalNum(null, null));
        Map<Object, Integer> perCustomer = ResourcePlanHelper.getMaxTotalNumGroupByCustomer(from, to, List.of(1L, 2L));
        // Customer 1's only plan in range is 11 (3); customer 2's is 15 (1).
        assertEquals(Map.of(1L, 3, 2L, 1), perCustomer);
        // The expected order puts 15 (1 March) before 11 (5 March).
        assertEquals(List.of(15L, 11L), Arrays.stream(ResourcePlanHelper.queryResourcePlan(from, to))
                .map(p -> p.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void maintenanceTypeModels() {
        load("""
            {"records": {
              "mpdm_model": [{"id": 1}, {"id": 2}, {"id": 3}],
              "mpdm_mrtype": [{"id": 61, "modelonef7": 1, "modeltwof7": 2}, {"id": 62, "modelonef7": 1, "modeltwof7": 3},
                              {"id": 63, "modelonef7": 2, "modeltwof7": 1}]}}""");

        // Returns the distinct modeltwof7 values of rows whose modelonef7 is 1, which are rows 61
        // and 62; row 63 has modelonef7 2.
        assertEquals(Set.of(2L, 3L), ResourcePlanHelper.queryMaterialMaintenanceTypeModel("modeltwof7", "modelonef7", 1L));
        DynamicObject type = ResourcePlanHelper.queryMaterialMaintenanceType(62L);
        // The reference field comes back as a loaded object, here model 3 of row 62.
        assertEquals(3L, type.getDynamicObject("modeltwof7").getPkValue());
    }
}
