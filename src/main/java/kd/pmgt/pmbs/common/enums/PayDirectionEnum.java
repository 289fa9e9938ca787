/*
 * Codes for a contract's paydirection field: "out" and "in".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同收支方向：支出、收入
 */
public enum PayDirectionEnum {
    OUT("out"),
    IN("in");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
