/*
 * Fluent builder that fills one JobFormInfo through its setters and hands it back from build.
 */
package kd.pmc.pmpd.common.bigtask;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 后台任务进度界面 JobFormInfo 构建器
 */
public class JobFormInfoBuilder {
    /**
     * Every setter writes into this single instance and build returns it without copying, so calls
     * made after build still change the returned object; options never set keep JobFormInfo's
     * defaults.
     */
    private final JobFormInfo jobFormInfo = new JobFormInfo();

    public static JobFormInfoBuilder builder() {
        return new JobFormInfoBuilder();
    }

    public JobFormInfoBuilder jobInfo(JobInfo jobInfo) {
        jobFormInfo.setJobInfo(jobInfo);
        return this;
    }

    public JobFormInfoBuilder closeCallBack(CloseCallBack closeCallBack) {
        jobFormInfo.setCloseCallBack(closeCallBack);
        return this;
    }

    public JobFormInfoBuilder clickClassName(String clickClassName) {
        jobFormInfo.setClickClassName(clickClassName);
        return this;
    }

    public JobFormInfoBuilder canBackground(boolean canBackground) {
        jobFormInfo.setCanBackground(canBackground);
        return this;
    }

    public JobFormInfoBuilder canStop(boolean canStop) {
        jobFormInfo.setCanStop(canStop);
        return this;
    }

    public JobFormInfo build() {
        return jobFormInfo;
    }
}
