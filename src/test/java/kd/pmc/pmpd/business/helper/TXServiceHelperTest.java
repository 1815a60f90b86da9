/*
 * Tests that TXServiceHelper.executeWithTX commits a runnable's saves. When the runnable throws,
 * the exception reaches the caller and the save inside it is undone.
 */
package kd.pmc.pmpd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.StandInTest;

class TXServiceHelperTest extends StandInTest {

    /**
     * Loads plan 1 fresh, renames it and saves it, so each call goes through the database.
     */
    private static void rename(String billno) {
        DynamicObject plan = record("pmpd_resourceplan", 1);
        plan.set("billno", billno);
        SaveServiceHelper.save(new DynamicObject[]{plan});
    }

    @Test
    void runnableCommitsAndIsRolledBackWhenItThrows() {
        load("""
            {"records": {"pmpd_resourceplan": [{"id": 1, "billno": "A", "entry_repair": [{}]}]}}""");

        TXServiceHelper.executeWithTX(() -> rename("B"));
        assertEquals("B", record("pmpd_resourceplan", 1).getString("billno"));

        assertThrows(IllegalStateException.class, () -> TXServiceHelper.executeWithTX("t", () -> {
            rename("C");
            throw new IllegalStateException();
        }));
        DynamicObject plan = record("pmpd_resourceplan", 1);
        assertEquals("B", plan.getString("billno"));
        // The rollback leaves the plan's single entry_repair row in place, along with the earlier
        // billno.
        assertEquals(1, plan.getDynamicObjectCollection("entry_repair").size());
    }
}
