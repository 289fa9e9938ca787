/*
 * Codes for convertmode: with "0" the helpers multiply by the rate, and with "1" they divide by
 * it.
 */
package kd.pmgt.pmbs.common.enums.pmas;

/**
 * 汇率折算方式：直接汇率、间接汇率
 */
public enum ConvertModeEnum {
    EXCVAL("0"),
    INDIRECTEXRATE("1");

    private final String value;

    ConvertModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
