package kd.pmc.pmpd.common.helper;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.pmc.pmpd.common.util.NoseToTailUtil;

/**
 * 编制计划工具类
 */
public class ResourcePlanHelper {

    /**
     * 重算编制计划的工时
     * Inferred from the name and its one caller (a chained plan just moved by whole days): the plan's daily forecast
     * hours (entry_workhour) move with it, so that they start again on its approach day.
     */
    public static void recalWorkHour(DynamicObject resourcePlan) {
        DynamicObjectCollection rows = resourcePlan.getDynamicObjectCollection("entry_workhour");
        rows.stream().map(x -> x.getDate("summary_date")).filter(Objects::nonNull).min(Date::compareTo).ifPresent(first -> {
            int days = NoseToTailUtil.getDiffDay(first, resourcePlan.getDate("estiapproachtime"));
            rows.stream().filter(x -> x.getDate("summary_date") != null)
                    .forEach(x -> x.set("summary_date", DateUtils.addDays(x.getDate("summary_date"), days)));
        });
    }
}
