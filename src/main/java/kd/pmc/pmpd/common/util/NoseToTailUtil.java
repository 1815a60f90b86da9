package kd.pmc.pmpd.common.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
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
     * Inferred from the name and the drag steps before it: the milestones are the plan's approach and departure times,
     * which must still enclose its repair sections once these have moved.
     */
    public static void updateMileStone(DynamicObject resourcePlan) {
        for (DynamicObject section : resourcePlan.getDynamicObjectCollection("entry_repair")) {
            Date start = section.getDate("sectionstarttime");
            Date end = section.getDate("sectionendtime");
            if (start != null && start.before(resourcePlan.getDate("estiapproachtime"))) {
                resourcePlan.set("estiapproachtime", start);
            }
            if (end != null && end.after(resourcePlan.getDate("estideparttime"))) {
                resourcePlan.set("estideparttime", end);
            }
        }
    }

    /**
     * 首尾相连分录排序：按编制计划的预计进场时间排序（空链接在后）并重排序号
     */
    public static void sortEntity(DynamicObjectCollection entries) {
        entries.sort(Comparator.comparing((DynamicObject x) -> x.getDate("resourceplan.estiapproachtime"),
                Comparator.nullsLast(Comparator.naturalOrder())));
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).set("seq", i + 1);
        }
    }

    // By epoch millis: java.sql.Date does not support toInstant().
    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
