/*
 * Groups differences by plan id, then by header or row key, in a LinkedHashMap that keeps
 * insertion order; callers fill the live map that the getter returns.
 */
package kd.pmc.pmpd.common.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 编制计划下发差异汇总：计划主键 → （表头或分录行 → 差异）
 */
public class ResourcePlanDifDataCollect {
    private final Map<Long, Map<String, List<ResourcePlanDifData>>> rspCollect = new LinkedHashMap<>();

    public Map<Long, Map<String, List<ResourcePlanDifData>>> getRspCollect() {
        return rspCollect;
    }
}
