/*
 * Parameters of the work hour template change background task. WorkHourTemplateChangeTask rebuilds
 * this object from the task's "data" entry by a JSON round trip. It reads the template flag and
 * bill ids to regenerate bills, then passes the user, organization and per-template changes on to
 * report generation.
 */
package kd.pmc.pmpd.common.model;

import java.util.List;
import java.util.Map;

/**
 * 工时模板变更后台任务参数
 */
public class WorkHourTemplateChangeTaskDto {
    private long userId;
    /**
     * true：预估工时模板；false：阶段工时模板
     */
    private boolean estimatedWorkHourTemplate;
    private long creageOrgId;
    /**
     * Keyed by template id and passed unchanged to
     * WorkHourTemplateHelper.generateReportFromTemplate.
     */
    private Map<Long, List<IndustryWorkHourModifiedData>> templateId2ModifiedData;
    /**
     * Handed to getTemplateId2EstimatedBillTable to build the table of bills that are regenerated.
     */
    private List<Object> estimatedBillIds;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isEstimatedWorkHourTemplate() {
        return estimatedWorkHourTemplate;
    }

    public void setEstimatedWorkHourTemplate(boolean estimatedWorkHourTemplate) {
        this.estimatedWorkHourTemplate = estimatedWorkHourTemplate;
    }

    public long getCreageOrgId() {
        return creageOrgId;
    }

    public void setCreageOrgId(long creageOrgId) {
        this.creageOrgId = creageOrgId;
    }

    public Map<Long, List<IndustryWorkHourModifiedData>> getTemplateId2ModifiedData() {
        return templateId2ModifiedData;
    }

    public void setTemplateId2ModifiedData(Map<Long, List<IndustryWorkHourModifiedData>> templateId2ModifiedData) {
        this.templateId2ModifiedData = templateId2ModifiedData;
    }

    public List<Object> getEstimatedBillIds() {
        return estimatedBillIds;
    }

    public void setEstimatedBillIds(List<Object> estimatedBillIds) {
        this.estimatedBillIds = estimatedBillIds;
    }
}
