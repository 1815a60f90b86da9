// Stand-in for the gantt module's context of one gantt build, kept in the page cache.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttBuildContext {
    private String pageId;
    private String entityId;
    // The group (resource row) field of the tasks, "<entry>.<field>" for an entry field.
    private String taskUpFlag;
    private final GanttViewSchemeModel mGanttViewSchemModel = new GanttViewSchemeModel();
    private final GanttPreModel preModel = new GanttPreModel();

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getTaskUpFlag() {
        return taskUpFlag;
    }

    public void setTaskUpFlag(String taskUpFlag) {
        this.taskUpFlag = taskUpFlag;
    }

    public GanttViewSchemeModel getmGanttViewSchemModel() {
        return mGanttViewSchemModel;
    }

    public GanttPreModel getPreModel() {
        return preModel;
    }
}
