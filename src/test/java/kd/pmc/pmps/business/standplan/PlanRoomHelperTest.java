/*
 * Exercises two PlanRoomHelper lookups. setPlanRoomResource rebuilds a plan-room use's resource
 * entries from its room's resources, dropping those booked by another use of the same room over an
 * overlapping time. getPorjectPlanRoomPrinter maps each requested project to the printer ids of
 * PRINTER_S resources that serve a given bill form. Those resources are taken from room uses in
 * status C that are linked to the project directly or through a resource plan.
 */
package kd.pmc.pmps.business.standplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.StandInTest;

class PlanRoomHelperTest extends StandInTest {

    @Test
    void listsSharedAndFreeExclusiveResources() {
        load("""
            {"records": {
              "mpdm_planroom_resource": [{"id": 1, "conftype": "A"}, {"id": 2, "conftype": "A"}, {"id": 3, "conftype": "B"},
                                         {"id": 4, "conftype": "A"}],
              "mpdm_planroom": [{"id": 5, "entryentity": [{"resource": 1}, {"resource": 2}, {"resource": 3}, {"resource": 4}]},
                                {"id": 6}],
              "pmpd_planroomuse": [
                {"id": 10, "planroom": 5, "occstarttime": "2024-03-01 10:00:00", "occendtime": "2024-03-01 12:00:00",
                 "entryentity": [{"resource": 2}]},
                {"id": 11, "planroom": 5, "occstarttime": "2024-03-01 08:00:00", "occendtime": "2024-03-01 10:00:00",
                 "entryentity": [{"resource": 1}]},
                {"id": 12, "planroom": 5, "occstarttime": "2024-03-01 12:00:01", "occendtime": "2024-03-01 14:00:00",
                 "entryentity": [{"resource": 2}]},
                {"id": 13, "planroom": 6, "occstarttime": "2024-03-01 09:00:00", "occendtime": "2024-03-01 14:00:00",
                 "entryentity": [{"resource": 4}]}
              ]}}""");
        DynamicObject use = record("pmpd_planroomuse", 10);
        PlanRoomHelper.setPlanRoomResource(use);
        List<Long> listed = use.getDynamicObjectCollection("entryentity").stream().map(r -> r.getLong("resource_id"))
                .collect(Collectors.toList());
        // Resource 1 is dropped because use 11 ends at 10:00, the very second use 10 starts, so
        // touching intervals count as a clash. Resource 2 stays because use 12 starts one second
        // after 12:00. Resource 4's booking is in room 6, and resource 3 has no booking at all.
        // The single stored entry is replaced by the list 2, 3, 4.
        assertEquals(List.of(2L, 3L, 4L), listed);
        use.set("occendtime", null);
        PlanRoomHelper.setPlanRoomResource(use);
        // Without an end time no overlap is checked, so all four room resources are listed,
        // including resource 1.
        assertEquals(4, use.getDynamicObjectCollection("entryentity").size());
        use.set("planroom", null);
        PlanRoomHelper.setPlanRoomResource(use);
        // A use with no plan room ends with an empty entry list.
        assertTrue(use.getDynamicObjectCollection("entryentity").isEmpty());
    }

    @Test
    void printersOfProjectsAndOfTheirResourcePlans() {
        load("""
            {"records": {
              "mpdm_resourcetype": [{"id": 7, "number": "PRINTER_S"}, {"id": 8, "number": "OTHER"}],
              "bos_formmeta": [{"id": "pmpd_x"}, {"id": "pmpd_y"}],
              "mpdm_planroom_resource": [
                {"id": 1, "resourcetype": 7, "printbills": ["pmpd_x"], "printer": 101},
                {"id": 2, "resourcetype": 7, "printbills": ["pmpd_y"], "printer": 102},
                {"id": 3, "resourcetype": 8, "printbills": ["pmpd_x"], "printer": 103},
                {"id": 4, "resourcetype": 7, "printbills": ["pmpd_x", "pmpd_y"], "printer": 104}],
              "pmpd_resourceplan": [{"id": 21}],
              "pmpd_project": [{"id": 41}, {"id": 42, "entryentity1": [{"sourcebilltype": "pmpd_resourceplan", "sourcebillid": "21"}]},
                               {"id": 43}],
              "pmpd_planroomuse": [
                {"id": 30, "billstatus": "C", "projects": [41], "entryentity": [{"resource": 1}, {"resource": 3}]},
                {"id": 31, "billstatus": "C", "resplan": 21, "entryentity": [{"resource": 4}]},
                {"id": 32, "billstatus": "A", "projects": [41], "entryentity": [{"resource": 4}]},
                {"id": 33, "billstatus": "C", "projects": [41], "entryentity": [{"resource": 2}]}
              ]}}""");
        // Project 41 gets 101 from use 30; resource 3 there is not of type PRINTER_S. Use 32
        // (status A) and use 33, whose printer serves only pmpd_y, add nothing. Project 42 reaches
        // use 31 through its entryentity1 row pointing at resource plan 21, which gives 104.
        // Project 43 has no use and still appears, with an empty list.
        Map<Long, List<Long>> printers = PlanRoomHelper.getPorjectPlanRoomPrinter(Set.of(41L, 42L, 43L), "pmpd_x");
        assertEquals(Map.of(41L, List.of(101L), 42L, List.of(104L), 43L, List.of()), printers);
    }
}
