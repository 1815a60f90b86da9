// Stand-in for the gantt module's interface of a summary-row service.
package kd.bd.mpdm.common.gantt.service;

import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;

public interface GanttSummaryDataService {
    Map<String, Object> assemSummaryData(GanttBuildContext context);
}
