/*
 * Checks ProjectExecstatusHelper against records stored with the example's save, fill and addRow.
 * Before each test, a fresh pmas_projectexecstatus form is bound to a new project and to March
 * 2026. The tests cover which bills block the financial close, how budget-perform records become
 * the usage tree and header totals, how usage is spread over split rows with their rounding, and
 * the remaining amount and rate of a row built from a control detail. column reads a field of
 * every entry row as text, so expected values include their scale.
 */
package kd.pmgt.pmas.business.helper;

import static kd.pmgt.pmas.example.ProjectBudgetExample.addRow;
import static kd.pmgt.pmas.example.ProjectBudgetExample.date;
import static kd.pmgt.pmas.example.ProjectBudgetExample.fill;
import static kd.pmgt.pmas.example.ProjectBudgetExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

class ProjectExecstatusHelperTest {
    /** Each test stores its records under a project of its own. */
    private static final AtomicLong IDS = new AtomicLong(10_000);
    private static final String OUT = BudgetSourceTypeEnum.OUT.getValue();

    private DynamicObject project;
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void openForm() {
        project = save("bd_project", "id", IDS.incrementAndGet());
        view = new FormView("pmas_projectexecstatus");
        model = view.getModel();
        model.setValue("project", project);
        // The form's year is 2026, so of the annual budgets for 2025 and 2026, only the 2026 one
        // is expected to count.
        model.setValue("year", date(2026, 3, 1));
    }

    /**
     * Extra name-value pairs are set on the returned record after save; status codes are passed
     * raw, since StatusEnum names only A and C.
     */
    private DynamicObject bill(String entity, String billNo, String status, Object... more) {
        DynamicObject bill = save(entity, "id", IDS.incrementAndGet(), "billno", billNo, "billstatus", status,
                "project", project);
        fill(bill, more);
        return bill;
    }

    @Test
    void checkReferenceReportsTheFirstBlockingBillByItsNameAndNumber() {
        // The settlement is stored first, yet the expected tip names the contract HT-1.
        bill("pmct_outfinalsettle", "JS-9", "B", "paydirection", PayDirectionEnum.OUT.getValue());
        bill("pmct_outcontract", "HT-1", "B", "paydirection", PayDirectionEnum.OUT.getValue());

        assertFalse(ProjectExecstatusHelper.checkReference(view));
        assertEquals("“支出合同”单据（单据编号：HT-1）尚在审批中，项目不允许进行“财务关闭”。", view.getTip());
    }

    @Test
    void checkReferenceLetsBillsThatDoNotBlockPass() {
        // None of these is expected to block: a payment application still at A, a cost split
        // already at C, an in-budget with the out source type, an in-contract with the out pay
        // direction, and an out-contract moved to another project after saving.
        bill("pmct_paymentapply", "FK-1", StatusEnum.TEMPSAVE.getValue());
        bill("pmco_procostsplit", "CF-1", StatusEnum.CHECKED.getValue());
        bill("pmas_inbudget", "SR-1", "B", "sourcetype", OUT);
        bill("pmct_incontract", "HT-2", "B", "paydirection", PayDirectionEnum.OUT.getValue());
        bill("pmct_outcontract", "HT-3", "B", "paydirection", PayDirectionEnum.OUT.getValue())
                .set("project", save("bd_project", "id", IDS.incrementAndGet()));

        assertTrue(ProjectExecstatusHelper.checkReference(view));
        assertNull(view.getTip());
    }

    @Test
    void checkReferenceWithoutProjectAllowsTheClose() {
        // With no project, the close is allowed even though a payment application in status B
        // exists.
        model.setValue("project", null);
        bill("pmct_paymentapply", "FK-2", "B");

        assertTrue(ProjectExecstatusHelper.checkReference(view));
    }

    /**
     * parent is whatever is passed: null, 0L or another perform record's pk.
     */
    private DynamicObject perform(String name, Object parent, String budgetAmt, String performAmt, DynamicObject item) {
        return save("pmas_projectbudgetperform", "id", IDS.incrementAndGet(), "project", project, "sourcetype", OUT,
                "name", name, "parent", parent, "budgetitem", item, "budgetamount", new BigDecimal(budgetAmt),
                "performamt", new BigDecimal(performAmt));
    }

    /**
     * totalamount is the year less 1000, so 2026 gives 1026 and the value of outamount shows which
     * year's budget was read.
     */
    private DynamicObject annualBudget(int year) {
        return save("pmas_outbudget", "id", IDS.incrementAndGet(), "project", project, "sourcetype", OUT,
                "isvalid", true, "year", date(year, 1, 1), "totalamount", new BigDecimal(year - 1000));
    }

    private static void splitRows(DynamicObject budget, String name, DynamicObject item, String... undertakeAmts) {
        for (String amount : undertakeAmts) {
            addRow(budget, "realbudgetentry", "realbudgetitem", item, "realprobudgetname", name,
                    "realundertakeamt", new BigDecimal(amount));
        }
    }

    /**
     * getString keeps a BigDecimal's scale, so "0.60" and "0.6" differ; unset fields give null.
     */
    private List<String> column(String entry, String field) {
        return model.getEntryEntity(entry).stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    /**
     * Not linked to the project; it supplies the project total 5000, the year amount 1000 and the
     * split type.
     */
    private static DynamicObject approval(String splitType) {
        return save("pmas_pro_approval", "id", IDS.incrementAndGet(), "projcetbugamt", new BigDecimal("5000"),
                "proyearbudgetamt", new BigDecimal("1000"), "splittype", splitType);
    }

    @Test
    void fullEntryByBudgetPerformFillsTheTreeTheHeaderAndTheSplitEntry() {
        DynamicObject item = save("pmbs_budgetitem", "id", IDS.incrementAndGet());
        DynamicObject top = perform("设备", null, "300", "100", item);
        DynamicObject child = perform("设备-一期", top.getPkValue(), "100", "40", item);
        // An income perform record, which the expected usage rows leave out.
        save("pmas_projectbudgetperform", "id", IDS.incrementAndGet(), "project", project,
                "sourcetype", BudgetSourceTypeEnum.IN.getValue(), "name", "收入");
        save("pmas_totalbudget", "id", IDS.incrementAndGet(), "project", project, "isvalid", true,
                "sourcetype", BudgetSourceTypeEnum.TOTAL.getValue(), "totalamount", new BigDecimal("4000"));
        splitRows(annualBudget(2025), "设备", item, "300");
        splitRows(annualBudget(2026), "设备", item, "100", "100", "100");

        ProjectExecstatusHelper.fullEntryByBudgetPerform(2, approval(SplitTypeEnum.TOTALAMTSPLIT.getValue()), view);

        assertEquals(List.of(top.getString("id"), child.getString("id")), column("outbudgetusedentry", "id"));
        assertEquals(Arrays.asList(null, top.getString("id")), column("outbudgetusedentry", "pid"));
        // Remaining is budget less performed: 300 − 100 = 200 for the top row and 100 − 40 = 60
        // for the child.
        assertEquals(List.of("200", "60"), column("outbudgetusedentry", "outremainamt"));
        // The rate is remaining over budget to 10 places: 200 / 300 = 0.6666666667 and 60 / 100 =
        // 0.6000000000.
        assertEquals(List.of("0.6666666667", "0.6000000000"), column("outbudgetusedentry", "outremainrate"));
        assertEquals(new BigDecimal("5000"), model.getValue("projcetbugamt"));
        assertEquals(new BigDecimal("4000"), model.getValue("prooutbudgetsumamt"));
        // 1026 is the 2026 budget's total; the 2025 budget would give 1025.
        assertEquals(new BigDecimal("1026"), model.getValue("outamount"));
        // Equals the approval's year amount less outamount: 1000 − 1026 = −26.
        assertEquals(new BigDecimal("-26"), model.getValue("returnbalance"));
        // The top budget's 100 performed is spread over its three 2026 split rows: 100 / 3 = 33.33
        // each, and the 0.01 leftover goes to the last row so they sum to 100.
        assertEquals(List.of("33.33", "33.33", "33.34"), column("budgetsplitentry", "splitusedamt"));
    }

    @Test
    void roundingLeftoverGoesOnlyToTopLevelBudgetsWithSplitRows() {
        DynamicObject item = save("pmbs_budgetitem", "id", IDS.incrementAndGet());
        // A parent of 0L makes a top-level budget, just as null does.
        DynamicObject top = perform("设备", 0L, "300", "100", item);
        perform("设备-一期", top.getPkValue(), "300", "100", item);
        perform("人工", 0L, "500", "50", item);
        DynamicObject budget = annualBudget(2026);
        splitRows(budget, "设备", item, "100", "100", "100");
        splitRows(budget, "设备-一期", item, "100", "100", "100");

        ProjectExecstatusHelper.fullEntryByBudgetPerform(2, approval(SplitTypeEnum.TOTALAMTSPLIT.getValue()), view);

        // The top budget and its child each spread 100 over three rows, but only the top-level
        // budget's last row takes the 0.01 leftover, so the child's rows sum to 99.99.
        assertEquals(List.of("33.33", "33.33", "33.34", "33.33", "33.33", "33.33"),
                column("budgetsplitentry", "splitusedamt"));
    }

    @Test
    void withoutAnAnnualBudgetForTheYearTheSplitEntryStaysEmpty() {
        DynamicObject item = save("pmbs_budgetitem", "id", IDS.incrementAndGet());
        perform("设备", null, "300", "100", item);
        // Only a 2025 annual budget exists, while the form's year is 2026.
        splitRows(annualBudget(2025), "设备", item, "300");

        ProjectExecstatusHelper.fullEntryByBudgetPerform(2, approval(SplitTypeEnum.TOTALAMTSPLIT.getValue()), view);

        assertEquals(1, model.getEntryEntity("outbudgetusedentry").size());
        // The usage row is still built, but outamount stays unset.
        assertNull(model.getValue("outamount"));
        assertTrue(model.getEntryEntity("budgetsplitentry").isEmpty());
    }

    @Test
    void buildBudgetEntryByCtrlDetailComputesRemainingAmountAndRate() {
        DynamicObjectCollection rows = model.getEntryEntity("outbudgetusedentry");
        DynamicObject item = save("pmbs_budgetitem", "id", IDS.incrementAndGet());
        // This record's own amounts are 0, so the row's amounts come from the detail; its parent
        // 7L becomes the row's pid.
        DynamicObject budget = perform("设备", 7L, "0", "0", item);
        DynamicObject detail = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_budgetctrldetail"));
        detail.set("budget", budget);
        detail.set("budgetitem", item);
        detail.set("budgetamt", new BigDecimal("1000"));
        detail.set("usageamt", new BigDecimal("250"));

        DynamicObject row = ProjectExecstatusHelper.buildBudgetEntryByCtrlDetail(detail, rows.getDynamicObjectType());

        assertEquals(budget.getPkValue(), row.get("id"));
        assertEquals(7L, row.get("pid"));
        assertEquals(item, row.get("outbudgetitem"));
        // 1000 − 250 = 750 remaining, with a rate of 750 / 1000 = 0.7500000000.
        assertEquals(new BigDecimal("750"), row.get("outremainamt"));
        assertEquals(new BigDecimal("0.7500000000"), row.get("outremainrate"));

        // A zero budget gives 0 − 250 = −250 remaining and no rate, instead of a division by zero.
        detail.set("budgetamt", BigDecimal.ZERO);
        row = ProjectExecstatusHelper.buildBudgetEntryByCtrlDetail(detail, rows.getDynamicObjectType());
        assertEquals(new BigDecimal("-250"), row.get("outremainamt"));
        assertNull(row.get("outremainrate"));
    }

    /** A usage row of the given item and budget name, with this year's use and remainder. */
    private void usageRow(DynamicObject item, String name, String yearUse, String yearRemain) {
        int row = model.getEntryEntity("outbudgetusedentry").size();
        model.batchCreateNewEntryRow("outbudgetusedentry", 1);
        model.setValue("outbudgetitem", item, row);
        // Each call saves a fresh perform record with that name as the row's budget.
        model.setValue("outprobudgetitem", perform(name, null, "0", "0", item), row);
        model.setValue("yearuseamt", new BigDecimal(yearUse), row);
        model.setValue("yearmainamt", new BigDecimal(yearRemain), row);
    }

    private DynamicObject budgetRecord(boolean valid) {
        return save("pmco_budgetrecord", "id", IDS.incrementAndGet(), "project", project, "isvalid", valid);
    }

    @Test
    void fullBudgetSplitEntrySharesYearUseByUndertakeAmount() {
        DynamicObject item = save("pmbs_budgetitem", "id", IDS.incrementAndGet());
        usageRow(item, "设备", "500", "50");
        model.setValue("proyearbudgetamt", new BigDecimal("1000"));
        model.setValue("outamount", new BigDecimal("800"));
        splitRows(budgetRecord(true), "设备", item, "600", "400");

        ProjectExecstatusHelper.fullBudgetSplitEntry(2, (Long) project.getPkValue(),
                approval(SplitTypeEnum.TOTALAMTSPLIT.getValue()), view);

        // 1000 − 800 + 50 = 250: the year amount, less outamount, plus the rows' year remainder.
        assertEquals(new BigDecimal("250"), model.getValue("returnbalance"));
        // The year use of 500 is shared by undertake amount: 500 × 600 / 1000 = 300 and 500 × 400
        // / 1000 = 200, kept to 10 places.
        assertEquals(List.of("300.0000000000", "200.0000000000"), column("budgetsplitentry", "splitusedamt"));
        // The total-amount split asks the client for a year-only period mask.
        assertEquals(List.of("budgetsplitentry.setColEditorProp[splitundertakeperiod, mask, YYYY]"),
                view.getClientCalls());
    }

    @Test
    void fullBudgetSplitEntryGroupsByItemAndNameForOtherSplitTypes() {
        DynamicObject item = save("pmbs_budgetitem", "id", IDS.incrementAndGet());
        usageRow(item, "设备", "500", "0");
        usageRow(item, "人工", "100", "0");
        DynamicObject record = budgetRecord(true);
        splitRows(record, "设备", item, "600");
        splitRows(record, "人工", item, "400");
        splitRows(record, "材料", item, "0");

        // A split type other than totalamtsplit.
        ProjectExecstatusHelper.fullBudgetSplitEntry(2, (Long) project.getPkValue(), approval("period"), view);

        // Each group here has one split row, so it takes its usage row's whole year use; the third
        // name has no usage row and gets none.
        assertEquals(Arrays.asList("500.0000000000", "100.0000000000", null), column("budgetsplitentry", "splitusedamt"));
        assertEquals(List.of("budgetsplitentry.setColEditorProp[splitundertakeperiod, mask, YYYY-MM]"),
                view.getClientCalls());
    }

    @Test
    void fullBudgetSplitEntryWithoutAValidBudgetRecordSetsOnlyTheReturnBalance() {
        DynamicObject item = save("pmbs_budgetitem", "id", IDS.incrementAndGet());
        usageRow(item, "设备", "500", "30");
        splitRows(budgetRecord(false), "设备", item, "600");

        ProjectExecstatusHelper.fullBudgetSplitEntry(2, (Long) project.getPkValue(),
                approval(SplitTypeEnum.TOTALAMTSPLIT.getValue()), view);

        // With no valid record, only returnbalance is set: 0 − 0 + 30, since the header amounts
        // are unset.
        assertEquals(new BigDecimal("30"), model.getValue("returnbalance"));
        assertTrue(model.getEntryEntity("budgetsplitentry").isEmpty());
        assertTrue(view.getClientCalls().isEmpty());
    }
}
