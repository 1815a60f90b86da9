/*
 * Maps each stored shift-system code to the number of shifts it stands for.
 */
package kd.pmc.pmpd.common.enums;

import java.math.BigDecimal;

/**
 * 班制（shiftsystem）：一班、两班、三班
 */
public enum ShiftSystemEnum {
    ONE("1"),
    TOW("2"),
    THREE("3");

    private final String value;

    ShiftSystemEnum(String value) {
        this.value = value;
    }

    /**
     * 班数
     */
    public BigDecimal getNumberValue() {
        // Parses the stored code, so TOW gives 2.
        return new BigDecimal(value);
    }

    /**
     * 按存储值取班制；未知值为 null
     */
    public static ShiftSystemEnum forValue(String value) {
        for (ShiftSystemEnum e : values()) {
            // A null argument matches no constant and also yields null.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
