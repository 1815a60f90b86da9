package kd.pmc.pmpd.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编制计划工具类
 */
public class ResourcePlanHelper {

    /**
     * 重算编制计划的工时
     */
    public static void recalWorkHour(DynamicObject resourcePlan) {
        throw new UnsupportedOperationException("completed by the gantt issue (7)");
    }
}
