/*
 * Callbacks for a similar-project calculation that drive its scheduler task through ScheduleDao
 * and update the calculation log and the pmpd_smlarprojrecs record. hasBeginning and hasRunning
 * report the start and progress of the calculation. hasComplete finishes the record by saving,
 * submitting and auditing it, while hasCompeleteNoResult stores the error message and deletes the
 * record. Each call builds a fresh ScheduleDao, which holds no instance state.
 */
package kd.pmc.pmps.business.task.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmps.business.task.model.TaskRunTimeInfo;

public class SimilarTaskHelper {

    private static final Log log = LogFactory.getLog(SimilarTaskHelper.class);

    private static ScheduleDao getScheduleDao() {
        return new ScheduleDao();
    }

    /**
     * 计算没有结果
     * @param rInfo
     * @param errorMsg
     */
    public static void hasCompeleteNoResult(TaskRunTimeInfo rInfo,String errorMsg) {
        String taskid = rInfo.getTaskid();
        ScheduleDao taskDao = getScheduleDao();
        Map<String, Object> customData = new HashMap<>();
        customData.put("msg", errorMsg);
        // updateProgress at 100 writes BEGIN to the task row, so it must come before updateStatus
        // COMPLETED, which also clears the cached entry. The error text goes into both the
        // description and the custom data under msg.
        taskDao.updateProgress(taskid, 100, errorMsg, customData);
        taskDao.updateStatus(taskid, "COMPLETED");
        // Clears the calculation result id and stores the error text in this task's log entry,
        // then marks the calculation log with status B.
        DB.execute(DBRoute.of("pmc"),
                "update t_pmpd_calcsplogentry "
                        + "set fcalresultid = '',fcalresult = ? "
                        + "where fid = ? and ftaskid = ?",
                new Object[] {errorMsg, rInfo.getCallogid(), taskid});
        DB.execute(DBRoute.of("pmc"), "update t_pmpd_calcsmlplog set fcalstatus = 'B' where fid = ? ",
                new Object[] {rInfo.getCallogid()});
        DynamicObject detailObject = rInfo.getDetailObject();
        //这个先直接删除明细单据
        DeleteServiceHelper.delete(detailObject.getDataEntityType(),
                new Object[] {detailObject.getPkValue()});
    }

    /**
     * 计算完成回调
     * @param rInfo
     */
    public static void hasComplete(TaskRunTimeInfo rInfo)
    {
        String taskId = rInfo.getTaskid();
        String msg = ResManager.loadKDString("任务进度计算完成。", "SimilarTaskHelper_0", "mmc-pmpd-business");
        ScheduleDao taskDao = getScheduleDao();
        taskDao.updateProgress(taskId, 100, msg, null);
        taskDao.updateStatus(taskId, "COMPLETED");
        DynamicObject detailObject = rInfo.getDetailObject();
        //更新一些信息
        detailObject.set("calendtime", System.currentTimeMillis());
        DB.execute(DBRoute.of("pmc"), "update t_pmpd_calcsmlplog set fcalstatus = 'B' where fid = ? ",
                new Object[] {rInfo.getCallogid()});
        //更新数据 并且提交
        SaveServiceHelper.save(new DynamicObject[] {detailObject});
        //执行提交跟审核
        OperationServiceHelper.executeOperate("submit", "pmpd_smlarprojrecs",
                new DynamicObject[] {detailObject}, OperateOption.create());
        OperationServiceHelper.executeOperate("audit", "pmpd_smlarprojrecs",
                new DynamicObject[] {detailObject}, OperateOption.create());
    }

    /**
     * 计算进行中，更新进度描述和执行时间
     * @param rInfo
     * @param msg
     */
    public static void hasRunning(TaskRunTimeInfo rInfo, String msg)
    {
        String taskId = rInfo.getTaskid();
        ScheduleDao taskDao = getScheduleDao();
        // Progress 0 stays in the cache only; the run time goes to the table through
        // updateRuntime.
        taskDao.updateProgress(taskId, 0, msg, null);
        taskDao.updateRuntime(taskId, System.currentTimeMillis());
    }

    /**
     * 计算开始回调
     * @param rInfo
     */
    public static void hasBeginning(TaskRunTimeInfo rInfo)
    {
        String msg = ResManager.loadKDString("任务进度计算开始。", "SimilarTaskHelper_1", "mmc-pmpd-business");
        String taskId = rInfo.getTaskid();
        ScheduleDao taskDao = getScheduleDao();
        // The BEGIN write only succeeds from READY, SCHEDULED or ABORTED; the cache then gets
        // progress 0 and the start message whatever updateStatus returned.
        taskDao.updateStatus(taskId, "BEGIN");
        taskDao.updateProgress(taskId, 0, msg, null);
        //记录开始时间
        DynamicObject detailObject = rInfo.getDetailObject();
        // Set on the in-memory record only; nothing in this method saves it.
        detailObject.set("calbegintime", System.currentTimeMillis());
    }
}
