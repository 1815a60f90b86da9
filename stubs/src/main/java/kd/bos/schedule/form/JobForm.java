// Stand-in for the platform's job progress form: runs the job at once, then calls the close callback.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import standin.TaskRunner;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        JobInfo job = info.getJobInfo();
        TaskRunner.run(job.getTaskClassName(), job.getParams());
        CloseCallBack callBack = info.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), null));
        }
    }
}
