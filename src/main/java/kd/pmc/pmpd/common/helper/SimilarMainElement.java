/*
 * Configuration bean for one main element of the similar-project scheme, pairing a property on the
 * calculated object with one on the project.
 */
package kd.pmc.pmpd.common.helper;

/**
 * 主要素: a project property scored when it holds one of the compared record's values.
 */
public class SimilarMainElement {
    private String name;
    /**
     * 计算对象上的属性
     */
    private String entityProp;
    private String entityPropName;
    /**
     * 项目上的属性
     */
    private String projectProp;
    private String projectPropName;
    /**
     * Points for a match; stored as given, with no range check here.
     */
    private int score;
    /**
     * SpFiledHelper selects projectProp only for elements with this set, while entityProp is
     * selected for every element regardless.
     */
    private boolean useable;
    /**
     * 是否作为过滤条件
     */
    private boolean filter;
    /**
     * 计算时的分数列别名
     */
    private String scoreName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * SpFiledHelper adds this to the object select list after id; two elements with the same
     * property add it only once.
     */
    public String getEntityProp() {
        return entityProp;
    }

    public void setEntityProp(String entityProp) {
        this.entityProp = entityProp;
    }

    public String getEntityPropName() {
        return entityPropName;
    }

    public void setEntityPropName(String entityPropName) {
        this.entityPropName = entityPropName;
    }

    /**
     * Added to the project select list after id, number and name, and only once when several
     * elements share it.
     */
    public String getProjectProp() {
        return projectProp;
    }

    public void setProjectProp(String projectProp) {
        this.projectProp = projectProp;
    }

    public String getProjectPropName() {
        return projectPropName;
    }

    public void setProjectPropName(String projectPropName) {
        this.projectPropName = projectPropName;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean isUseable() {
        return useable;
    }

    public void setUseable(boolean useable) {
        this.useable = useable;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public String getScoreName() {
        return scoreName;
    }

    public void setScoreName(String scoreName) {
        this.scoreName = scoreName;
    }
}
