/*
 * One difference found when a resource plan is issued, located by parentType and seq. Both
 * constructors set the change type, parent and row number; only the longer one also fills the
 * field name, display name and the new and old values. There are no setters, so each instance is
 * fixed once built.
 */
package kd.pmc.pmpd.common.model;

/**
 * 编制计划下发差异：新增（add）、新增分录（addentry）或字段变更（change）
 */
public class ResourcePlanDifData {
    private String fieldName;
    /**
     * 表头为实体名，分录行为“分录名~行主键”
     */
    private String parentType;
    private String changeType;
    private String displayName;
    private Object newValue;
    private Object oldValue;
    /**
     * 分录行序号，表头为空
     */
    private String seq;

    /**
     * Used for differences with no single field, such as an added bill or added row; the field and
     * value members stay null.
     */
    public ResourcePlanDifData(String changeType, String parentType, String seq) {
        this.changeType = changeType;
        this.parentType = parentType;
        this.seq = seq;
    }

    public ResourcePlanDifData(String fieldName, String parentType, String changeType, String displayName,
                               Object newValue, Object oldValue, String seq) {
        this(changeType, parentType, seq);
        this.fieldName = fieldName;
        this.displayName = displayName;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getParentType() {
        return parentType;
    }

    public String getChangeType() {
        return changeType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public String getSeq() {
        return seq;
    }
}
