/*
 * Scheduled job that reads the fixed job-parameter record for month-hour calculation into a map
 * and hands it to AutoCalMonthHourTaskHelper.calMonthHour.
 */
package kd.pmc.pmpd.resourceplan.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AutoCalMonthHourTask extends AbstractTask {

    private static final Long JOBPARAMID = 1541306945527403520L;
    private static final String taskplanEntity = "pmpd_schjobparams";
    private static final String FILTERSTR = "filterstr";
    private static final String ISCURMONTH = "iscurmonth";
    private static final String FIXED = "fixed";
    private static final String NOTFIXED = "notfixed";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The job ignores the scheduler's own parameter map and always uses the stored parameter
        // record.
        AutoCalMonthHourTaskHelper.calMonthHour(getJobParams());
    }

    private Map<String, Object> getJobParams() {
        // Each filter condition is read from the record's "_tag" field as a JSON string.
        // iscurmonth stays a Boolean, which calMonthHour reads back through toString.
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(JOBPARAMID, taskplanEntity);
        Map<String, Object> rsMap = new HashMap<>(2);
        rsMap.put(ISCURMONTH, taskObj.getBoolean(ISCURMONTH));
        rsMap.put(FILTERSTR,taskObj.getString(FILTERSTR + "_tag"));
        rsMap.put(FIXED,taskObj.getString(FIXED + "_tag"));
        rsMap.put(NOTFIXED, taskObj.getString(NOTFIXED + "_tag"));
        return rsMap;
    }
}
