/*
 * Scheduled task that refreshes the reported work hours on work-hour estimate report bills. It
 * delegates all the work to WorkHourHelper.updateReportWorkHour and logs a line before and after
 * the call.
 */
package kd.pmc.pmpd.business.job;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.pmc.pmpd.business.workhour.WorkHourHelper;

/**
 * @description: 自动更新工时预估汇报单中的汇报工时
 *  <br>
 */
public class HourEstimateReportHourScheduleTask extends AbstractTask {

  private static final Log log = LogFactory.getLog(HourEstimateReportHourScheduleTask.class);
  
  @Override
  public void execute(RequestContext requestContext, Map<String, Object> map)
      throws KDException {
    log.info("开始更新工时汇报单汇报工时....");
    // Any exception from the update skips the end log and reaches the scheduler.
    WorkHourHelper.updateReportWorkHour();
    log.info("结束更新工时汇报单汇报工时....");
  }
}
