// Stand-in for the gantt module's access to what a gantt page keeps in its page cache.
package kd.bd.mpdm.common.gantt.util;

import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;

public class GanttCacheUtils {
    // Values of one data model type are kept under the type followed by the key.
    public static String getCacheWithDataModel(IPageCache pageCache, String dataModelType, String key) {
        return pageCache.get(dataModelType + key);
    }

    public static Object getCacheBigObjectWithDataModel(IPageCache pageCache, String dataModelType, String key) {
        return pageCache.getBigObject(dataModelType + key);
    }

    public static String getCache(IPageCache pageCache, String key) {
        return pageCache.get(key);
    }

    public static Object getCacheBigObject(String pageId, String key) {
        return SessionManager.getCurrent().getView(pageId).getPageCache().getBigObject(key);
    }
}
