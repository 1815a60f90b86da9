/*
 * Base class for runner steps. It keeps the shared run context and the calculation parameters
 * given at construction, plus a stop flag for each step, and leaves execute and getStepDesc to
 * subclasses.
 */
package kd.pmc.pmps.business.task.step;

import kd.pmc.pmpd.common.helper.SimilarPrjCalcParams;
import kd.pmc.pmps.business.task.model.TaskRunTimeInfo;

public abstract class AbstractRunnerStep implements IRunnerStep
{
    /**
     * This flag is separate from the context's stop flag, which is the one SimilarProjectSchedule
     * checks.
     */
    private boolean isStop=false;

    private SimilarPrjCalcParams param;

    private TaskRunTimeInfo ctx;

    /**
     * With this constructor, both the context and the parameters stay null.
     */
    public AbstractRunnerStep()
    {

    }
    public AbstractRunnerStep(TaskRunTimeInfo ctx,SimilarPrjCalcParams param)
    {
        this.param=param;
        this.ctx=ctx;
    }

    @Override
    public TaskRunTimeInfo getRunContext()
    {
        return ctx;
    }

    public SimilarPrjCalcParams getParam()
    {
        return param;
    }

    public boolean isStop()
    {
        return isStop;
    }

    public void setStop(boolean isStop)
    {
        this.isStop = isStop;
    }
}
