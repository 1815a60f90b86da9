/*
 * Checks which organisations ProjectOrgManageTplHelper reports under the
 * ProjectManageSchemeDefault view, through the id list, the query filter and the two unit lookups.
 */
package kd.pmc.pmps.business.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.StandInTest;

class ProjectOrgManageTplHelperTest extends StandInTest {

    @Test
    void orgsOfTheProjectManagementScheme() {
        // Org 5 sits only under the other view, and org 1 has two structure rows in the scheme.
        load("""
            {"records": {
              "bos_org": [{"id": 1, "enable": true}, {"id": 2, "enable": true}, {"id": 3, "enable": true}, {"id": 4}, {"id": 5, "enable": true}],
              "bos_org_viewschema": [{"id": 5, "number": "ProjectManageSchemeDefault"}, {"id": 6, "number": "Other"}],
              "bos_org_structure": [
                {"id": 11, "org": 1, "view": 5, "isctrlunit": true},
                {"id": 12, "org": 2, "view": 5},
                {"id": 13, "org": 3, "view": 5, "isctrlunit": true, "isfreeze": true},
                {"id": 14, "org": 4, "view": 5, "isctrlunit": true},
                {"id": 15, "org": 5, "view": 6, "isctrlunit": true},
                {"id": 16, "org": 1, "view": 5, "isctrlunit": true}]
              }}""");

        // Every org of the scheme counts, whether enabled, frozen or a control unit; the set hides
        // org 1's duplicate row.
        assertEquals(Set.of(1L, 2L, 3L, 4L), new HashSet<>(ProjectOrgManageTplHelper.getAllManageOrg()));
        assertEquals(Set.of(1L, 2L, 3L, 4L), QueryServiceHelper.query("bos_org", "id", ProjectOrgManageTplHelper.getAllManageOrgFilter()
                .toArray()).stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));
        // Only org 1 is a control unit that is enabled and not frozen: 3 is frozen and 4 has no
        // enable flag.
        assertEquals(Set.of(1L), ProjectOrgManageTplHelper.getAllProjectViewUnitOrg());
        // With FALSE only org 2 is returned, the scheme's one row without isctrlunit.
        assertEquals(Set.of(2L), ProjectOrgManageTplHelper.getAllProjectViewOrg(Boolean.FALSE));
    }
}
