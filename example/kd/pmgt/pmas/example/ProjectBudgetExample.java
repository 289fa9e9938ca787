/*
 * Does the host's part for the two helpers: stores a few records, opens the budget form, calls
 * the helpers in the order the form would, and prints what they wrote.
 */
package kd.pmgt.pmas.example;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectExecstatusHelper;
import kd.pmgt.pmas.business.helper.StatusMultiCurrencyHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.pmas.ConvertModeEnum;

/**
 * Wraps standard output in UTF-8 with auto-flush, so the Chinese names print the same whatever the
 * platform's default charset is.
 */
public class ProjectBudgetExample {
    private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);

    public static void main(String[] args) {
        // Both currencies round amounts to amtprecision 2 places when amounts in them are
        // converted or formatted.
        DynamicObject cny = save("bd_currency", "id", 1L, "name", "CNY", "amtprecision", 2);
        DynamicObject usd = save("bd_currency", "id", 2L, "name", "USD", "amtprecision", 2);
        DynamicObject rateTable = save("bd_exratetable", "id", 1L, "name", "基准汇率表");
        String indirect = ConvertModeEnum.INDIRECTEXRATE.getValue();
        // Two USD-to-CNY indirect rates, 7.0 from 1 January and 7.2 from 1 June; the exchange date
        // of 1 July follows both, so the printed exchangerate shows which one the lookup took.
        save("bd_exrate", "exratetable", rateTable, "currency", cny, "oricurrency", usd, "convertmode", indirect,
                "effectdate", date(2026, 1, 1), "rate", new BigDecimal("7.0"));
        save("bd_exrate", "exratetable", rateTable, "currency", cny, "oricurrency", usd, "convertmode", indirect,
                "effectdate", date(2026, 6, 1), "rate", new BigDecimal("7.2"));
        DynamicObject project = save("bd_project", "id", 100L, "name", "办公楼改造");
        // The approval reaches the project through pro and holds the currency settings
        // projectChange copies, the project total 10000, the year amount 3000 and the split type;
        // its own rate of 7.0 differs from the 7.2 in force on its exchange date.
        DynamicObject approval = save("pmas_pro_approval", "id", 110L, "pro", project, "currencyfield", cny,
                "oricurrency", usd, "exratetable", rateTable, "exchangedate", date(2026, 7, 1), "convertmode", indirect,
                "exchangerate", new BigDecimal("7.0"), "projcetbugamt", new BigDecimal("10000"),
                "proyearbudgetamt", new BigDecimal("3000"), "splittype", SplitTypeEnum.TOTALAMTSPLIT.getValue());
        DynamicObject equipment = save("pmbs_budgetitem", "id", 11L, "name", "设备费");
        DynamicObject labour = save("pmbs_budgetitem", "id", 12L, "name", "人工费");
        String out = BudgetSourceTypeEnum.OUT.getValue();
        // Two top-level expense budgets with no parent: equipment with 3000 budgeted and 1000
        // performed, labour with 1200 and 400.
        DynamicObject purchase = save("pmas_projectbudgetperform", "id", 201L, "project", project, "sourcetype", out,
                "name", "设备采购", "budgetitem", equipment, "budgetamount", new BigDecimal("3000"),
                "performamt", new BigDecimal("1000"));
        save("pmas_projectbudgetperform", "id", 202L, "project", project, "sourcetype", out, "name", "人工",
                "budgetitem", labour, "budgetamount", new BigDecimal("1200"), "performamt", new BigDecimal("400"));
        save("pmas_totalbudget", "id", 301L, "billno", "ZYS-001", "billstatus", "C", "project", project,
                "sourcetype", BudgetSourceTypeEnum.TOTAL.getValue(), "isvalid", true, "totalamount", new BigDecimal("9000"));
        // The 2026 annual budget matches the year the form is set to; its realbudgetentry rows
        // below are the source of the split entry.
        DynamicObject yearBudget = save("pmas_outbudget", "id", 302L, "billno", "NDYS-001", "billstatus", "C",
                "project", project, "sourcetype", out, "isvalid", true, "year", date(2026, 1, 1),
                "totalamount", new BigDecimal("2800"));
        // Equipment gets one row of 1000 for each of January to March, and labour gets a single
        // row of 1200.
        for (int month = 1; month <= 3; month++) {
            addRow(yearBudget, "realbudgetentry", "realbudgetitem", equipment, "realprobudgetname", "设备采购",
                    "realundertakeperiod", date(2026, month, 1), "realundertakeamt", new BigDecimal("1000"));
        }
        addRow(yearBudget, "realbudgetentry", "realbudgetitem", labour, "realprobudgetname", "人工",
                "realundertakeperiod", date(2026, 1, 1), "realundertakeamt", new BigDecimal("1200"));
        // A valid budget record whose equipment rows of 600 and 400 weight how
        // fullBudgetSplitEntry shares this year's use, as in the test where 500 became 300 and
        // 200.
        DynamicObject budgetRecord = save("pmco_budgetrecord", "id", 303L, "project", project, "isvalid", true);
        addRow(budgetRecord, "realbudgetentry", "realbudgetitem", equipment, "realprobudgetname", "设备采购",
                "realundertakeamt", new BigDecimal("600"));
        addRow(budgetRecord, "realbudgetentry", "realbudgetitem", equipment, "realprobudgetname", "设备采购",
                "realundertakeamt", new BigDecimal("400"));
        // An expense contract of the project still in status B, the kind of bill the
        // checkReference test expects to block the financial close; the last two lines show that
        // result and its tip.
        save("pmct_outcontract", "id", 401L, "billno", "HT-2026-001", "billstatus", "B", "project", project,
                "paydirection", PayDirectionEnum.OUT.getValue());

        // multicurrency must be true for projectChange to copy the approval's currency settings,
        // and a budgetcontrolmode other than "0" lets updateOriCurrency convert the split rows as
        // well.
        FormView view = new FormView("pmas_projectexecstatus");
        IDataModel model = view.getModel();
        model.setValue("project", project);
        model.setValue("year", date(2026, 1, 1));
        model.setValue("multicurrency", true);
        model.setValue("budgetcontrolmode", "1");

        // projectChange fills the currency, original currency, rate table, exchange date and
        // convert mode that updateExChangeRate reads, so it has to run first; with the rate table
        // missing the rate becomes zero.
        StatusMultiCurrencyHelper.projectChange(model);
        StatusMultiCurrencyHelper.updateExChangeRate(model);
        OUT.println("currency " + name(model.getValue("currency")) + " -> " + name(model.getValue("oricurrency"))
                + ", exchangerate " + model.getValue("exchangerate"));

        // Fills the usage tree, the header amounts and the split entry from the records above, for
        // the model's project and year.
        ProjectExecstatusHelper.fullEntryByBudgetPerform(2, approval, view);
        print(model, "after fullEntryByBudgetPerform", "projcetbugamt", "proyearbudgetamt", "prooutbudgetsumamt",
                "outamount", "returnbalance");
        print(model.getEntryEntity("outbudgetusedentry"), "id", "pid", "outbudgetitem", "outbudgetamt", "outuseamt",
                "outremainamt", "outremainrate");
        print(model.getEntryEntity("budgetsplitentry"), "splitoutitemname", "splitundertakeamt", "splitusedamt");

        // The user enters this year's usage; the form empties the split entry before refilling it.
        model.setValue("yearuseamt", new BigDecimal("500"), 0);
        model.setValue("yearuseamt", new BigDecimal("300"), 1);
        model.getEntryEntity("budgetsplitentry").clear();
        // Takes the project id 100 directly; the split rows come from the valid budget record 303,
        // and the period mask requested from the client shows up in getClientCalls.
        ProjectExecstatusHelper.fullBudgetSplitEntry(2, 100L, approval, view);
        print(model, "after fullBudgetSplitEntry", "returnbalance");
        print(model.getEntryEntity("budgetsplitentry"), "splitoutitemname", "splitundertakeamt", "splitusedamt");
        OUT.println("client calls " + view.getClientCalls());

        // In the indirect mode each amount is divided by the rate and rounded to the original
        // currency's 2 places, e.g. 700 at a rate of 7 gives 100.00.
        StatusMultiCurrencyHelper.updateOriCurrency(view);
        print(model.getEntryEntity("outbudgetusedentry"), "orioutbudgetamt", "orioutuseamt", "orioutremainamt",
                "oriyearuseamt");
        print(model.getEntryEntity("budgetsplitentry"), "orisplitundertakeamt", "orisplitusedamt");
        // The footer holds sums of the top-level usage rows only, as text.
        OUT.println("footer " + ((EntryGrid) view.getControl("outbudgetusedentry")).getFloatButtomData());
        // The same conversion on a single amount: 1000 is divided by the model's rate, e.g. 1000 /
        // 7.2 = 138.888… before rounding to 2 places.
        OUT.println("1000 in original currency: " + StatusMultiCurrencyHelper.getOriCurrencyAmountByConvertMode(model,
                model.getDataEntity().getString("convertmode"), new BigDecimal("1000")));

        // Built in memory and never saved: a budget of 3000 and usage of 1200 should give 1800
        // remaining and a rate of 1800 / 3000 = 0.6.
        DynamicObject detail = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_budgetctrldetail"));
        detail.set("budget", purchase);
        detail.set("budgetitem", equipment);
        detail.set("budgetamt", new BigDecimal("3000"));
        detail.set("usageamt", new BigDecimal("1200"));
        DynamicObjectCollection used = model.getEntryEntity("outbudgetusedentry");
        used.add(ProjectExecstatusHelper.buildBudgetEntryByCtrlDetail(detail, used.getDynamicObjectType()));
        OUT.print("row from a control detail: ");
        // A one-element sub-list prints just the appended row; its pid is empty because purchase
        // has no parent.
        print(used.subList(used.size() - 1, used.size()), "id", "outbudgetitem", "outbudgetamt", "outuseamt",
                "outremainamt", "outremainrate");

        OUT.println("financial close allowed: " + ProjectExecstatusHelper.checkReference(view));
        OUT.println("tip: " + view.getTip());
    }

    /** Stores a record of that entity with the given names and values; the tests store theirs with it too. */
    public static DynamicObject save(String entity, Object... namesAndValues) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(record, namesAndValues);
        BusinessDataServiceHelper.save(record);
        return record;
    }

    /** Appends a row with the given names and values to an entry of a record. */
    public static void addRow(DynamicObject record, String entry, Object... namesAndValues) {
        DynamicObjectCollection rows = record.getDynamicObjectCollection(entry);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        fill(row, namesAndValues);
        rows.add(row);
    }

    /** Sets the given names and values on a record. */
    public static void fill(DynamicObject record, Object[] namesAndValues) {
        // Names and values alternate; an odd count throws ArrayIndexOutOfBoundsException on the
        // last name, after the earlier pairs have been set.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    public static Date date(int year, int month, int day) {
        // Uses midnight in the system's default zone, so two calls for the same day give equal
        // Dates, which the tests' date comparisons rely on.
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static void print(IDataModel model, String title, String... fields) {
        StringBuilder line = new StringBuilder(title + ":");
        for (String field : fields) {
            line.append(' ').append(field).append('=').append(model.getValue(field));
        }
        OUT.println(line);
    }

    private static void print(List<DynamicObject> rows, String... fields) {
        for (DynamicObject row : rows) {
            // Each line starts with the row type's name, so rows of different entries can be told
            // apart.
            StringBuilder line = new StringBuilder(row.getDynamicObjectType().getName() + ":");
            for (String field : fields) {
                line.append(' ').append(field).append('=').append(name(row.get(field)));
            }
            OUT.println(line);
        }
    }

    private static Object name(Object value) {
        // References print by their name field, so a record stored without a name prints null.
        return value instanceof DynamicObject ? ((DynamicObject) value).get("name") : value;
    }
}
