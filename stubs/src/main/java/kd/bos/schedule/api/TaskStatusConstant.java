// Stand-in for the platform's scheduler task statuses.
package kd.bos.schedule.api;

public class TaskStatusConstant {
    public static final String READY = "READY";
    public static final String SCHEDULED = "SCHEDULED";
    public static final String ABORTED = "ABORTED";
    public static final String BEGIN = "BEGIN";
    public static final String COMPLETED = "COMPLETED";
    public static final String SKIP = "SKIP";
    public static final String FAILED = "FAILED";

    public static boolean isEnd(String status) {
        return COMPLETED.equals(status) || ABORTED.equals(status) || FAILED.equals(status) || SKIP.equals(status);
    }
}
