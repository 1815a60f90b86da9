/*
 * Turns a saved filter condition into a query filter against the named entity's metadata.
 */
package kd.pmc.pmpd.common.helper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/**
 * 过滤条件解析
 */
public class FilterConditionPaser {

    /**
     * 把实体上的过滤条件转成 QFilter；没有条件时返回匹配全部的过滤
     */
    public static QFilter parseFilterConditionToQFilter(String entityNumber, FilterCondition condition) {
        QFilter filter = null;
        if (condition != null) {
            // getQFilter is read only after buildFilter has run; if it still gives null, the
            // match-all filter below is returned instead.
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition);
            builder.buildFilter();
            filter = builder.getQFilter();
        }
        // Callers put the result straight into a QFilter array, so never null.
        return filter != null ? filter : new QFilter("1", "=", 1);
    }
}
