// Stand-in for the gantt module's helpers of gantt commands.
package kd.bd.mpdm.common.gantt.util;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

public class GanttCommandUtils {
    public static String getBillNo(DynamicObject obj) {
        return obj.getString("billno");
    }

    public static String getBillName(DynamicObject obj) {
        return obj.getString(obj.getDynamicObjectType().getProperties().containsKey("name") ? "name" : "billno");
    }

    public static long getIdJundeNull(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }

    // The group entity of the data source row of that data model type, among the page's task entities (comma-separated).
    public static String getTaskUpEntityNumber(DynamicObject dataSource, String taskEntityIds, String dataModelType) {
        for (DynamicObject row : dataSource.getDynamicObjectCollection("entryentity")) {
            if (dataModelType.equals(row.getString("datamodeltype"))
                    && (taskEntityIds == null || Arrays.asList(taskEntityIds.split(",")).contains(row.getString("taskentity")))) {
                return row.getString("groupentity");
            }
        }
        return null;
    }
}
