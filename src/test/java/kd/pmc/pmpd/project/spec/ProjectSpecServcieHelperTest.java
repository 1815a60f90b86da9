/*
 * Checks the ProjectSpecServcieHelper lookups against small record sets. These cover work packs by
 * project, job cards by work pack with their work areas, major-work job cards, maintenance orders
 * by job card, work categories, planning areas, resource plans by project and customer work pack
 * names. Each test loads its records and compares the returned maps, sets or lists with literal
 * expectations, so records that are seeded but left out show which filters apply.
 */
package kd.pmc.pmpd.project.spec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.pmc.StandInTest;

class ProjectSpecServcieHelperTest extends StandInTest {

    @Test
    void workPacksJobCardsAndOrders() {
        load("""
            {"records": {
              "pmpd_project": [{"id": 1}, {"id": 2}],
              "mpdm_workarea": [{"id": 71}, {"id": 72}],
              "mpdm_jobcard": [{"id": 81, "status": "C", "enable": true, "workarea": 71},
                               {"id": 82, "status": "C", "enable": true, "workarea": 72},
                               {"id": 83, "status": "A", "enable": true, "workarea": 71},
                               {"id": 84, "status": "C", "enable": false, "workarea": 71}],
              "pmpd_exec_workpack": [
                {"id": 21, "project": 1, "manageid": 31, "entryentity": [{"jobcard": 81, "majorwork": true}, {"jobcard": 82},
                  {"jobcard": 83, "majorwork": true}, {"jobcard": 84, "majorwork": true}]},
                {"id": 22, "project": 2, "manageid": 32, "entryentity": [{"jobcard": 82, "majorwork": true}]}],
              "pom_mroorder": [{"id": 91, "billno": "MO1", "treeentryentity": [{"workcard": 81, "resourcestatus": "S"},
                  {"workcard": 83, "resourcestatus": "T"}]}]
              }}""");

        // Only work pack 21 belongs to project 1, and it maps to its manageid 31.
        assertEquals(Map.of(21L, 31L), ProjectSpecServcieHelper.getWorkpack(Set.of(1L)));
        // Keys are work pack 21's job cards and values their work areas. Card 83 (status A) and
        // card 84 (disabled) are left out, though both sit on the pack.
        assertEquals(Map.of(81L, 71L, 82L, 72L), ProjectSpecServcieHelper.getJobCardToWorkpack(Set.of(21L)));
        // Of the cards passing the same status and enable checks, only 81 has majorwork set; 82
        // has none.
        assertEquals(Set.of(81L), ProjectSpecServcieHelper.getJobCardToWorkpackByImportWorkMark(Set.of(21L)));
        // Card 81 maps to the fields of its order row. Card 82 is in no order, so it gets no key;
        // card 83 appears in the order but was not asked for.
        assertEquals(Map.of(81L, Map.of("id", 91L, "billno", "MO1", "entryworkcard", 81L, "entryresourcestatus", "S")),
                ProjectSpecServcieHelper.getMroOrder(Set.of(81L, 82L)));
    }

    @Test
    void categoriesAndPlanningAreas() {
        load("""
            {"records": {
              "mpdm_workcategories": [{"id": 1, "name": "RTN"}, {"id": 2, "name": "SSI"}, {"id": 3, "name": "MPB"},
                                      {"id": 4, "name": "CCP"}],
              "mpdm_workarea": [{"id": 71}, {"id": 72}, {"id": 73}],
              "fmm_planareaworkarea": [
                {"id": 11, "status": "C", "enable": true, "planningarea": 501, "entryentity": [{"mpdmarea": 71}, {"mpdmarea": 73}]},
                {"id": 12, "status": "A", "enable": true, "planningarea": 502, "entryentity": [{"mpdmarea": 72}]},
                {"id": 13, "status": "C", "enable": false, "planningarea": 503, "entryentity": [{"mpdmarea": 72}]}]
              }}""");

        // Each asked category's name keys its id.
        assertEquals(Map.of("RTN", 1L, "SSI", 2L, "MPB", 3L), ProjectSpecServcieHelper.getWorkCategorieForId(Set.of(1L, 2L, 3L)));
        // Returns ids 1 and 3 (RTN and MPB) but not 2 (SSI), although all three were asked for.
        assertEquals(Set.of(1L, 3L), ProjectSpecServcieHelper.getWorkCategorieForName(Set.of(1L, 2L, 3L)));
        // Work area 71 is in record 11, which has status C and is enabled. Work area 72 appears
        // only in record 12 (status A) and record 13 (disabled), so it gets no key.
        assertEquals(Map.of(71L, 501L), ProjectSpecServcieHelper.getPlanningAreaToWorkArea(Set.of(71L, 72L)));
    }

    @Test
    void plansAndProjectsAndCustomerWorkPackNames() {
        load("""
            {"records": {
              "mpdm_gantt_version": [{"id": 9}],
              "pmpd_project": [{"id": 1, "createtime": "2024-01-02"}, {"id": 2, "ismain": true, "createtime": "2024-01-03"},
                               {"id": 3, "createtime": "2024-01-01"}],
              "pmpd_resourceplan": [{"id": 41, "entry_project": [{"projcet": 1}, {"projcet": 2}, {"projcet": 3}]},
                                    {"id": 42, "version": 9, "entry_project": [{"projcet": 1}]},
                                    {"id": 43, "entry_project": [{"projcet": 3}]}],
              "pmpd_exec_workpack_manage": [{"id": 61, "customer_workpkgmanageid": 71}, {"id": 62}],
              "pmpd_customer_wkpkg_model": [{"id": 81, "wkpkgmaid": 71, "workpkgtype": "2", "workpkgname": "W1"},
                                            {"id": 82, "wkpkgmaid": 71, "workpkgtype": "1", "workpkgname": "W2"},
                                            {"id": 83, "wkpkgmaid": 72, "workpkgtype": "2", "workpkgname": "W3"}]
              }}""");

        // Plan 41's projects come back as 2, 3, 1: project 2 has ismain set, and 3 then 1 follow
        // in ascending createtime.
        assertEquals(List.of(2L, 3L, 1L), ProjectSpecServcieHelper.getProjectToresoucePlan(41L));
        // Plan 42 also lists project 1 but has version 9, and plan 43 lists only project 3, so
        // only plan 41 is returned.
        assertEquals(Set.of(41L), ProjectSpecServcieHelper.getresoucePlanToProject(Set.of(1L, 2L)));
        // Manage record 61 points to customer id 71. Of its models only W1 has workpkgtype 2 (W2
        // has 1), and W3 belongs to customer id 72.
        assertEquals(Set.of("W1"), ProjectSpecServcieHelper.getCustomerWorkpackToName(Set.of(61L, 62L)));
        // Manage record 62 has no customer id, which gives an empty set rather than an error.
        assertEquals(Set.of(), ProjectSpecServcieHelper.getCustomerWorkpackToName(Set.of(62L)));
    }
}
