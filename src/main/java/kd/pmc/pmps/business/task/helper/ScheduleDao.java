/*
 * Reads and writes scheduler task rows in T_SCH_TASK and their retry-job rows in T_SCH_RETRYJOB on
 * the basedata route, keeping TaskCache in step with the database. updateStatus writes a guarded
 * status change in a new transaction of its own. Only when that write returns true does it call
 * RetryJobStatusUpdate and then clear or refresh the cache. updateProgress writes to the cache on
 * every call but reaches the table only at 100, and get reads the cache before falling back to
 * SQL. Every statement uses positional placeholders, so each parameter must be added in the same
 * order as its question mark.
 */
package kd.pmc.pmps.business.task.helper;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.schedule.dao.dbImpl.TaskCache;
import kd.bos.schedule.zk.ZkConfig;

public class ScheduleDao {

    /**
     * Route for the task-table SQL here; RetryJobStatusUpdate names DBRoute.basedata directly,
     * which is the same route.
     */
    private final static DBRoute Sch_Route = DBRoute.basedata;
    private static final Log log = LogFactory.getLog(ScheduleDao.class);

    public ScheduleDao() {
    }

    /**
     * 更新状态
     *
     * @param taskId
     * @param status
     */
    public boolean updateStatus(String taskId, String status) {
        // Passes a null description, which is only written for SKIP and ABORTED.
        return updateStatus(taskId, status, null);
    }

    /**
     * 更新状态，同时更新对应的描述
     *
     * @param taskId
     * @param status
     * @param statusDesc
     */
    public boolean updateStatus(String taskId, String status, String statusDesc) {
        // 记录一下任务状态有修改
        Map<String, Object> taskMap = new HashMap<>();

        // Columns are appended to one SET clause and their values to paraList in step, so the n-th
        // SqlParameter fills the n-th question mark; taskMap collects some of the same values for
        // the cache.
        StringBuilder sqlBuffer = new StringBuilder();
        sqlBuffer.append("UPDATE T_SCH_TASK SET FSTATUS = ? ");
        List<SqlParameter> paraList = new ArrayList<>();
        paraList.add(new SqlParameter(":FSTATUS", java.sql.Types.VARCHAR, status));
        taskMap.put("status", status);
        // 任务分发成功。需要执行应用和分发时间
        if ("READY".equals(status)) {
            sqlBuffer.append(",FRUNAT = ?, FINSTANCEID = ? ");
            paraList.add(new SqlParameter(":FRUNAT", java.sql.Types.VARCHAR, ZkConfig.getExecutorServerName()));
            paraList.add(new SqlParameter(":FINSTANCEID", java.sql.Types.VARCHAR, Instance.getInstanceId()));
        }
        // status must be non-null: equals on it here, and the switch below, would throw
        // NullPointerException.
        if (status.equals("COMPLETED")) {
            sqlBuffer.append(",FPROGRESS = ? ");
            paraList.add(new SqlParameter(":FPROGRESS", java.sql.Types.INTEGER, 100));
            taskMap.put("progress", 100);
        }
        if (status.equals("BEGIN")) {
            sqlBuffer.append(",FRUNTIME = ? ");
            Timestamp runtime = new Timestamp(System.currentTimeMillis());
            paraList.add(new SqlParameter(":FRUNTIME", java.sql.Types.TIMESTAMP, runtime));
            taskMap.put("runTime", runtime.getTime());
        } else if ("SKIP".equals(status) || "ABORTED".equals(status)) {
            sqlBuffer.append(",FSTATUSDESC = ? ");
            paraList.add(new SqlParameter(":FSTATUSDESC", java.sql.Types.VARCHAR, statusDesc));
        }
        TaskInfo endTaskInfo = null;
        // End statuses look up the task, through the cache first, and stamp FENDTIME only if a run
        // time was recorded, such as the one the BEGIN branch writes.
        if (TaskStatusConstant.isEnd(status)) {
            endTaskInfo = get(taskId);
            // 只有开始执行过的任务才记录结束时间
            if (endTaskInfo.getRunTime() != 0L) {
                sqlBuffer.append(",FENDTIME = ? ");
                Timestamp endTime = new Timestamp(System.currentTimeMillis());
                paraList.add(new SqlParameter(":FENDTIME", java.sql.Types.TIMESTAMP, endTime));
                taskMap.put("endTime", endTime);
            }
        }
        // The task id is bound after all SET values and before the status-guard values, matching
        // its placeholder position.
        sqlBuffer.append(" WHERE FID = ? ");
        paraList.add(new SqlParameter(":FID", java.sql.Types.VARCHAR, taskId));
        // where 条件支持状态过滤
        switch (status) {
            // Guards the transition: a task moves to READY only from SCHEDULED or ABORTED, and to
            // BEGIN only from READY, SCHEDULED or ABORTED. For BEGIN the list therefore ends
            // taskId, READY, SCHEDULED, ABORTED. Other statuses add no guard and overwrite
            // whatever status is stored.
            case "READY":
                sqlBuffer.append(" and FSTATUS in (?,?)");
                paraList.add(new SqlParameter(":FSTATUS", java.sql.Types.VARCHAR, "SCHEDULED"));
                paraList.add(new SqlParameter(":FSTATUS", java.sql.Types.VARCHAR, "ABORTED"));
                break;
            case "BEGIN":
                sqlBuffer.append(" and FSTATUS in (?, ?, ?)");
                paraList.add(new SqlParameter(":FSTATUS", java.sql.Types.VARCHAR, "READY"));
                paraList.add(new SqlParameter(":FSTATUS", java.sql.Types.VARCHAR, "SCHEDULED"));
                paraList.add(new SqlParameter(":FSTATUS", java.sql.Types.VARCHAR, "ABORTED"));
                break;
        }
        boolean ret;
        // On failure it logs, marks the handle for rollback and rethrows, so callers see the
        // exception and neither the retry-job row nor the cache is updated.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                ret = DB.execute(Sch_Route, sqlBuffer.toString(), paraList.toArray(new SqlParameter[paraList.size()]));
            } catch (Exception e) {
                log.error("Schedule***DbTaskDAO.updateStatus error, taskid : {}", taskId, e);
                handle.markRollback();
                throw e;
            }
        }

        // 更新成功后同步重试任务状态和缓存
        if (ret) {
            // Runs after the task row has been written, so the group query in RetryJobStatusUpdate
            // sees this task's new status.
            RetryJobStatusUpdate(taskId, status);
            // End statuses drop the cached entry; other statuses push taskMap into the cache.
            if (TaskStatusConstant.isEnd(status)) {
                // 任务已经完成。 清除缓存即可
                TaskCache.clearCache(taskId);
            } else {
                TaskCache.putTaskMap(taskId, taskMap);
                get(taskId);
            }
        }
        return ret;
    }

    /**
     * 更新进度
     *
     * @param taskId
     * @param progress
     */
    public void updateProgress(String taskId, int progress) {
        // Progress-only update with no description or custom data; below 100 it only touches the
        // cache.
        updateProgress(taskId, progress, null, null);
    }

    /**
     * 更新进度和描述
     *
     * @param taskId
     * @param progress
     * @param desc
     * @param customData
     */
    public void updateProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
        // The cache entry always reports BEGIN, together with the progress and description. When
        // customData is given, it is also stored under data as a JSON string.
        Map<String, Object> taskMap = new HashMap<>();
        taskMap.put("status", "BEGIN");
        taskMap.put("progress", progress);
        taskMap.put("desc", desc);
        if (customData != null) {
            // 需要转一下和以前对齐
            String data = SerializationUtils.toJsonString(customData);
            taskMap.put("data", data);
        }
        TaskCache.putTaskMap(taskId, taskMap);
        // Example: progress 40 stops here with the cache updated and the table untouched; progress
        // 100, or anything above, falls through to the database write.
        if (progress < 100) {
            // 进度没到100%时仅缓存，不写数据库
            return;
        }
        // 进度到100%时需要更新状态
        StringBuilder sqlBuffer = new StringBuilder();
        // Stores BEGIN with the final progress, not COMPLETED, and applies no status guard.
        // SimilarTaskHelper calls updateStatus with COMPLETED after this; reversing those two
        // calls would leave the row at BEGIN.
        sqlBuffer.append("UPDATE T_SCH_TASK SET FSTATUS = ? ");
        List<SqlParameter> paraList = new ArrayList<>();
        // 这里状态是BEGIN
        paraList.add(new SqlParameter(":FSTATUS", java.sql.Types.VARCHAR, "BEGIN"));
        sqlBuffer.append(",FPROGRESS = ? ");
        paraList.add(new SqlParameter(":FPROGRESS", java.sql.Types.INTEGER, progress));
        sqlBuffer.append(" WHERE FID = ? ");
        paraList.add(new SqlParameter(":FID", java.sql.Types.VARCHAR, taskId));
        // Unlike updateStatus, a failure is logged and rolled back but not rethrown, so callers
        // cannot tell the write failed.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.execute(Sch_Route, sqlBuffer.toString(), paraList.toArray(new SqlParameter[paraList.size()]));
            } catch (Exception e) {
                log.error(e);
                handle.markRollback();
            }
        }
    }

    /**
     * 查询某个任务状态
     *
     * @param taskId
     * @return
     */
    public TaskInfo get(String taskId) {
        // 优先查缓存
        TaskInfo cacheTaskInfo = TaskCache.getTaskInfo(taskId);
        // A cached entry is returned even if the table has changed since; the database is read
        // only on a cache miss.
        if (cacheTaskInfo != null) {
            return cacheTaskInfo;
        }
        // 缓存没有查询数据库
        final String strSQL = "SELECT t1.FJOBID,t1.FENDTIME,t1.FRUNTIME,t1.FDISPATCHTIME,t1.FJOBTYPE,"
                + "t1.FSTATUSDESC, t1.FDATA,t1.FSTATUS,t1.FPROGRESS,t1.FRUNAT,t1.FID,t1.FSCHEDULEID,"
                + "t2.FERRORREASON,t1.FINSTANCEID,t1.FTRACEID,t1.FAPPID,t1.FGROUPID"
                + " FROM T_SCH_TASK t1 LEFT JOIN T_SCH_ERRORJOB t2 on t1.FID=t2.FTASKID "
                + " WHERE t1.FID= ? ";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FID", java.sql.Types.VARCHAR, taskId);
        // The handler builds a TaskInfo even when no row matches, returning it with no setters
        // called rather than null.
        return DB.query(Sch_Route, strSQL, params, rs -> {
            TaskInfo taskInfo = new TaskInfo();
            // Only the first row is read; the LEFT JOIN to T_SCH_ERRORJOB keeps tasks without an
            // error row and leaves FERRORREASON null for them.
            if (rs.next()) {
                taskInfo.setId(rs.getString("FID"));
                taskInfo.setData(rs.getString("FDATA"));
                // Nullable timestamps are converted to epoch milliseconds only when present,
                // leaving the TaskInfo fields unset otherwise.
                if (rs.getTimestamp("FDISPATCHTIME") != null) {
                    taskInfo.setDispachTime(rs.getTimestamp("FDISPATCHTIME").getTime());
                }
                if (rs.getTimestamp("FENDTIME") != null) {
                    taskInfo.setEndTime(rs.getTimestamp("FENDTIME").getTime());
                }
                if (rs.getTimestamp("FRUNTIME") != null) {
                    taskInfo.setRunTime(rs.getTimestamp("FRUNTIME").getTime());
                }
                if (rs.getString("FJOBID") != null) {
                    taskInfo.setJobId(rs.getString("FJOBID"));
                }
                if (rs.getString("FSCHEDULEID") != null) {
                    taskInfo.setScheduleId(rs.getString("FSCHEDULEID"));
                }
                // JDBC getInt and getLong return 0 for SQL NULL, so a missing progress or group id
                // reads as 0.
                taskInfo.setProgress(rs.getInt("FPROGRESS"));
                taskInfo.setRunAt(rs.getString("FRUNAT"));
                taskInfo.setStatus(rs.getString("FSTATUS"));
                if (rs.getString("FERRORREASON") != null) {
                    taskInfo.setFailureReason(rs.getString("FERRORREASON"));
                }
                taskInfo.setInstanceId(rs.getString("FINSTANCEID"));
                taskInfo.setTraceId(rs.getString("FTRACEID"));
                taskInfo.setGroupId(rs.getLong("FGROUPID"));
            }
            return taskInfo;
        });
    }

    /**
     * Mirrors a task status onto the T_SCH_RETRYJOB row keyed by the task's FSCHEDULEID and
     * FNUMBER, and stamps FLATESTEXECUTIONTIME. It writes '0' for BEGIN, '2' for COMPLETED and '1'
     * otherwise. Any status other than BEGIN, COMPLETED or FAILED, READY and SKIP included, is
     * first treated as FAILED.
     */
    public void RetryJobStatusUpdate(String taskId, String status) {
        // 状态值允许的范围是：BEGIN-执行中、COMPLETED -执行完成 、FAILED-执行失败
        if (!status.equals("FAILED")
                && !status.equals("COMPLETED")
                && !status.equals("BEGIN")) {
            // 其他都需要记录为失败
            status = "FAILED";
        }
        Map<String, Object> retryJobData = new HashMap<>();
        Map<String, Object> taskData = new HashMap<>();
        List<String> beforeStatus = new ArrayList<>();

        // 首先获取调度计划id和任务类型定义编码
        SqlParameter[] taskPrams = new SqlParameter[1];
        taskPrams[0] = new SqlParameter(":FID", java.sql.Types.VARCHAR, taskId);
        String taskSqlTemp = "SELECT FSCHEDULEID,FNUMBER,FGROUPID,FSTATUS FROM T_SCH_TASK WHERE FID = ?";
        // The task row must exist: with no row groupId stays absent and the unboxing cast below
        // throws NullPointerException. String.valueOf turns a missing id into the text null.
        DB.query(DBRoute.basedata, taskSqlTemp, taskPrams, rs -> {
            while (rs.next()) {
                taskData.put("number", rs.getString("FNUMBER"));
                taskData.put("scheduleId", rs.getString("FSCHEDULEID"));
                taskData.put("groupId", rs.getLong("FGROUPID"));
            }
            return taskData;
        });
        String scheduleId = String.valueOf(taskData.get("scheduleId"));
        String jobId = String.valueOf(taskData.get("number"));
        // groupId为0的情况下直接更新状态即可
        if ((long) taskData.get("groupId") ==0) {
            // Ungrouped tasks (group id 0) write the mapped code directly; params[0] is filled
            // last but still binds the first placeholder, FSTATUS.
            SqlParameter[] params = new SqlParameter[4];
            params[1] = new SqlParameter(":FLATESTEXECUTIONTIME", java.sql.Types.TIMESTAMP,
                    new Timestamp(System.currentTimeMillis()));
            params[2] = new SqlParameter(":FSCHEDULEID", java.sql.Types.VARCHAR, scheduleId);
            params[3] = new SqlParameter(":FJOBID", java.sql.Types.VARCHAR, jobId);
            String taskSql = "UPDATE T_SCH_RETRYJOB SET FSTATUS = ?,FLATESTEXECUTIONTIME = ? WHERE FSCHEDULEID = ? AND FJOBID = ?";
            // 需要把任务状态更新到调度计划表
            if (status.equals("COMPLETED"))
                params[0] = new SqlParameter(":FSTATUS", java.sql.Types.VARCHAR, "2");
            else if (status.equals("BEGIN"))
                params[0] = new SqlParameter(":FSTATUS", java.sql.Types.VARCHAR, "0");
            else
                params[0] = new SqlParameter(":FSTATUS", java.sql.Types.VARCHAR, "1");
            DB.update(DBRoute.basedata, taskSql, params);
            return;
        }
        // 获取同组任务的全部之前状态
        SqlParameter[] statusPrams = new SqlParameter[2];
        // Collects the status of every task sharing this schedule and group, this one included.
        statusPrams[0] = new SqlParameter(":FSCHEDULEID", java.sql.Types.VARCHAR, taskData.get("scheduleId"));
        statusPrams[1] = new SqlParameter(":FGROUPID", java.sql.Types.VARCHAR, taskData.get("groupId"));
        String statusSqlTemp = "SELECT FSCHEDULEID,FNUMBER,FGROUPID,FSTATUS FROM T_SCH_TASK WHERE FSCHEDULEID = ? AND FGROUPID = ?";
        DB.query(DBRoute.basedata, statusSqlTemp, statusPrams, rs -> {
            while (rs.next()) {
                beforeStatus.add(rs.getString("FSTATUS"));
            }
            return beforeStatus;
        });
        // 根据调度计划id和任务类型定义查询任务定义中的信息，判断是不是需要重试
        SqlParameter[] retryJobParams = new SqlParameter[2];
        retryJobParams[0] = new SqlParameter(":FSCHEDULEID", java.sql.Types.VARCHAR, scheduleId);
        retryJobParams[1] = new SqlParameter(":FJOBID", java.sql.Types.VARCHAR, jobId);

        String sql = "SELECT FBATCHTIME,FGROUPID ,FRETRYTIME ,FRUNMODE,FTASKINFO FROM T_SCH_RETRYJOB  WHERE FSCHEDULEID = ? AND FJOBID = ?";
        DB.query(DBRoute.basedata, sql, retryJobParams, rs -> {
            while (rs.next()) {
                retryJobData.put("batchtime", rs.getInt("FBATCHTIME"));
                retryJobData.put("groupid", rs.getLong("FGROUPID"));
                retryJobData.put("retrytime", rs.getInt("FRETRYTIME"));
                retryJobData.put("routemode", rs.getString("FRUNMODE"));
                retryJobData.put("jobinfo", rs.getString("FTASKINFO"));
            }
            return retryJobData;
        });
        // Without a retry-job row there is nothing to update.
        if (retryJobData.size() == 0) {
            return;
        }
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":FLATESTEXECUTIONTIME", java.sql.Types.TIMESTAMP,
                new Timestamp(System.currentTimeMillis()));
        params[1] = new SqlParameter(":FSCHEDULEID", java.sql.Types.VARCHAR, scheduleId);
        params[2] = new SqlParameter(":FJOBID", java.sql.Types.VARCHAR, jobId);
        // 重试时 更改为可执行状态
        if (status.equals("BEGIN") && (int) retryJobData.get("retrytime") > 0) {
            // A started task that still has retries left (FRETRYTIME above 0) is marked '0'; every
            // other case starts from '1'.
            String taskSql = "UPDATE T_SCH_RETRYJOB SET FSTATUS = '0',FLATESTEXECUTIONTIME = ? WHERE FSCHEDULEID = ? AND FJOBID = ?";
            DB.update(DBRoute.basedata, taskSql, params);
        } else {
            String taskSql = "UPDATE T_SCH_RETRYJOB SET FSTATUS = '1' ,FLATESTEXECUTIONTIME = ? WHERE FSCHEDULEID = ? AND FJOBID = ?";
            // 运行模式为1或2时，同组任务需影响结束状态
            if (retryJobData.get("routemode").equals("2") || retryJobData.get("routemode").equals("1")) {
                // In run modes 1 and 2 the row reaches '2' only when the group has exactly
                // FBATCHTIME tasks and each status contains COMPLETED. Example with FBATCHTIME 3:
                // three COMPLETED rows give '2'; two rows, or three with one BEGIN, keep '1'.
                boolean end = true;
                if (status.equals("COMPLETED")) {
                    // 如果一组任务全部完成更新 主任务完成
                    if (beforeStatus.size() == (int) retryJobData.get("batchtime")) {
                        for (int j = 0; j < beforeStatus.size(); j++) {
                            if (!beforeStatus.get(j).contains("COMPLETED")) {
                                end = false;
                                break;
                            }
                        }
                    } else {
                        end = false;
                    }
                    if (end) {
                        taskSql = "UPDATE T_SCH_RETRYJOB SET FSTATUS = '2',FLATESTEXECUTIONTIME = ? WHERE FSCHEDULEID = ? AND FJOBID = ?";
                    }
                }
            } else if (status.equals("COMPLETED")) {
                StringBuilder sqlBuilder = new StringBuilder();
                // In other run modes a COMPLETED task sets '2' at once. FRETRYTIME is reset to the
                // retry count from the FTASKINFO JSON, concatenated into the SQL as an int
                // literal.
                JobInfo jobInfo = JSON.parseObject(String.valueOf(retryJobData.get("jobinfo")), JobInfo.class);
                int retryTime = jobInfo.getRetryTime();
                taskSql = sqlBuilder.append("UPDATE T_SCH_RETRYJOB SET FSTATUS = '2'," + "FLATESTEXECUTIONTIME = ?").append(", FRETRYTIME = ").append(retryTime).append("  WHERE FSCHEDULEID = ? AND FJOBID = ?").toString();
            }
            DB.update(DBRoute.basedata, taskSql, params);
        }
    }

    /**
     * 更新执行任务的时间
     *
     * @param taskId
     * @param runTime
     */
    public void updateRuntime(String taskId, long runTime) {

        // Writes FRUNTIME from epoch milliseconds in a new transaction. The cache is not touched,
        // and failures are logged and rolled back without rethrowing.
        StringBuilder sqlBuffer = new StringBuilder();
        sqlBuffer.append("UPDATE T_SCH_TASK SET FRUNTIME = ? ");
        List<SqlParameter> paraList = new ArrayList<>();
        paraList.add(new SqlParameter(":FRUNTIME", java.sql.Types.TIMESTAMP, new Timestamp(runTime)));
        sqlBuffer.append(" WHERE FID = ? ");
        paraList.add(new SqlParameter(":FID", java.sql.Types.VARCHAR, taskId));

        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.execute(Sch_Route, sqlBuffer.toString(), paraList.toArray(new SqlParameter[paraList.size()]));
            } catch (Exception e) {
                log.error(e);
                handle.markRollback();
            }
        }
    }
}
