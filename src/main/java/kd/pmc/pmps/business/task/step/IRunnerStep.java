/*
 * Contract for one step of a run: execute it, expose the shared run context, and describe it for a
 * locale.
 */
package kd.pmc.pmps.business.task.step;

import java.util.Locale;

import kd.pmc.pmps.business.task.model.TaskRunTimeInfo;

/**
 * 接口实现步骤、执行流转用的上下文用这个获取
 */
public interface IRunnerStep
{
    void execute();

    TaskRunTimeInfo getRunContext();

    String getStepDesc(Locale locale);
}
