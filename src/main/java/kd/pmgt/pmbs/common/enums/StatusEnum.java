/*
 * Gives the billstatus codes "A" and "C"; other statuses such as "B" stay raw strings.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态：暂存、已审核
 */
public enum StatusEnum {
    TEMPSAVE("A"),
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
