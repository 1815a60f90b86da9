/*
 * Holds the stored string for each plan execution status; only one status is defined.
 */
package kd.pmc.pmpd.common.enums;

/**
 * 编制计划执行状态（pmpd_resourceplan.executestatus）
 */
public enum ExecuteStatusEnum {
    /**
     * 未进场
     */
    NOENTRANCE("1");

    private final String value;

    ExecuteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
