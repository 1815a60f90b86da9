/*
 * Configuration bean for one hold element, serialized as JSON, whose stored condition string is
 * turned into a query filter on demand.
 */
package kd.pmc.pmpd.common.helper;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/**
 * 阈值要素: scores a project that has a row of the hold entity passing the element's condition.
 */
public class HoldElement {
    private String name;
    /**
     * Entity the condition is parsed against; getHoldFilter passes it to FilterConditionPaser to
     * build the filter.
     */
    private String holdEntityNumber;
    /**
     * 过滤条件（FilterCondition JSON），为空则不限
     */
    private String filterCondition;
    /**
     * Points granted when the element matches; stored as given, with no range check here.
     */
    private int holdeScore;
    /**
     * 计算时的分数列别名
     */
    private String holdScoreName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHoldEntityNumber() {
        return holdEntityNumber;
    }

    public void setHoldEntityNumber(String holdEntityNumber) {
        this.holdEntityNumber = holdEntityNumber;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    /**
     * Kept out of JSON output so only the stored fields are written; each call parses the string
     * again.
     */
    @JSONField(serialize = false)
    public QFilter getHoldFilter() {
        // A null, empty or whitespace-only condition counts as no condition and yields the
        // match-all filter.
        FilterCondition condition = StringUtils.isBlank(filterCondition) ? null
                : SerializationUtils.fromJsonString(filterCondition, FilterCondition.class);
        return FilterConditionPaser.parseFilterConditionToQFilter(holdEntityNumber, condition);
    }

    public int getHoldeScore() {
        return holdeScore;
    }

    public void setHoldeScore(int holdeScore) {
        this.holdeScore = holdeScore;
    }

    public String getHoldScoreName() {
        return holdScoreName;
    }

    public void setHoldScoreName(String holdScoreName) {
        this.holdScoreName = holdScoreName;
    }
}
