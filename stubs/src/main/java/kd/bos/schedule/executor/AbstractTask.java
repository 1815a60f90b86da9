// Stand-in for the platform's base class of scheduled tasks.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    protected String taskId;
    private boolean stopped;

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    // Marks the task stopped; the run itself goes on.
    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
