// Stand-in for the gantt module's row of a gantt (JSON bean).
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttRowDataModel {
    private String dataModelType;

    public String getDataModelType() {
        return dataModelType;
    }

    public void setDataModelType(String dataModelType) {
        this.dataModelType = dataModelType;
    }
}
