/*
 * Fluent builder that sets the app id, name, task class and parameters on one JobInfo.
 */
package kd.pmc.pmpd.common.bigtask;

import java.util.Map;

import kd.bos.schedule.api.JobInfo;

/**
 * 后台任务 JobInfo 构建器
 */
public class JobInfoBuilder {
    /**
     * build hands back this same instance rather than a copy, so reusing the builder for a second
     * job changes the first one too.
     */
    private final JobInfo jobInfo = new JobInfo();

    public static JobInfoBuilder builder() {
        return new JobInfoBuilder();
    }

    public JobInfoBuilder appId(String appId) {
        jobInfo.setAppId(appId);
        return this;
    }

    public JobInfoBuilder name(String name) {
        jobInfo.setName(name);
        return this;
    }

    public JobInfoBuilder taskClassName(String taskClassName) {
        jobInfo.setTaskClassName(taskClassName);
        return this;
    }

    public JobInfoBuilder params(Map<String, Object> params) {
        jobInfo.setParams(params);
        return this;
    }

    public JobInfo build() {
        return jobInfo;
    }
}
