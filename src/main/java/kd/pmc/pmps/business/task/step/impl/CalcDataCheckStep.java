/*
 * First step of the chain. It only passes a localised "start checking calculation data" message,
 * together with the context, to SimilarTaskHelper.hasRunning. The step performs no check of its
 * own.
 */
package kd.pmc.pmps.business.task.step.impl;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.pmc.pmpd.common.helper.SimilarPrjCalcParams;
import kd.pmc.pmps.business.task.helper.SimilarTaskHelper;
import kd.pmc.pmps.business.task.model.TaskRunTimeInfo;
import kd.pmc.pmps.business.task.step.AbstractRunnerStep;

public class CalcDataCheckStep extends AbstractRunnerStep
{

    public CalcDataCheckStep(TaskRunTimeInfo ctx,SimilarPrjCalcParams param) {
        super(ctx,param);
    }
    @Override
    public void execute() {
        TaskRunTimeInfo ctx = getRunContext();
        SimilarTaskHelper.hasRunning(ctx,ResManager.loadKDString("开始检查运算数据。","CalcDataCheckStep_0","mmc-pmpd-business"));
    }

    @Override
    public String getStepDesc(Locale locale) {
        // Returns null for every locale.
        return null;
    }


}
