// Stand-in for the platform's state of one scheduler task (times in epoch millis, 0 = not set).
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private String data;
    private long dispachTime;
    private long endTime;
    private long runTime;
    private String jobId;
    private String scheduleId;
    private int progress;
    private String runAt;
    private String status;
    private String failureReason;
    private String instanceId;
    private String traceId;
    private long groupId;

    public void setId(String id) {
        this.id = id;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDispachTime(long dispachTime) {
        this.dispachTime = dispachTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getRunTime() {
        return runTime;
    }

    public void setRunTime(long runTime) {
        this.runTime = runTime;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setRunAt(String runAt) {
        this.runAt = runAt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }
}
