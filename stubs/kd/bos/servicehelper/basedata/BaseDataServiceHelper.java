/*
 * Stand-in for the host platform's base-data service: exchange rates are read from the rate rows
 * that the host's part stores as bd_exrate records (exratetable, currency, oricurrency,
 * convertmode, effectdate, rate).
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    /** The rate of the newest row for that table, currency pair and mode dated on or before date; null if none. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long currencyId, Long oriCurrencyId,
                                             String convertMode, Date date) {
        QFilter[] filters = {new QFilter("exratetable", "=", exRateTableId), new QFilter("currency", "=", currencyId),
                new QFilter("oricurrency", "=", oriCurrencyId), new QFilter("convertmode", "=", convertMode)};
        return Arrays.stream(BusinessDataServiceHelper.load("bd_exrate", "effectdate,rate", filters))
                .filter(row -> !row.getDate("effectdate").after(date))
                .max(Comparator.comparing(row -> row.getDate("effectdate")))
                .map(row -> row.getBigDecimal("rate"))
                .orElse(null);
    }
}
