/*
 * A scheduled job that runs the similar-project calculation as a fixed chain of steps sharing one
 * TaskRunTimeInfo context. It reads the calculation parameters and bill id from the job
 * parameters, builds the context and attaches the detail object. It then runs the check,
 * preparation and calculation steps in that order. Each step works on what earlier steps left in
 * the context, so the order and the early stop both matter.
 */
package kd.pmc.pmps.business.task.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.pmc.pmpd.common.helper.SimilarPrjCalcParams;
import kd.pmc.pmps.business.task.helper.SimilarTaskHelper;
import kd.pmc.pmps.business.task.helper.SmlarProjRecsHelper;
import kd.pmc.pmps.business.task.model.TaskRunTimeInfo;
import kd.pmc.pmps.business.task.step.AbstractRunnerStep;
import kd.pmc.pmps.business.task.step.IRunnerStep;
import kd.pmc.pmps.business.task.step.impl.CalcDataCheckStep;
import kd.pmc.pmps.business.task.step.impl.PrepareExcuteDataStep;
import kd.pmc.pmps.business.task.step.impl.getSimilarPjExcute;

public class SimilarProjectSchedule extends AbstractTask
{
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException
    {
        // If there is no "params" entry, the job returns without doing anything.
        if(params.containsKey("params")){
            // Writing the raw map value to JSON and reading it back turns it into the typed
            // parameter object. The bill id on the next line is converted the same way.
            SimilarPrjCalcParams param=SerializationUtils.fromJsonString(SerializationUtils.toJsonString(params.get("params")), SimilarPrjCalcParams.class);
            long billid = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(params.get("billId")),Long.class);
            TaskRunTimeInfo ctx = getRunTimeInfo(param, billid);
            DynamicObject detailObject = SmlarProjRecsHelper.getDetailObject(ctx);

            // This must be set before the steps run, because PrepareExcuteDataStep writes its
            // filter description into this detail object.
            ctx.setDetailObject(detailObject);

            SimilarTaskHelper.hasBeginning(ctx);

            List<AbstractRunnerStep>  steps = new ArrayList<AbstractRunnerStep>(8);
            IRunnerStep step = null;
            step = new CalcDataCheckStep(ctx, param);
            steps.add((AbstractRunnerStep) step);

            step = new PrepareExcuteDataStep(ctx, param);
            steps.add((AbstractRunnerStep) step);

            step = new getSimilarPjExcute(ctx, param);
            steps.add((AbstractRunnerStep) step);


            for (int i = 0; i < steps.size(); i++) {
                step = steps.get(i);
                step.execute();
                // The loop checks the stop flag on the shared context, so a step halts the chain
                // by setting the flag there.
                if(ctx.isStop())break;
            }

            // A stopped run has recorded its own outcome; completion is recorded only otherwise.
            if(ctx.isStop()) {
                this.stop();
            } else {
                SimilarTaskHelper.hasComplete(ctx);
            }


        }
    }

    private TaskRunTimeInfo getRunTimeInfo(SimilarPrjCalcParams param, Long billId)
    {
        String entityObjectid = param.getEntityObj();
        long entityid = billId;
        long callogid = param.getCallogId();
        long orgid=param.getProjectOrgId();
        // taskId is the field inherited from the superclass. The bill id becomes the context's
        // entity id.
        return new TaskRunTimeInfo(taskId, entityObjectid, entityid, callogid,orgid);
    }
}
