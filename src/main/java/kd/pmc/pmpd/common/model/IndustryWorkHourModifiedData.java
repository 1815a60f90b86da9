/*
 * Carries one industry's work hour change on a work hour template as before-and-after pairs.
 * Routine, non-routine and total hours each have an old counterpart, and the stage share changes
 * travel along as a list of StageTemplateModifiedData. The setters store what they are given
 * without checks, so none of the totals is derived here.
 */
package kd.pmc.pmpd.common.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * 工时模板的行业变更数据：变更前后的工时及阶段占比
 */
public class IndustryWorkHourModifiedData {
    /**
     * The primitive ids read 0 until set, while the BigDecimal hour fields stay null when not set.
     */
    private long industryId;
    private long industryOneId;
    private BigDecimal routineWorkHour;
    private BigDecimal oldRoutineWorkHour;
    private BigDecimal nonRoutineWorkHour;
    private BigDecimal oldNonRoutineWorkHour;
    /**
     * This is set on its own; nothing here keeps totalHours equal to routine plus non-routine
     * hours.
     */
    private BigDecimal totalHours;
    private BigDecimal oldTotalHours;
    /**
     * The setter keeps the caller's list itself, so later changes to that list show through the
     * getter.
     */
    private List<StageTemplateModifiedData> stageTemplateModifiedDataList;

    public long getIndustryId() {
        return industryId;
    }

    public void setIndustryId(long industryId) {
        this.industryId = industryId;
    }

    public long getIndustryOneId() {
        return industryOneId;
    }

    public void setIndustryOneId(long industryOneId) {
        this.industryOneId = industryOneId;
    }

    public BigDecimal getRoutineWorkHour() {
        return routineWorkHour;
    }

    public void setRoutineWorkHour(BigDecimal routineWorkHour) {
        this.routineWorkHour = routineWorkHour;
    }

    public BigDecimal getOldRoutineWorkHour() {
        return oldRoutineWorkHour;
    }

    public void setOldRoutineWorkHour(BigDecimal oldRoutineWorkHour) {
        this.oldRoutineWorkHour = oldRoutineWorkHour;
    }

    public BigDecimal getNonRoutineWorkHour() {
        return nonRoutineWorkHour;
    }

    public void setNonRoutineWorkHour(BigDecimal nonRoutineWorkHour) {
        this.nonRoutineWorkHour = nonRoutineWorkHour;
    }

    public BigDecimal getOldNonRoutineWorkHour() {
        return oldNonRoutineWorkHour;
    }

    public void setOldNonRoutineWorkHour(BigDecimal oldNonRoutineWorkHour) {
        this.oldNonRoutineWorkHour = oldNonRoutineWorkHour;
    }

    public BigDecimal getTotalHours() {
        return totalHours;
    }

    public void setTotalHours(BigDecimal totalHours) {
        this.totalHours = totalHours;
    }

    public BigDecimal getOldTotalHours() {
        return oldTotalHours;
    }

    public void setOldTotalHours(BigDecimal oldTotalHours) {
        this.oldTotalHours = oldTotalHours;
    }

    public List<StageTemplateModifiedData> getStageTemplateModifiedDataList() {
        return stageTemplateModifiedDataList;
    }

    public void setStageTemplateModifiedDataList(List<StageTemplateModifiedData> stageTemplateModifiedDataList) {
        this.stageTemplateModifiedDataList = stageTemplateModifiedDataList;
    }
}
