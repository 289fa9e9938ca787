/*
 * Codes for the sourcetype field of budget records: "out", "in" and "total".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算来源类型：支出、收入、总预算
 */
public enum BudgetSourceTypeEnum {
    OUT("out"),
    IN("in"),
    TOTAL("total");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
