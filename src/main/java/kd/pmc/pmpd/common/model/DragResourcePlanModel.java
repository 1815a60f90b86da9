/*
 * Mutable holder passed through the steps that handle a Gantt drag of a resource plan. The event
 * data are set first, then each step stores its results there, such as the target resource, the
 * move distance and the plans to recalculate. It has no behaviour of its own. Fields start null,
 * zero or false until a step sets them, except the three final members, which are created with the
 * object.
 */
package kd.pmc.pmpd.common.model;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 甘特图拖拽编制计划的模型：拖拽事件解析出的数据及各步骤的中间结果
 */
public class DragResourcePlanModel {
    private GanttTaskModel taskModel;
    private GanttRowDataModel rowDataModel;
    private String dataModelType;
    private String targetDataModelType;
    private String ganttType;
    private String targetGanttType;
    private String targetGroupId;
    /**
     * Boxed, so either may be null when no time was given; unboxing a null from the getter into a
     * long throws.
     */
    private Long startTime;
    private Long endTime;
    private GanttBuildContext context;
    /**
     * 分组（资源）字段
     */
    private String groupToField;
    /**
     * 拖拽的任务（分录）id
     */
    private String taskId;
    private String startTimeToField;
    private String endTimeToField;
    private String metaKey;
    /**
     * Primitive, so an unset id reads 0.
     */
    private long mainId;
    private String entryTag;
    /**
     * 分组字段是否在分录上
     */
    private boolean entryGroup;
    private DynamicObject resourcePlanDyn;
    private boolean isSectionTimeField;
    /**
     * 目标资源 id 及其数据
     */
    private String groupId;
    private DynamicObject groupObj;
    /**
     * 移动的毫秒数及整天数
     */
    private long moveTime;
    /**
     * Set separately from moveTime; nothing here derives one from the other.
     */
    private int moveDay;
    private DynamicObject noseToTailDyn;
    /**
     * 需重算工时的编制计划单号
     */
    private final List<String> resourcePlanList = new ArrayList<>();
    /**
     * 首尾相连、随之移动的编制计划
     */
    private final List<DynamicObject> relatedResourcePlanList = new ArrayList<>();
    /**
     * Created once with all four constructor arguments null; it is handed out by reference and
     * cannot be replaced, so all work on it lands in this one instance.
     */
    private final GanttLogModel ganttLogModel = new GanttLogModel(null, null, null, null);

    public void setTaskModel(GanttTaskModel taskModel) {
        this.taskModel = taskModel;
    }

    public void setRowDataModel(GanttRowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    public void setDataModelType(String dataModelType) {
        this.dataModelType = dataModelType;
    }

    public void setTargetDataModelType(String targetDataModelType) {
        this.targetDataModelType = targetDataModelType;
    }

    public String getGanttType() {
        return ganttType;
    }

    public void setGanttType(String ganttType) {
        this.ganttType = ganttType;
    }

    public String getTargetGanttType() {
        return targetGanttType;
    }

    public void setTargetGanttType(String targetGanttType) {
        this.targetGanttType = targetGanttType;
    }

    public void setTargetGroupId(String targetGroupId) {
        this.targetGroupId = targetGroupId;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public void setContext(GanttBuildContext context) {
        this.context = context;
    }

    public String getGroupToField() {
        return groupToField;
    }

    public void setGroupToField(String groupToField) {
        this.groupToField = groupToField;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getStartTimeToField() {
        return startTimeToField;
    }

    public void setStartTimeToField(String startTimeToField) {
        this.startTimeToField = startTimeToField;
    }

    public String getEndTimeToField() {
        return endTimeToField;
    }

    public void setEndTimeToField(String endTimeToField) {
        this.endTimeToField = endTimeToField;
    }

    public void setMetaKey(String metaKey) {
        this.metaKey = metaKey;
    }

    public void setMainId(long mainId) {
        this.mainId = mainId;
    }

    public String getEntryTag() {
        return entryTag;
    }

    public void setEntryTag(String entryTag) {
        this.entryTag = entryTag;
    }

    public boolean getEntryGroup() {
        return entryGroup;
    }

    /**
     * Primitive, so it reads false until a step sets it.
     */
    public void setEntryGroup(boolean entryGroup) {
        this.entryGroup = entryGroup;
    }

    public DynamicObject getResourcePlanDyn() {
        return resourcePlanDyn;
    }

    /**
     * Stores the reference as given, so the drag steps and this model share one plan object.
     */
    public void setResourcePlanDyn(DynamicObject resourcePlanDyn) {
        this.resourcePlanDyn = resourcePlanDyn;
    }

    public boolean getIsSectionTimeField() {
        return isSectionTimeField;
    }

    public void setIsSectionTimeField(boolean isSectionTimeField) {
        this.isSectionTimeField = isSectionTimeField;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public DynamicObject getGroupObj() {
        return groupObj;
    }

    public void setGroupObj(DynamicObject groupObj) {
        this.groupObj = groupObj;
    }

    /**
     * Milliseconds, e.g. a one-day move is 86,400,000.
     */
    public long getMoveTime() {
        return moveTime;
    }

    public void setMoveTime(long moveTime) {
        this.moveTime = moveTime;
    }

    public int getMoveDay() {
        return moveDay;
    }

    public void setMoveDay(int moveDay) {
        this.moveDay = moveDay;
    }

    public DynamicObject getNoseToTailDyn() {
        return noseToTailDyn;
    }

    public void setNoseToTailDyn(DynamicObject noseToTailDyn) {
        this.noseToTailDyn = noseToTailDyn;
    }

    /**
     * Returns the live list; there is no setter, so plan numbers are added through this reference
     * and stay for the life of the model.
     */
    public List<String> getResourcePlanList() {
        return resourcePlanList;
    }

    /**
     * Same live-list rule as getResourcePlanList, holding plan objects rather than numbers.
     */
    public List<DynamicObject> getRelatedResourcePlanList() {
        return relatedResourcePlanList;
    }

    public GanttLogModel getGanttLogModel() {
        return ganttLogModel;
    }
}
