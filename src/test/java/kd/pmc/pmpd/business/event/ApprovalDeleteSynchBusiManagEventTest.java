/*
 * Checks the approval delete event: only business objects that a handled approval names as a
 * source bill of type pmps_bismanage go back to selfstatus "0".
 */
package kd.pmc.pmpd.business.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.pmc.StandInTest;

class ApprovalDeleteSynchBusiManagEventTest extends StandInTest {

    @Test
    void resetsOnlyTheBusinessObjectsNamedAsSourceBillsOfTheApprovals() {
        // Approval 10 names BM-1 as pmps_bismanage and BM-2 under another type, 11 names BM-3, and
        // 12 names BM-4 but is not part of the event.
        load("""
            {"records": {
              "pmps_bismanage": [
                {"id": 1, "billno": "BM-1", "selfstatus": "1"}, {"id": 2, "billno": "BM-2", "selfstatus": "1"},
                {"id": 3, "billno": "BM-3", "selfstatus": "1"}, {"id": 4, "billno": "BM-4", "selfstatus": "1"}],
              "pmpd_approval": [
                {"id": 10, "entryentity1": [{"sourcebilltype": "pmps_bismanage", "sourcebill": "BM-1"},
                                            {"sourcebilltype": "pmps_clue", "sourcebill": "BM-2"}]},
                {"id": 11, "entryentity1": [{"sourcebilltype": "pmps_bismanage", "sourcebill": "BM-3"}]},
                {"id": 12, "entryentity1": [{"sourcebilltype": "pmps_bismanage", "sourcebill": "BM-4"}]}]}}""");

        new ApprovalDeleteSynchBusiManagEvent().handleEvent(new EntityEvent("pmpd_approval", List.of("10", "11")));

        assertEquals("0", record("pmps_bismanage", 1).getString("selfstatus"));
        // BM-2 keeps "1" because its row's source bill type differs, and BM-4 keeps it because
        // approval 12 was not among the event ids.
        assertEquals("1", record("pmps_bismanage", 2).getString("selfstatus"));
        assertEquals("0", record("pmps_bismanage", 3).getString("selfstatus"));
        assertEquals("1", record("pmps_bismanage", 4).getString("selfstatus"));
    }
}
