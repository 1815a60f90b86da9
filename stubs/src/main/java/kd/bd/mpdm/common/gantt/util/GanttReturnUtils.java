// Stand-in for the gantt module's builders of results returned to the gantt page.
package kd.bd.mpdm.common.gantt.util;

import java.util.HashMap;
import java.util.Map;

public class GanttReturnUtils {
    public static Map<String, Object> getSummaryNullResult() {
        Map<String, Object> result = new HashMap<>();
        result.put("body", new HashMap<String, Object>());
        return result;
    }
}
