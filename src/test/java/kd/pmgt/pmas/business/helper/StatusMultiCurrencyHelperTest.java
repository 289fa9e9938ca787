/*
 * Checks StatusMultiCurrencyHelper on a fresh pmas_projectexecstatus form per test. The tests
 * cover copying an approval's currency settings, looking up a rate by date, converting usage and
 * split amounts into the original currency with footer sums, and converting a single amount by
 * mode. Both currencies have amtprecision 2, so converted amounts carry 2 places, while zero
 * results are BigDecimal.ZERO with scale 0, which assertEquals tells apart.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.example.ProjectBudgetExample.date;
import static kd.pmgt.pmas.example.ProjectBudgetExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.pmgt.pmbs.common.enums.pmas.ConvertModeEnum;

class StatusMultiCurrencyHelperTest {
    /** Each test stores its records under ids of its own. */
    private static final AtomicLong IDS = new AtomicLong(20_000);
    private static final String DIRECT = ConvertModeEnum.EXCVAL.getValue();
    private static final String INDIRECT = ConvertModeEnum.INDIRECTEXRATE.getValue();

    /**
     * These are instance fields, so each test's new instance saves its own currencies and rate
     * table, and rates saved by other tests sit under other tables.
     */
    private final DynamicObject cny = save("bd_currency", "id", IDS.incrementAndGet(), "amtprecision", 2);
    private final DynamicObject usd = save("bd_currency", "id", IDS.incrementAndGet(), "amtprecision", 2);
    private final DynamicObject rateTable = save("bd_exratetable", "id", IDS.incrementAndGet());
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void openForm() {
        view = new FormView("pmas_projectexecstatus");
        model = view.getModel();
    }

    @Test
    void projectChangeCopiesTheApprovalsCurrencySettingsOnlyWithMultiCurrency() {
        DynamicObject project = save("bd_project", "id", IDS.incrementAndGet());
        save("pmas_pro_approval", "id", IDS.incrementAndGet(), "pro", project, "currencyfield", cny,
                "oricurrency", usd, "exratetable", rateTable, "exchangedate", date(2026, 7, 1),
                "convertmode", INDIRECT, "exchangerate", new BigDecimal("7.2"));
        model.setValue("project", project);

        StatusMultiCurrencyHelper.projectChange(model);
        // Without multicurrency, the currency is not copied.
        assertNull(model.getValue("currency"));

        model.setValue("multicurrency", true);
        StatusMultiCurrencyHelper.projectChange(model);
        assertEquals(cny, model.getValue("currency"));
        assertEquals(usd, model.getValue("oricurrency"));
        assertEquals(rateTable, model.getValue("exratetable"));
        assertEquals(date(2026, 7, 1), model.getValue("exchangedate"));
        assertEquals(INDIRECT, model.getValue("convertmode"));
        assertEquals(new BigDecimal("7.2"), model.getValue("exchangerate"));
    }

    /**
     * Saves one USD-to-CNY rate, effective from the first of the month.
     */
    private void rate(String convertMode, int month, String rate) {
        save("bd_exrate", "exratetable", rateTable, "currency", cny, "oricurrency", usd, "convertmode", convertMode,
                "effectdate", date(2026, month, 1), "rate", new BigDecimal(rate));
    }

    @Test
    void updateExChangeRateTakesTheNewestRateOnOrBeforeTheDateAndZeroWhenAnInputIsMissing() {
        rate(INDIRECT, 1, "7.0");
        rate(INDIRECT, 6, "7.2");
        rate(INDIRECT, 9, "7.5");
        rate(DIRECT, 6, "0.14");
        model.setValue("currency", cny);
        model.setValue("oricurrency", usd);
        model.setValue("exratetable", rateTable);
        model.setValue("exchangedate", date(2026, 7, 1));
        model.setValue("convertmode", INDIRECT);

        StatusMultiCurrencyHelper.updateExChangeRate(model);
        // On 1 July the newest indirect rate on or before the date is June's 7.2: September's 7.5
        // is later, and the June 0.14 row has the other mode.
        assertEquals(new BigDecimal("7.2"), model.getValue("exchangerate"));

        model.setValue("exratetable", null);
        StatusMultiCurrencyHelper.updateExChangeRate(model);
        // With the rate table missing, the rate is set to zero.
        assertEquals(BigDecimal.ZERO, model.getValue("exchangerate"));
    }

    /** Sets up an indirect rate of 7, one top-level usage row with a child, and one split row. */
    private void convertibleForm(String budgetControlMode) {
        model.setValue("oricurrency", usd);
        model.setValue("convertmode", INDIRECT);
        model.setValue("exchangerate", new BigDecimal("7"));
        model.setValue("budgetcontrolmode", budgetControlMode);
        // Row 0 has no pid and is top level; row 1 has pid 1L and is a child.
        model.batchCreateNewEntryRow("outbudgetusedentry", 2);
        model.setValue("outbudgetamt", new BigDecimal("700"), 0);
        model.setValue("yearmainamt", new BigDecimal("70"), 0);
        model.setValue("pid", 1L, 1);
        model.setValue("outbudgetamt", new BigDecimal("350"), 1);
        model.batchCreateNewEntryRow("budgetsplitentry", 1);
        model.setValue("splitusedamt", new BigDecimal("140"), 0);
    }

    @Test
    void updateOriCurrencyConvertsRowsSumsTopLevelRowsAndConvertsSplitRows() {
        convertibleForm("1");

        StatusMultiCurrencyHelper.updateOriCurrency(view);

        DynamicObject top = model.getEntryEntity("outbudgetusedentry").get(0);
        // Indirect at a rate of 7: 700 / 7 = 100.00 and 70 / 7 = 10.00, to the original currency's
        // 2 places.
        assertEquals(new BigDecimal("100.00"), top.get("orioutbudgetamt"));
        assertEquals(new BigDecimal("10.00"), top.get("oriyearmainamt"));
        // An unset amount converts to plain zero, with no decimals.
        assertEquals(BigDecimal.ZERO, top.get("orioutuseamt"));
        assertEquals(new BigDecimal("50.00"), model.getEntryEntity("outbudgetusedentry").get(1).get("orioutbudgetamt"));
        Map<String, String> footer = ((EntryGrid) view.getControl("outbudgetusedentry")).getFloatButtomData();
        // The footer sums only the top-level row: 100.00, not 100.00 + 50.00.
        assertEquals("100.00", footer.get("orioutbudgetamt"));
        assertEquals("10.00", footer.get("oriyearmainamt"));
        // With budgetcontrolmode "1", split rows convert too: 140 / 7 = 20.00.
        assertEquals(new BigDecimal("20.00"), model.getEntryEntity("budgetsplitentry").get(0).get("orisplitusedamt"));
    }

    @Test
    void updateOriCurrencyLeavesSplitRowsAloneWhenBudgetControlModeIsZero() {
        convertibleForm("0");

        StatusMultiCurrencyHelper.updateOriCurrency(view);

        assertNull(model.getEntryEntity("budgetsplitentry").get(0).get("orisplitusedamt"));
    }

    @Test
    void getOriCurrencyAmountByConvertModeMultipliesDirectAndDividesIndirectRates() {
        model.setValue("oricurrency", usd);
        model.setValue("exchangerate", new BigDecimal("3"));
        BigDecimal amount = new BigDecimal("100");

        // Direct multiplies, 100 × 3 = 300.00; indirect divides, 100 / 3 = 33.33.
        assertEquals(new BigDecimal("300.00"), StatusMultiCurrencyHelper.getOriCurrencyAmountByConvertMode(model, DIRECT, amount));
        assertEquals(new BigDecimal("33.33"), StatusMultiCurrencyHelper.getOriCurrencyAmountByConvertMode(model, INDIRECT, amount));
        // An unknown mode, or a zero rate in the indirect mode, gives ZERO instead of a result or
        // a division error.
        assertEquals(BigDecimal.ZERO, StatusMultiCurrencyHelper.getOriCurrencyAmountByConvertMode(model, "other", amount));
        model.setValue("exchangerate", BigDecimal.ZERO);
        assertEquals(BigDecimal.ZERO, StatusMultiCurrencyHelper.getOriCurrencyAmountByConvertMode(model, INDIRECT, amount));
    }
}
