// Stand-in for the gantt module's display settings: the time unit of one cell (month, week, day, hour).
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttPreModel {
    private String cellUnitType;

    public String getCellUnitType() {
        return cellUnitType;
    }

    public void setCellUnitType(String cellUnitType) {
        this.cellUnitType = cellUnitType;
    }
}
