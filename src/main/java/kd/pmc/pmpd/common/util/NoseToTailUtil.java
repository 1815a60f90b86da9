package kd.pmc.pmpd.common.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 首尾相连（nose-to-tail）编制计划工具类
 */
public class NoseToTailUtil {

    /**
     * 两个日期相差的天数，按日历日计，to 晚于 from 为正
     */
    public static int getDiffDay(Date from, Date to) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
    }

    /**
     * 今天 23:59:59.999
     */
    public static Date getTodayEnd() {
        return Date.from(LocalDate.now().atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 更新编制计划的里程碑
     */
    public static void updateMileStone(DynamicObject resourcePlan) {
        throw new UnsupportedOperationException("completed by the gantt issue (7)");
    }

    /**
     * 首尾相连分录排序
     */
    public static void sortEntity(DynamicObjectCollection entries) {
        throw new UnsupportedOperationException("completed by the gantt issue (7)");
    }

    // By epoch millis: java.sql.Date does not support toInstant().
    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
