// Stand-in for the gantt module's data helpers.
package kd.bd.mpdm.common.gantt.util;

import kd.bos.form.IPageCache;

public class GanttDataUtils {
    public static String getMainDataModelType(IPageCache pageCache) {
        return pageCache.get("mainDataModelType");
    }
}
