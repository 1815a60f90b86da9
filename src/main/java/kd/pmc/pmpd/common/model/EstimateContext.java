/*
 * Holds the mutable state of one work-hour estimation, bound to the current thread. get returns
 * the thread's instance, making a fresh one on first use or after remove. WorkingHourServiceImpl
 * removes it before each bill, so each bill starts empty. It sets the eight keys before each
 * side's run and removes the context when reestimate ends. Hours are kept to two decimals, rounded
 * half up.
 */
package kd.pmc.pmpd.common.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.pmc.pmpd.common.enums.ShiftSystemEnum;

/**
 * 工时预估上下文: the state of one estimation run, one per thread. The key getters name the
 * entries and fields of the side being estimated (estimate or standard); the service sets them.
 */
public class EstimateContext {
    /**
     * With withInitial, get never returns null; after remove, the next get builds a new context
     * with an empty summary map and unset fields.
     */
    private static final ThreadLocal<EstimateContext> CONTEXT = ThreadLocal.withInitial(EstimateContext::new);

    /**
     * Each context owns its Calendar, made in the JVM default time zone and locale; date
     * arithmetic on it changes its state for every later user of this context.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * 逐日汇总，按日期排序，汇总分录按日期先后生成
     */
    private final Map<Date, DailySummaryResult> startDate2DailySummaryResult = new TreeMap<>();
    /**
     * 开始时间（首日的前一天）
     */
    private Date startTime;
    /**
     * 修理周期（天数）
     */
    private int trt;
    /**
     * Primitive ids read 0 until set.
     */
    private long industryOneId;
    private long industryId;
    /**
     * Both stay null until set, unlike the ids.
     */
    private BigDecimal totalWorkHours;
    private BigDecimal stageDays;
    /**
     * 上一阶段剩余的天数（不足一天的部分）及其工时
     */
    private BigDecimal remainingDays;
    private BigDecimal remainingWorkHour;
    private BigDecimal summaryWorkHours;
    /**
     * Null until set; ShiftSystemEnum.forValue also yields null for an unknown code.
     */
    private ShiftSystemEnum shiftSystem;
    /**
     * The eight key fields are null until set; setKeys in WorkingHourServiceImpl sets all of them,
     * e.g. totalHoursKey becomes "s_totalhours" for the standard side.
     */
    private String industryEntryKey;
    private String dailyWorkHourEntryKey;
    private String industryIdKey;
    private String industryOneIdKey;
    private String totalHoursKey;
    private String stageWorkHourEntryKey;
    private String percentageKey;
    private String summaryWorkHourEntryKey;

    public static EstimateContext get() {
        // Within one thread, repeated calls return the same object until remove is called.
        return CONTEXT.get();
    }

    public static void remove() {
        CONTEXT.remove();
    }

    /**
     * 工时保留两位小数
     */
    public static int getScale() {
        // Fixed, not per context; with getRoundingMode an hour of 1.005 becomes 1.01 and 2.344
        // becomes 2.34.
        return 2;
    }

    public static RoundingMode getRoundingMode() {
        return RoundingMode.HALF_UP;
    }

    public Calendar getCalendar() {
        // Returns the live Calendar, not a copy.
        return calendar;
    }

    public Map<Date, DailySummaryResult> getStartDate2DailySummaryResult() {
        // Returns the live map, so callers add days straight into it; Date keys compare to the
        // millisecond, so two times on the same day make separate entries.
        return startDate2DailySummaryResult;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getTrt() {
        // Primitive, so 0 until set.
        return trt;
    }

    public void setTrt(int trt) {
        this.trt = trt;
    }

    public long getIndustryOneId() {
        return industryOneId;
    }

    public void setIndustryOneId(long industryOneId) {
        this.industryOneId = industryOneId;
    }

    public long getIndustryId() {
        return industryId;
    }

    public void setIndustryId(long industryId) {
        this.industryId = industryId;
    }

    public BigDecimal getTotalWorkHours() {
        return totalWorkHours;
    }

    public void setTotalWorkHours(BigDecimal totalWorkHours) {
        this.totalWorkHours = totalWorkHours;
    }

    public BigDecimal getStageDays() {
        return stageDays;
    }

    public void setStageDays(BigDecimal stageDays) {
        this.stageDays = stageDays;
    }

    public BigDecimal getRemainingDays() {
        return remainingDays;
    }

    public void setRemainingDays(BigDecimal remainingDays) {
        this.remainingDays = remainingDays;
    }

    public BigDecimal getRemainingWorkHour() {
        return remainingWorkHour;
    }

    public void setRemainingWorkHour(BigDecimal remainingWorkHour) {
        this.remainingWorkHour = remainingWorkHour;
    }

    public BigDecimal getSummaryWorkHours() {
        return summaryWorkHours;
    }

    public void setSummaryWorkHours(BigDecimal summaryWorkHours) {
        this.summaryWorkHours = summaryWorkHours;
    }

    public ShiftSystemEnum getShiftSystem() {
        return shiftSystem;
    }

    public void setShiftSystem(ShiftSystemEnum shiftSystem) {
        this.shiftSystem = shiftSystem;
    }

    public String getIndustryEntryKey() {
        return industryEntryKey;
    }

    public void setIndustryEntryKey(String industryEntryKey) {
        this.industryEntryKey = industryEntryKey;
    }

    public String getDailyWorkHourEntryKey() {
        return dailyWorkHourEntryKey;
    }

    public void setDailyWorkHourEntryKey(String dailyWorkHourEntryKey) {
        this.dailyWorkHourEntryKey = dailyWorkHourEntryKey;
    }

    public String getIndustryIdKey() {
        return industryIdKey;
    }

    public void setIndustryIdKey(String industryIdKey) {
        this.industryIdKey = industryIdKey;
    }

    public String getIndustryOneIdKey() {
        return industryOneIdKey;
    }

    public void setIndustryOneIdKey(String industryOneIdKey) {
        this.industryOneIdKey = industryOneIdKey;
    }

    public String getTotalHoursKey() {
        return totalHoursKey;
    }

    public void setTotalHoursKey(String totalHoursKey) {
        this.totalHoursKey = totalHoursKey;
    }

    public String getStageWorkHourEntryKey() {
        return stageWorkHourEntryKey;
    }

    public void setStageWorkHourEntryKey(String stageWorkHourEntryKey) {
        this.stageWorkHourEntryKey = stageWorkHourEntryKey;
    }

    public String getPercentageKey() {
        return percentageKey;
    }

    public void setPercentageKey(String percentageKey) {
        this.percentageKey = percentageKey;
    }

    public String getSummaryWorkHourEntryKey() {
        return summaryWorkHourEntryKey;
    }

    public void setSummaryWorkHourEntryKey(String summaryWorkHourEntryKey) {
        this.summaryWorkHourEntryKey = summaryWorkHourEntryKey;
    }
}
