/*
 * Holds one splittype code, "totalamtsplit"; other split types are passed as plain strings.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算拆分方式：按总额拆分
 */
public enum SplitTypeEnum {
    TOTALAMTSPLIT("totalamtsplit");

    private final String value;

    SplitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
