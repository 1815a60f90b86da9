/*
 * Drives SimilarProjectSchedule end to end. Each run loads a calc log and an open similar-project
 * record, then hands the job the project to compare and its scoring setup. The main elements are
 * matched fields with scores, some also acting as filters. The hold elements are related entities
 * whose stored condition scores a project once. Each run also passes a score line and a project
 * cap. The tests read back the ranked rows with their per-element scores, the filter text, the
 * record and log statuses, and the task and retry-job rows. Cases cover normal scoring, both
 * cut-offs, a group batch and a run with no candidate.
 */
package kd.pmc.pmps.business.task.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.StandInTest;
import standin.Db;
import standin.TaskRunner;

class SimilarProjectScheduleTest extends StandInTest {

    // P0 is compared. Model 21 is a filter element (score 0), so P5 (model 22) is no candidate; P6 is of another org,
    // P7 fails the stored condition. Customer 11 scores 10, P0's create time 2, a work pack with manageid > 0 scores 3,
    // being from a business project 4.
    private static final String DATA = """
        {"user": 1, "records": {
          "bos_org": [{"id": 1}, {"id": 2}],
          "pmpd_project": [
            {"id": 100, "number": "P0", "createorg": 1, "customer": 11, "model": 21, "isbusiproj": true, "createtime": "2024-03-01 10:00:00"},
            {"id": 101, "number": "P1", "createorg": 1, "customer": 11, "model": 21, "isbusiproj": true},
            {"id": 102, "number": "P2", "createorg": 1, "customer": 11, "model": 21, "isbusiproj": true, "createtime": "2024-03-01 10:00:00"},
            {"id": 103, "number": "P3", "createorg": 1, "customer": 12, "model": 21, "isbusiproj": true, "createtime": "2024-03-01",
             "frombusiproj": true},
            {"id": 104, "number": "P4", "createorg": 1, "customer": 12, "model": 21, "isbusiproj": true},
            {"id": 105, "number": "P5", "createorg": 1, "customer": 11, "model": 22, "isbusiproj": true},
            {"id": 106, "number": "P6", "createorg": 2, "customer": 11, "model": 21, "isbusiproj": true},
            {"id": 107, "number": "P7", "createorg": 1, "customer": 11, "model": 21}],
          "pmpd_exec_workpack": [{"project": 101, "manageid": 1}, {"project": 101, "manageid": 2}, {"project": 103, "manageid": 1},
            {"project": 104}]}}""";

    // Loads the calc log and the record of one run, then runs the job as the scheduler does.
    private static String run(long billId, long log, int scoreLine, int projects) {
        // The record id is log + 1, so logs 500, 510 and 520 give records 501, 511 and 521. The
        // log entry names task 9001, the task id the group and no-candidate tests preload in
        // T_SCH_TASK.
        load("""
            {"user": 1, "records": {"pmpd_calcsmlplog": [{"id": %d, "calstatus": "A", "entryentity": [{"taskid": "9001"}]}],
              "pmpd_smlarprojrecs": [{"id": %d, "billstatus": "A", "entityid": %d, "calclog": %d}]}}"""
                .formatted(log, log + 1, billId, log));
        // Element 3 has score 50 but no useable flag, and it shows in no score and not in the
        // filter text. The nested filterCondition strings use single quotes inside the JSON.
        return TaskRunner.run(SimilarProjectSchedule.class.getName(), JSON.parseObject("""
            {"billId": %d, "params": {"entityObj": "pmpd_project", "callogId": %d, "projectOrgId": 1, "projectOrgName": "总部",
             "filterCondition": "{'filterCondition': {'rows': [{'field': 'isbusiproj', 'op': '=', 'value': true}]}}",
             "mainElements": {"elements": {
               "1": {"name": "客户", "entityProp": "customer", "entityPropName": "客户", "projectProp": "customer",
                     "projectPropName": "项目客户", "score": 10, "useable": true},
               "2": {"name": "机型", "entityProp": "model", "projectProp": "model", "projectPropName": "机型", "useable": true,
                     "filter": true},
               "3": {"name": "名称", "entityProp": "name", "projectProp": "name", "score": 50, "filter": true},
               "4": {"name": "日期", "entityProp": "createtime", "projectProp": "createtime", "score": 2, "useable": true}}},
             "holdElements": [{"name": "工作包", "holdEntityNumber": "pmpd_exec_workpack", "holdeScore": 3,
               "filterCondition": "{'rows': [{'field': 'manageid', 'op': '>', 'value': 0}]}"},
               {"name": "来源", "holdEntityNumber": "pmpd_project", "holdeScore": 4,
               "filterCondition": "{'rows': [{'field': 'frombusiproj', 'op': '=', 'value': true}]}"}],
             "scoreLine": %d, "projects": %d}}""".formatted(billId, log, scoreLine, projects)));
    }

    private static List<Long> projects(DynamicObject rec) {
        // Project ids of the ranked rows, in stored order.
        return rec.getDynamicObjectCollection("smlarproject").stream().map(r -> r.getLong("project_id")).toList();
    }

    private static List<Object> task(String taskId) {
        // Status, progress, whether an end time is set, and the status of the retry job joined on
        // schedule id and job id = task number; null when no task row has that id.
        return Db.query("SELECT t.FSTATUS, t.FPROGRESS, t.FENDTIME IS NOT NULL, r.FSTATUS FROM T_SCH_TASK t"
                + " LEFT JOIN T_SCH_RETRYJOB r ON r.FSCHEDULEID = t.FSCHEDULEID AND r.FJOBID = t.FNUMBER WHERE t.FID = ?",
                List.of(taskId), rs -> rs.next() ? List.of(rs.getString(1), rs.getInt(2), rs.getBoolean(3), rs.getString(4)) : null);
    }

    @Test
    void scoresCandidatesRanksThemAndAuditsTheRecord() {
        load(DATA);
        String taskId = run(100, 500, 0, 10);

        DynamicObject rec = record("pmpd_smlarprojrecs", 501);
        StringBuilder rows = new StringBuilder();
        for (DynamicObject row : rec.getDynamicObjectCollection("smlarproject")) {
            rows.append(row.getLong("project_id")).append('=').append(row.getInt("score"));
            for (DynamicObject sub : row.getDynamicObjectCollection("subsmlarprj")) {
                rows.append(' ').append(sub.getLong("detialproject_id")).append(':').append(sub.getInt("detialscore"))
                        .append(sub.getString("source")).append(sub.getString("elementname")).append('/')
                        .append(sub.getString("entityfield")).append('/').append(sub.getString("projectfield"));
            }
            rows.append(';');
        }
        // P4 matches only the score-0 filter element: total 0, not listed; P1's two work packs count once.
        assertEquals("101=13 101:10A客户/客户/项目客户 101:3B工作包//;102=12 102:10A客户/客户/项目客户 102:2A日期//;"
                + "103=7 103:3B工作包// 103:4B来源//;", rows.toString());
        // The filter text joins the creating org's name, the stored condition and each useable
        // filter element with P0's value.
        assertEquals("创建组织等于 总部 and isbusiproj = true and 机型 in [21]", rec.getString("filteralias"));
        // After a normal run the record is in status C with an end time, the log is in B, and the
        // task is COMPLETED at 100 with retry-job status 2.
        assertEquals("C", rec.getString("billstatus"));
        assertNotNull(rec.getDate("calendtime"));
        assertEquals("B", record("pmpd_calcsmlplog", 500).getString("calstatus"));
        assertEquals(List.of("COMPLETED", 100, true, "2"), task(taskId));
    }

    @Test
    void scoreLineAndProjectCountCutTheRankedList() {
        load(DATA);
        run(100, 500, 5, 1);
        run(100, 510, 12, 0);
        run(100, 520, 0, 0);

        // Cap 1 keeps only the top-ranked project, 101.
        assertEquals(List.of(101L), projects(record("pmpd_smlarprojrecs", 501)));
        // The score line keeps a project that reaches it exactly.
        assertEquals(List.of(101L, 102L), projects(record("pmpd_smlarprojrecs", 511)));
        // Neither limit set: every scored project is listed.
        assertEquals(List.of(101L, 102L, 103L), projects(record("pmpd_smlarprojrecs", 521)));
    }

    @Test
    void aGroupTaskCompletingBeforeItsWholeBatchLeavesTheGroupJobOpen() {
        load(DATA);
        load("""
            {"tables": {"T_SCH_TASK": [{"FID": "9001", "FNUMBER": "sp", "FSTATUS": "SCHEDULED", "FSCHEDULEID": "s1", "FGROUPID": 7}],
              "T_SCH_RETRYJOB": [{"FSCHEDULEID": "s1", "FJOBID": "sp", "FSTATUS": "0", "FGROUPID": 7, "FRUNMODE": "1", "FBATCHTIME": 2}]}}""");
        // In group 7 with FBATCHTIME 2, this single run completes the task but leaves the retry
        // job at status 1 instead of 2.
        run(100, 500, 0, 10);

        assertEquals(List.of("COMPLETED", 100, true, "1"), task("9001"));
    }

    @Test
    void noCandidateDeletesTheRecordAndStopsTheRun() {
        load(DATA);
        load("""
            {"tables": {"T_SCH_TASK": [{"FID": "9001", "FNUMBER": "sp", "FSTATUS": "SCHEDULED", "FSCHEDULEID": "s1"}],
              "T_SCH_RETRYJOB": [{"FSCHEDULEID": "s1", "FJOBID": "sp", "FSTATUS": "0"}]}}""");
        // P5 is the only project of model 22.
        run(105, 500, 0, 10);

        // With no candidate, record 501 is removed. The log still ends in B with the message and
        // an empty result id, and the task completes as in a normal run.
        assertNull(record("pmpd_smlarprojrecs", 501));
        DynamicObject log = record("pmpd_calcsmlplog", 500);
        assertEquals("B", log.getString("calstatus"));
        DynamicObject entry = log.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("该方案没有满足过滤条件的项目，请调整计算方案。", entry.getString("calresult"));
        assertEquals("", entry.getString("calresultid"));
        assertEquals(List.of("COMPLETED", 100, true, "2"), task("9001"));
    }
}
