/*
 * Checks the two filters CommonUtils builds, one for the current user's business records and one
 * for the offer plans of a business record, by running them as queries over loaded records. User 7
 * is the current user, and only org 1 sits under the ProjectManageSchemeDefault view.
 */
package kd.pmc.pmps.business.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.StandInTest;

class CommonUtilsTest extends StandInTest {

    /**
     * Only 101 and 102 should pass: 103 lists user 7 nowhere, 104 is in org 2 outside the scheme,
     * 105 has bill status A and 106 has self status 1.
     */
    private static final String DATA = """
        {"user": 7, "records": {
          "bos_user": [{"id": 7}, {"id": 8}],
          "bos_org": [{"id": 1}, {"id": 2}],
          "bos_org_viewschema": [{"id": 5, "number": "ProjectManageSchemeDefault"}, {"id": 6, "number": "Other"}],
          "bos_org_structure": [{"id": 11, "org": 1, "view": 5}, {"id": 12, "org": 2, "view": 6}],
          "pmps_bismanage": [
            {"id": 101, "selfstatus": "0", "billstatus": "C", "org": 1, "boteam": [{"memberid": 8}, {"memberid": 7}]},
            {"id": 102, "selfstatus": "0", "billstatus": "C", "org": 1, "businessmid": 7, "boteam": [{"memberid": 7}]},
            {"id": 103, "selfstatus": "0", "billstatus": "C", "org": 1, "businessmid": 8, "boteam": [{"memberid": 8}]},
            {"id": 104, "selfstatus": "0", "billstatus": "C", "org": 2, "businessmid": 7},
            {"id": 105, "selfstatus": "0", "billstatus": "A", "org": 1, "businessmid": 7},
            {"id": 106, "selfstatus": "1", "billstatus": "C", "org": 1, "businessmid": 7}],
          "pmps_businessofferplan": [{"id": 201, "businessno": 101}, {"id": 202, "businessno": 101}, {"id": 203, "businessno": 102}]
          }}""";

    private static Set<Long> ids(String entity, QFilter filter) {
        // Collects the matching ids into a set, so order does not matter.
        return QueryServiceHelper.query(entity, "id", filter.toArray()).stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    @Test
    void businessRecordsOfTheUserAsTeamMemberOrBusinessUser() {
        load(DATA);
        // 101 qualifies through boteam member 7, and 102 through businessmid 7.
        assertEquals(Set.of(101L, 102L), ids("pmps_bismanage", CommonUtils.getBusinessNoData()));
    }

    @Test
    void noManagedOrgMatchesNothing() {
        // Moving org 1's structure row to view 6 leaves the scheme with no org, so no record
        // qualifies.
        load(DATA.replace("\"view\": 5", "\"view\": 6"));
        assertEquals(Set.of(), ids("pmps_bismanage", CommonUtils.getBusinessNoData()));
    }

    @Test
    void offerPlansOfABusinessRecord() {
        load(DATA);
        assertEquals(Set.of(201L, 202L), ids("pmps_businessofferplan", CommonUtils.getOffPlan(record("pmps_bismanage", 101))));
        // Record 103 has no offer plan, and a null record yields a filter that matches nothing
        // instead of failing.
        assertEquals(Set.of(), ids("pmps_businessofferplan", CommonUtils.getOffPlan(record("pmps_bismanage", 103))));
        assertEquals(Set.of(), ids("pmps_businessofferplan", CommonUtils.getOffPlan(null)));
    }
}
