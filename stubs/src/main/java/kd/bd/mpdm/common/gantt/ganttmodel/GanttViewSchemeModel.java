// Stand-in for the gantt module's view scheme: the shown time window and the summary switch.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttViewSchemeModel {
    private Long start;
    private Long end;
    private boolean summaryShow;

    public Long getStart() {
        return start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public boolean isSummaryShow() {
        return summaryShow;
    }

    public void setSummaryShow(boolean summaryShow) {
        this.summaryShow = summaryShow;
    }
}
