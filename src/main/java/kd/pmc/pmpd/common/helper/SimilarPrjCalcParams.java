/*
 * Groups the scheme's target entity, project organisation, project filter, main and hold elements
 * and the two cut-offs into one bean.
 */
package kd.pmc.pmpd.common.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * 相似项目计算参数: the calculation scheme the similar-project job receives as JSON.
 */
public class SimilarPrjCalcParams {
    /**
     * 计算对象（实体编码），e.g. pmpd_project
     */
    private String entityObj;
    private long callogId;
    private long projectOrgId;
    private String projectOrgName;
    /**
     * 项目过滤条件（CRCondition JSON）
     */
    private String filterCondition;
    /**
     * Starts as an empty configuration, so a scheme without main elements selects only the fixed
     * id columns instead of meeting null.
     */
    private SpFiledHelper mainElements = new SpFiledHelper();
    /**
     * Starts empty, so a scheme with no hold elements iterates nothing; the setter stores the list
     * it is given, not a copy.
     */
    private List<HoldElement> holdElements = new ArrayList<>();
    /**
     * 分数线，0 为不限
     */
    private int scoreLine;
    /**
     * 项目数，0 为不限
     */
    private int projects;

    public String getEntityObj() {
        return entityObj;
    }

    public void setEntityObj(String entityObj) {
        this.entityObj = entityObj;
    }

    public long getCallogId() {
        return callogId;
    }

    public void setCallogId(long callogId) {
        this.callogId = callogId;
    }

    public long getProjectOrgId() {
        return projectOrgId;
    }

    public void setProjectOrgId(long projectOrgId) {
        this.projectOrgId = projectOrgId;
    }

    public String getProjectOrgName() {
        return projectOrgName;
    }

    public void setProjectOrgName(String projectOrgName) {
        this.projectOrgName = projectOrgName;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public SpFiledHelper getMainElements() {
        return mainElements;
    }

    public void setMainElements(SpFiledHelper mainElements) {
        this.mainElements = mainElements;
    }

    public List<HoldElement> getHoldElements() {
        return holdElements;
    }

    public void setHoldElements(List<HoldElement> holdElements) {
        this.holdElements = holdElements;
    }

    /**
     * A JSON without scoreLine leaves the default 0, meaning no score limit.
     */
    public int getScoreLine() {
        return scoreLine;
    }

    public void setScoreLine(int scoreLine) {
        this.scoreLine = scoreLine;
    }

    /**
     * Likewise, a missing projects value stays 0, meaning no limit on the project count.
     */
    public int getProjects() {
        return projects;
    }

    public void setProjects(int projects) {
        this.projects = projects;
    }
}
