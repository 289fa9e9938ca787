/*
 * Keeps the multi-currency fields of a budget form in step with its project. It copies the
 * currency and exchange-rate settings from the project's approval record, or looks up the rate
 * from the rate table. It then converts main-currency amounts on the outer budget entries and the
 * split entries into original-currency amounts. The class holds no state of its own: everything is
 * read from and written to the IDataModel. The rate must be set on the header first, because the
 * conversion reads "exchangerate" back from the model for every amount.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.pmgt.pmbs.common.enums.pmas.ConvertModeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;

/**
 * 周期预算维护单多币别处理帮助类
 */
public class StatusMultiCurrencyHelper {

    /**
     * 当项目变化时， 根据项目找到立项信息， 设置立项信息的币别， 汇率等相关信息。
     *
     * @param model 模型
     */
    public static void projectChange(IDataModel model) {
        // Without the multicurrency flag nothing is copied, so the form keeps whatever currency
        // and rate values it already has.
        boolean multiCurrency = model.getDataEntity().getBoolean("multicurrency");
        if (!multiCurrency) {
            return;
        }
        DynamicObject project = model.getDataEntity().getDynamicObject("project");
        if (project == null) {
            return;
        }

        // 根据项目找到对应的立项信息
        QFilter proQFilter = new QFilter("pro", "=", project.getPkValue());
        // Only one approval record is loaded, matched on the project's primary key; when none
        // exists the form is left unchanged.
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{proQFilter});
        if (approval == null) {
            return;
        }

        // 设置立项信息的 币别， 汇率等

        // 主币币别
        model.setValue("currency", approval.get("currencyfield"));
        // 原币币别
        model.setValue("oricurrency", approval.get("oricurrency"));
        // 汇率表
        model.setValue("exratetable", approval.get("exratetable"));
        // 汇率日期
        model.setValue("exchangedate", approval.get("exchangedate"));
        // 汇率类型
        model.setValue("convertmode", approval.get("convertmode"));
        // 汇率
        model.setValue("exchangerate", approval.get("exchangerate"));
    }

    /**
     * 根据汇率表、主币币别、原币币别、汇率类型和汇率日期获取汇率并赋值，
     * 任一条件缺失时汇率置为 0。
     *
     * @param model 周期预算维护模型
     */
    public static void updateExChangeRate(IDataModel model) {
        // 1. 主币币别
        DynamicObject currency = model.getDataEntity().getDynamicObject("currency");
        // 2. 原币币别
        DynamicObject oriCurrency = model.getDataEntity().getDynamicObject("oricurrency");
        // 3. 汇率表
        DynamicObject exRateTable = model.getDataEntity().getDynamicObject("exratetable");
        // 4. 汇率日期
        Date exChangeDate = model.getDataEntity().getDate("exchangedate");
        // 5. 汇率类型
        String convertMode = model.getDataEntity().getString("convertmode");

        // Any missing input sets the rate to zero. getOriCurrencyAmountByConvertMode treats a
        // non-positive rate as unconvertible and returns zero for every amount, so all later
        // conversions also come out as zero.
        if (currency == null || oriCurrency == null || exRateTable == null || exChangeDate == null || convertMode == null) {
            model.setValue("exchangerate", BigDecimal.ZERO);
        } else {
            // Arguments are passed in this order: rate table id, main currency id, original
            // currency id, convert mode and date, all taken from the header.
            BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTable.getLong("id"),
                    currency.getLong("id"), oriCurrency.getLong("id"), convertMode, exChangeDate);
            model.setValue("exchangerate", exchangeRate);
        }
    }

    /**
     * 按汇率将外部预算分录及预算拆分分录的主币金额换算为原币，
     * 并更新外部预算分录合计行的原币字段。
     *
     * @param view 周期预算维护主页面
     */
    public static void updateOriCurrency(IFormView view) {
        IDataModel model = view.getModel();
        String convertMode = model.getDataEntity().getString("convertmode");
        // With no convert mode the method returns before touching any entry, so the
        // original-currency values already on the rows stay as they were.
        if (convertMode == null) {
            return;
        }
        // 外部预算分录 outbudgetusedentry
        DynamicObjectCollection outBudgetUsedEntry = model.getEntryEntity("outbudgetusedentry");
        // These six running totals feed the floating footer row of the outer budget grid, one
        // total per converted column.
        BigDecimal oriOutBudgetAmtSum = BigDecimal.ZERO;
        BigDecimal oriOutUseAmtSum = BigDecimal.ZERO;
        BigDecimal oriOutRemainAmtSum = BigDecimal.ZERO;
        BigDecimal oriOutYearBudgetAmtSum = BigDecimal.ZERO;
        BigDecimal oriOutYearUseAmtSum = BigDecimal.ZERO;
        BigDecimal oriOutYearRemainAmtSum = BigDecimal.ZERO;

        for (int i = 0; i < outBudgetUsedEntry.size(); i++) {
            DynamicObject entity = outBudgetUsedEntry.get(i);
            BigDecimal outBudgetAmt = entity.getBigDecimal("outbudgetamt");
            BigDecimal outUseAmt = entity.getBigDecimal("outuseamt");
            BigDecimal outRemainAmt = entity.getBigDecimal("outremainamt");
            BigDecimal yearBudgetAmt = entity.getBigDecimal("yearbudgetamt");
            BigDecimal yearUseAmt = entity.getBigDecimal("yearuseamt");
            BigDecimal yearRemainAmt = entity.getBigDecimal("yearmainamt");

            // Each amount is converted on its own, and null or zero amounts become zero. The row
            // values are therefore rounded separately before they are summed.
            BigDecimal oriOutBudgetAmt = getOriCurrencyAmountByConvertMode(model, convertMode, outBudgetAmt);
            BigDecimal oriOutUseAmt = getOriCurrencyAmountByConvertMode(model, convertMode, outUseAmt);
            BigDecimal oriOutRemainAmt = getOriCurrencyAmountByConvertMode(model, convertMode, outRemainAmt);
            BigDecimal oriYearBudgetAmt = getOriCurrencyAmountByConvertMode(model, convertMode, yearBudgetAmt);
            BigDecimal oriYearUseAmt = getOriCurrencyAmountByConvertMode(model, convertMode, yearUseAmt);
            BigDecimal oriYearRemainAmt = getOriCurrencyAmountByConvertMode(model, convertMode, yearRemainAmt);
            // 赋值原币
            model.setValue("orioutbudgetamt", oriOutBudgetAmt, i);
            model.setValue("orioutuseamt", oriOutUseAmt, i);
            model.setValue("orioutremainamt", oriOutRemainAmt, i);
            model.setValue("oriyearbudgetamt", oriYearBudgetAmt, i);
            model.setValue("oriyearuseamt", oriYearUseAmt, i);
            model.setValue("oriyearmainamt", oriYearRemainAmt, i);

            // 只累加顶层行
            long pid = entity.getLong("pid");
            // Only rows whose pid is 0 enter the totals; child rows are converted but not summed.
            // For example, a top row converting to 100 with a child converting to 40 gives a
            // footer total of 100.
            if (pid == 0) {
                oriOutBudgetAmtSum = oriOutBudgetAmtSum.add(oriOutBudgetAmt);
                oriOutUseAmtSum = oriOutUseAmtSum.add(oriOutUseAmt);
                oriOutRemainAmtSum = oriOutRemainAmtSum.add(oriOutRemainAmt);
                oriOutYearBudgetAmtSum = oriOutYearBudgetAmtSum.add(oriYearBudgetAmt);
                oriOutYearUseAmtSum = oriOutYearUseAmtSum.add(oriYearUseAmt);
                oriOutYearRemainAmtSum = oriOutYearRemainAmtSum.add(oriYearRemainAmt);
            }
        }

        // 外部预算分录原币值 合计行
        DynamicObject oriCurrency = (DynamicObject) model.getValue("oricurrency");
        // The row values are already written at this point. Without an original currency the
        // footer and the split entries are skipped, and the row conversions above will all have
        // returned zero.
        if (oriCurrency == null) {
            return;
        }

        // 获取外部预算分录表格容器
        EntryGrid grid = view.getControl(outBudgetUsedEntry.getDynamicObjectType().getName());
        Map<String, String> floatButTomData = new HashMap<>(16);
        // Footer cells take display strings formatted for the original currency, not raw
        // BigDecimal values.
        floatButTomData.put("orioutbudgetamt", CurrencyFormatUtil.getAfterFormatString(oriCurrency, oriOutBudgetAmtSum));
        floatButTomData.put("orioutuseamt", CurrencyFormatUtil.getAfterFormatString(oriCurrency, oriOutUseAmtSum));
        floatButTomData.put("orioutremainamt", CurrencyFormatUtil.getAfterFormatString(oriCurrency, oriOutRemainAmtSum));
        floatButTomData.put("oriyearbudgetamt", CurrencyFormatUtil.getAfterFormatString(oriCurrency, oriOutYearBudgetAmtSum));
        floatButTomData.put("oriyearuseamt", CurrencyFormatUtil.getAfterFormatString(oriCurrency, oriOutYearUseAmtSum));
        floatButTomData.put("oriyearmainamt", CurrencyFormatUtil.getAfterFormatString(oriCurrency, oriOutYearRemainAmtSum));
        grid.setFloatButtomData(floatButTomData);

        // 更新预算拆分分录 原币字段
        String budgetControlMode = model.getDataEntity().getString("budgetcontrolmode");
        // Split entries are converted only when budgetcontrolmode is non-empty and not "0";
        // otherwise their original-currency fields are left untouched.
        if (StringUtils.isNotEmpty(budgetControlMode) && !"0".equals(budgetControlMode)) {
            DynamicObjectCollection splitEntry = model.getEntryEntity("budgetsplitentry");
            for (int i = 0; i < splitEntry.size(); i++) {
                DynamicObject entity = splitEntry.get(i);
                BigDecimal underTakeAmt = entity.getBigDecimal("splitundertakeamt");
                BigDecimal usedAmt = entity.getBigDecimal("splitusedamt");
                BigDecimal remindAmt = entity.getBigDecimal("splitremindamt");

                BigDecimal oriUnderTakeAmt = getOriCurrencyAmountByConvertMode(model, convertMode, underTakeAmt);
                BigDecimal oriUsedAmt = getOriCurrencyAmountByConvertMode(model, convertMode, usedAmt);
                BigDecimal oriRemindAmt = getOriCurrencyAmountByConvertMode(model, convertMode, remindAmt);
                model.setValue("orisplitundertakeamt", oriUnderTakeAmt, i);
                model.setValue("orisplitusedamt", oriUsedAmt, i);
                model.setValue("orisplitremindamt", oriRemindAmt, i);
            }
        }
    }

    /**
     * 按汇率类型将主币金额换算为原币金额，无法换算时返回 0。
     */
    public static BigDecimal getOriCurrencyAmountByConvertMode(IDataModel model, String convertMode, BigDecimal amount) {
        // A null or zero amount returns zero before any currency or rate is checked.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        DynamicObject oriCurrency = model.getDataEntity().getDynamicObject("oricurrency");
        if (oriCurrency == null) {
            return BigDecimal.ZERO;
        }
        // The currency's amount precision is the scale both conversions are rounded to.
        int amtPrecision = oriCurrency.getInt("amtprecision");

        BigDecimal exchangeRate = model.getDataEntity().getBigDecimal("exchangerate");
        // A null, zero or negative rate returns zero, which also keeps the division below from
        // dividing by zero.
        if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }

        if (ConvertModeEnum.EXCVAL.getValue().equals(convertMode)) {

            // The product is rounded HALF_UP to the currency's precision, as the quotient below is,
            // so footer totals match the rows: for example, 100.00 × 6.5000 gives 650.00.
            return amount.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);

        } else if (ConvertModeEnum.INDIRECTEXRATE.getValue().equals(convertMode)) { // 间接汇率

            // The quotient is rounded HALF_UP to the currency's precision: for example, 100 ÷ 3 at
            // precision 2 gives 33.33.
            return amount.divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP);

        } else {
            // Any convert mode other than the two handled above yields zero rather than an error.
            return BigDecimal.ZERO;
        }

    }
}
