/*
 * Wraps platform data services for the scheduling entities named by the constants. It loads a
 * schedule, or a record of any entity, by number, saves a schedule, and builds empty objects from
 * entity metadata. Every method is static and keeps no state, so callers can combine them in any
 * order.
 */
package kd.pmc.pmps.business.task.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TaskHelper {

    public static final String SCH_SCHEDULE = "sch_schedule";

    public static final String SCH_JOB = "sch_job";

    public static final String SCH_TASKDEFINE = "sch_taskdefine";

    /**
     * 根据编号获取任务信息
     * @param number 任务编号
     * @return 任务对象
     */
    public static DynamicObject querySchedule(String number) {
        // Only the listed schedule fields are selected. The match is on exact equality of number.
        return BusinessDataServiceHelper.loadSingle(SCH_SCHEDULE, "status,starttime,endtime,plan,repeatmode,cyclenum",new QFilter("number", "=", number).toArray());
    }

    /**
     * 根据编号获取任务信息
     * @param number 任务编号
     * @return 任务对象
     */
    public static DynamicObject queryTaskObj(String entityName,String number) {
        // Selects only id, name and number from whichever entity is passed in.
        return BusinessDataServiceHelper.loadSingle(entityName, "id,name,number",new QFilter("number", "=", number).toArray());
    }

    public static OperationResult saveSchedule(DynamicObject dynamicObject)
    {
        return SaveServiceHelper.saveOperate(SCH_SCHEDULE,new DynamicObject[]{dynamicObject},OperateOption.create());
    }

    public static DynamicObject createSchedule()
    {
        return createTaskObj(SCH_SCHEDULE);
    }

    public static DynamicObject createJob()
    {
        return createTaskObj(SCH_JOB);
    }

    /**
     * Builds an unsaved object from the cached metadata type of the given entity. It is persisted
     * only when it is handed to a save call such as saveSchedule.
     */
    public static DynamicObject createTaskObj(String entityName)
    {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
