/*
 * Holds the mutable context passed between the steps of one similar-project run. It carries
 * identifiers fixed at creation: task, entity name, record id, log id and organisation. It also
 * carries a stop flag that any holder can raise. Later steps fill in and read the query filters,
 * the source rows and the detail object. No method validates or copies the values it is given.
 */
package kd.pmc.pmps.business.task.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class TaskRunTimeInfo
{
    private String taskid;

    private String entityObjectid;

    private  long entityid;

    private long callogid;

    private long orgid;

    /**
     * Starts as false. SimilarProjectSchedule ends its step loop as soon as this becomes true.
     */
    private boolean isStop=false;

    /**
     * Stays null until PrepareExcuteDataStep stores its filter list here.
     */
    private List<QFilter> qFilters;

    /**
     * This field and detailObject are package-private, so other classes in this package can reach
     * them without the accessors.
     */
    DynamicObjectCollection entityObjects;

    DynamicObject detailObject;

    /**
     * @param taskid 任务定义编号
     */
    public TaskRunTimeInfo(String taskid, String entityObjectid, long entityid, long callogid,long orgid)
    {
        this.taskid = taskid;
        this.entityObjectid = entityObjectid;
        this.entityid = entityid;
        this.callogid = callogid;
        this.orgid = orgid;
    }

    /**
     * Leaves taskid and entityObjectid null and orgid at zero.
     */
    public TaskRunTimeInfo(long callogid, long entityid)
    {

        this.callogid = callogid;
        this.entityid = entityid;
    }

    public String getTaskid()
    {
        return taskid;
    }

    public void setTaskid(String taskid)
    {
        this.taskid = taskid;
    }

    public String getEntityObjectid()
    {
        return entityObjectid;
    }

    public long getEntityid()
    {
        return entityid;
    }

    public long getCallogid()
    {
        return callogid;
    }

    public void setCallogid(long callogid)
    {
        this.callogid = callogid;
    }

    public long getOrgid()
    {
        return orgid;
    }

    public void setOrgid(long orgid)
    {
        this.orgid = orgid;
    }

    public boolean isStop()
    {
        return isStop;
    }

    public void setStop(boolean stop)
    {
        isStop = stop;
    }

    public List<QFilter> getqFilters()
    {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters)
    {
        this.qFilters = qFilters;
    }

    public DynamicObjectCollection getEntityObjects()
    {
        return entityObjects;
    }

    public void setEntityObjects(DynamicObjectCollection entityObjects)
    {
        this.entityObjects = entityObjects;
    }

    public DynamicObject getDetailObject()
    {
        return detailObject;
    }

    public void setDetailObject(DynamicObject detailObject)
    {
        this.detailObject = detailObject;
    }
}
