package kd.pmc.pmpd.resourceplan;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 月工时计算场景：按场景（fixed / notfixed）从起始日期起计算编制计划的月工时
 */
public class CalScene {
    private final DynamicObjectCollection resourcePlans;
    private final DynamicObject[] hourEstimates;
    private final Date fromDate;
    private final String scene;

    public CalScene(DynamicObjectCollection resourcePlans, DynamicObject[] hourEstimates, Date fromDate, String scene) {
        this.resourcePlans = resourcePlans;
        this.hourEstimates = hourEstimates;
        this.fromDate = fromDate;
        this.scene = scene;
    }

    public void excuteAllScenes() {
        throw new UnsupportedOperationException("completed by the work-hour issue (5)");
    }
}
