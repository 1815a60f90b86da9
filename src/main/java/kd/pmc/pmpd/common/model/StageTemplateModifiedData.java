/*
 * Holds one stage's share before and after a template change, keyed by an int stage number.
 * IndustryWorkHourModifiedData keeps a list of these, and the setters do no range checks on the
 * percentages.
 */
package kd.pmc.pmpd.common.model;

import java.math.BigDecimal;

/**
 * 阶段工时模板的阶段占比变更
 */
public class StageTemplateModifiedData {
    private int stage;
    private BigDecimal percentage;
    private BigDecimal oldPercentage;

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }

    public BigDecimal getOldPercentage() {
        return oldPercentage;
    }

    public void setOldPercentage(BigDecimal oldPercentage) {
        this.oldPercentage = oldPercentage;
    }
}
