// Stand-in for the gantt module's general helpers.
package kd.bd.mpdm.common.gantt.util;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;

public class GanttUtils {
    // The field that puts a task on its group (resource) row.
    public static String getTaskUpFlag(GanttBuildContext context) {
        return context.getTaskUpFlag();
    }
}
