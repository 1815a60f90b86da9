// Stand-in for the platform's task cache: task state maps kept in memory by task id.
package kd.bos.schedule.dao.dbImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.TaskInfo;

public class TaskCache {
    private static final Map<String, Map<String, Object>> CACHE = new ConcurrentHashMap<>();

    // Later puts add to and overwrite what earlier puts left.
    public static void putTaskMap(String taskId, Map<String, Object> taskMap) {
        CACHE.computeIfAbsent(taskId, k -> new HashMap<>()).putAll(taskMap);
    }

    public static void clearCache(String taskId) {
        CACHE.remove(taskId);
    }

    public static TaskInfo getTaskInfo(String taskId) {
        Map<String, Object> map = CACHE.get(taskId);
        if (map == null) {
            return null;
        }
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        info.setStatus((String) map.get("status"));
        info.setData((String) map.get("data"));
        if (map.get("progress") != null) {
            info.setProgress((Integer) map.get("progress"));
        }
        if (map.get("runTime") != null) {
            info.setRunTime((Long) map.get("runTime"));
        }
        return info;
    }
}
