/*
 * Rounds an amount half up to the currency's amtprecision places and returns plain text without an
 * exponent, e.g. precision 2 turns 33.335 into "33.34".
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 币别金额格式化
 */
public class CurrencyFormatUtil {

    /**
     * 按币别的金额精度（amtprecision）四舍五入，返回金额的显示文本。
     */
    public static String getAfterFormatString(DynamicObject currency, BigDecimal amount) {
        return amount.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP).toPlainString();
    }
}
