// Stand-in for the platform's scheduler run of one task: records the task row, then executes the task.
package standin;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.schedule.executor.AbstractTask;

public class TaskRunner {
    public static String run(String taskClassName, Map<String, Object> params) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(taskClassName).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e, BosErrorCode.systemError, e.toString());
        }
        // A task row the data holds (status SCHEDULED, with a retry row if the data gives one) is this run's task.
        String taskId = Db.query("SELECT FID FROM T_SCH_TASK WHERE FSTATUS = 'SCHEDULED'", List.of(), rs -> rs.next() ? rs.getString(1) : null);
        if (taskId == null) {
            taskId = String.valueOf(ID.genLongId());
            String scheduleId = String.valueOf(ID.genLongId());
            String number = task.getClass().getSimpleName();
            DB.execute(DBRoute.basedata, "INSERT INTO T_SCH_TASK (FID, FSTATUS, FJOBID, FSCHEDULEID, FJOBTYPE, FAPPID, FDISPATCHTIME, FPROGRESS,"
                    + " FNUMBER, FGROUPID) VALUES (?, 'SCHEDULED', ?, ?, 'BIZ', '', ?, 0, ?, 0)",
                    new Object[]{taskId, String.valueOf(ID.genLongId()), scheduleId, new Timestamp(System.currentTimeMillis()), number});
            // The job's retry row, keyed by schedule id and task number, which status changes are mirrored into.
            DB.execute(DBRoute.basedata, "INSERT INTO T_SCH_RETRYJOB (FSCHEDULEID, FJOBID, FSTATUS, FGROUPID) VALUES (?, ?, '0', 0)",
                    new Object[]{scheduleId, number});
        }
        task.setTaskId(taskId);
        // The scheduler keeps parameters as JSON: the task gets plain maps, lists and values back.
        task.execute(RequestContext.get(), SerializationUtils.fromJsonString(SerializationUtils.toJsonString(params), Map.class));
        return taskId;
    }
}
