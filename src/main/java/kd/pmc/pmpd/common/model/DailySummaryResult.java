/*
 * Accumulates one day's total hours and its early, middle and late shift hours as running sums.
 */
package kd.pmc.pmpd.common.model;

import java.math.BigDecimal;

/**
 * 逐日工时汇总：当日工时及早、中、晚班工时
 */
public class DailySummaryResult {
    /**
     * All four start at zero, so a day with no additions reads 0 rather than null; adding null
     * throws NullPointerException.
     */
    private BigDecimal workHour = BigDecimal.ZERO;
    private BigDecimal earlyWorkHour = BigDecimal.ZERO;
    private BigDecimal midWorkHour = BigDecimal.ZERO;
    private BigDecimal lateWorkHour = BigDecimal.ZERO;

    public void addWorkHour(BigDecimal value) {
        // Each add replaces the field with a new sum, e.g. adding 2.5 then 1.25 gives 3.75; the
        // total is kept apart from the three shift sums.
        workHour = workHour.add(value);
    }

    public void addEarlyWorkHour(BigDecimal value) {
        earlyWorkHour = earlyWorkHour.add(value);
    }

    public void addMidWorkHour(BigDecimal value) {
        midWorkHour = midWorkHour.add(value);
    }

    public void addLateWorkHour(BigDecimal value) {
        lateWorkHour = lateWorkHour.add(value);
    }

    public BigDecimal getWorkHour() {
        return workHour;
    }

    public BigDecimal getEarlyWorkHour() {
        return earlyWorkHour;
    }

    public BigDecimal getMidWorkHour() {
        return midWorkHour;
    }

    public BigDecimal getLateWorkHour() {
        return lateWorkHour;
    }
}
