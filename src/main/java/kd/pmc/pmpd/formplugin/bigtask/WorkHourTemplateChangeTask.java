/*
 * Runs the work hour template change in the background. It rebuilds the task parameters, builds a
 * table of affected estimated bills and regenerates those bills. Only when regeneration succeeds
 * does it generate the report from the template changes.
 */
package kd.pmc.pmpd.formplugin.bigtask;

import java.util.Map;

import com.google.common.collect.Table;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.pmc.pmpd.business.workhour.WorkHourTemplateHelper;
import kd.pmc.pmpd.common.model.EstimateContext;
import kd.pmc.pmpd.common.model.EstimatedBillChangeInfo;
import kd.pmc.pmpd.common.model.WorkHourTemplateChangeTaskDto;

/**
 * 工时模板变更后台任务：对参数 data 中的预估单做 afterAudit 的同步处理
 */
public class WorkHourTemplateChangeTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The "data" entry arrives as a generic map, so it is serialized back to JSON and parsed
        // into the DTO class.
        WorkHourTemplateChangeTaskDto dto = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map.get("data")),
                WorkHourTemplateChangeTaskDto.class);
        boolean isEstimatedWorkHourTemplate = dto.isEstimatedWorkHourTemplate();
        Table<Long, Long, EstimatedBillChangeInfo> templateId2EstimatedBillTable = WorkHourTemplateHelper
                .getTemplateId2EstimatedBillTable(isEstimatedWorkHourTemplate, dto.getEstimatedBillIds());
        try {
            WorkHourTemplateHelper.regenerateEstimatedBill(isEstimatedWorkHourTemplate,
                    templateId2EstimatedBillTable.columnKeySet().toArray(), templateId2EstimatedBillTable);
        } catch (CloneNotSupportedException e) {
            // The checked clone failure is rethrown as a business exception with the system error
            // code, so the report step below is skipped.
            throw new KDBizException(e, BosErrorCode.systemError, e.getMessage());
        } finally {
            // This runs on success and failure alike, so the estimate context is cleared before
            // the report step runs or the exception leaves.
            EstimateContext.remove();
        }
        WorkHourTemplateHelper.generateReportFromTemplate(isEstimatedWorkHourTemplate, dto.getUserId(), dto.getCreageOrgId(),
                dto.getTemplateId2ModifiedData(), templateId2EstimatedBillTable);
    }
}
