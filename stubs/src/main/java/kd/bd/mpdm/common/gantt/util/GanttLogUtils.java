// Stand-in for the gantt module's operation log: each entry is a record of stand-in entity mpdm_gantt_log.
package kd.bd.mpdm.common.gantt.util;

import java.util.Date;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * In this stub saveLog writes each entry at once as one record, stamped with the current user and
 * time.
 */
public class GanttLogUtils {
    public static void saveLog(GanttLogModel model) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mpdm_gantt_log");
        log.set("businessobj", model.getBusinessObj());
        log.set("billno", model.getBillNo());
        log.set("billformid", model.getBillFormId());
        log.set("number", model.getNumber());
        log.set("name", model.getName());
        log.set("result", model.getResult());
        log.set("failcause", model.getFailCause());
        log.set("beforecontent", model.getBeforeContent());
        log.set("aftercontent", model.getAfterContent());
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
