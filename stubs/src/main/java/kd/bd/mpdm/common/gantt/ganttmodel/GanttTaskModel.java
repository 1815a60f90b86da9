// Stand-in for the gantt module's task bar of a gantt (JSON bean).
package kd.bd.mpdm.common.gantt.ganttmodel;

/**
 * This stub keeps only eight task-bar fields, each with a plain getter and setter and no defaults
 * or checks.
 */
public class GanttTaskModel {
    private String dataModelType;
    private String ganttType;
    private Long startDate;
    private Long endDate;
    private String taskEntryId;
    private String starttimeToField;
    private String endtimeToField;
    private String metaKey;

    public String getDataModelType() {
        return dataModelType;
    }

    public void setDataModelType(String dataModelType) {
        this.dataModelType = dataModelType;
    }

    public String getGanttType() {
        return ganttType;
    }

    public void setGanttType(String ganttType) {
        this.ganttType = ganttType;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public String getTaskEntryId() {
        return taskEntryId;
    }

    public void setTaskEntryId(String taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    public String getStarttimeToField() {
        return starttimeToField;
    }

    public void setStarttimeToField(String starttimeToField) {
        this.starttimeToField = starttimeToField;
    }

    public String getEndtimeToField() {
        return endtimeToField;
    }

    public void setEndtimeToField(String endtimeToField) {
        this.endtimeToField = endtimeToField;
    }

    public String getMetaKey() {
        return metaKey;
    }

    public void setMetaKey(String metaKey) {
        this.metaKey = metaKey;
    }
}
