/*
 * Tests TaskHelper's schedule and task-definition lookups by number, and SmlarProjRecsHelper's
 * lookup of a similar-project record. A schedule made by createSchedule and then saved can be read
 * back by its number, and an unknown number gives null. getDetailid matches a record on both calc
 * log and entity.
 */
package kd.pmc.pmps.business.task.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.StandInTest;
import kd.pmc.pmps.business.task.model.TaskRunTimeInfo;

class TaskHelperTest extends StandInTest {

    @Test
    void schedulesAndTaskRecordsByNumber() {
        load("""
            {"records": {"sch_taskdefine": [{"id": 1, "number": "T1", "name": "n1"}, {"id": 2, "number": "T2", "name": "n2"}]}}""");
        DynamicObject schedule = TaskHelper.createSchedule();
        schedule.set("number", "S1");
        schedule.set("status", "1");
        schedule.set("cyclenum", 3);

        assertTrue(TaskHelper.saveSchedule(schedule).isSuccess());
        // The saved cyclenum survives the round trip; S2 was never saved.
        assertEquals(3, TaskHelper.querySchedule("S1").getInt("cyclenum"));
        assertNull(TaskHelper.querySchedule("S2"));
        assertEquals("n2", TaskHelper.queryTaskObj(TaskHelper.SCH_TASKDEFINE, "T2").getString("name"));
    }

    @Test
    void similarRecordOfTheEntityAndCalcLog() {
        load("""
            {"records": {"pmpd_calcsmlplog": [{"id": 5}, {"id": 6}],
              "pmpd_smlarprojrecs": [{"id": 11, "billno": "R1", "entityid": 70, "calclog": 5},
                                     {"id": 12, "billno": "R2", "entityid": 70, "calclog": 6},
                                     {"id": 13, "billno": "R3", "entityid": 71, "calclog": 5}]}}""");

        // TaskRunTimeInfo(6, 70) matches R2, whose calclog is 6 and entityid 70; R1 has the same
        // entity but calclog 5. Entity 71 only has a record under calclog 5, hence null.
        assertEquals("R2", SmlarProjRecsHelper.getDetailid(new TaskRunTimeInfo(6, 70)).getString("billno"));
        assertNull(SmlarProjRecsHelper.getDetailid(new TaskRunTimeInfo(6, 71)));
    }
}
