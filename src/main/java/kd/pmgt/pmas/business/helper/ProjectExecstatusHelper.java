/*
 * Checks whether a project still has open bills before a financial close, and fills a budget
 * form's usage tree and budget-split entry from stored budget data. checkReference queries a fixed
 * list of bill entities for the project in a fixed order. It stops at the first match and reports
 * it through showErrorMessage. fullEntryByBudgetPerform builds the outbudgetusedentry tree from
 * budget-perform records with buildBudgetEntry, copies header amounts, then splits each perform
 * amount over the annual budget's rows. fullBudgetSplitEntry splits year usage in proportion to
 * undertake amounts and ends by calling setDateMask. All of them share the view's data model, and
 * header values written first are read back by later steps.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ProjectExecstatusHelper {
    /**
     * Only checkReference writes to this logger, and it records just the message of any exception
     * raised while querying.
     */
    private static final Log logger = LogFactory.getLog(ProjectExecstatusHelper.class);

    /**
     * Returns false after showing a tip as soon as one queried entity has a bill for this project
     * in a blocking status. Returns true when no query finds one. Also returns true when any
     * exception is thrown, so a failed lookup never blocks the close. The order of the queries
     * decides which bill is reported when several exist.
     */
    public static Boolean checkReference(IFormView view) {
        try {
            // The form's project field must hold a value; if it is empty, getLong throws, the
            // catch below logs it, and the method returns true.
            DynamicObject project = (DynamicObject) view.getModel().getValue("project");
            QFilter projectFilter = new QFilter("project", "=", project.getLong("id"));
            // This status filter is shared by every query, so a bill counts as blocking only when
            // its status is neither TEMPSAVE nor CHECKED.
            QFilter statusFilter = new QFilter("billstatus", "not in", new String[]{StatusEnum.TEMPSAVE.getValue(),
                    StatusEnum.CHECKED.getValue()});
            // This source-type filter is reassigned before the inbudget and totalbudget queries,
            // so each budget entity is matched against its own source type.
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
            // Only id and billno are loaded because the result is used just to test for existence
            // and to name the first match.
            DynamicObject[] approvalAmtModify = BusinessDataServiceHelper.load("pmas_approval_amtmodify",
                    "id,billno", new QFilter[]{projectFilter, statusFilter});
            if (approvalAmtModify.length > 0) {
                String billNo = approvalAmtModify[0].getString("billNo");
                // The message shows the entity type's display name in the current locale rather
                // than the entity key.
                String billName = approvalAmtModify[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            // 年度预算申请
            DynamicObject[] pmasOutbudget = BusinessDataServiceHelper.load("pmas_outbudget", "id,billno",
                    new QFilter[]{projectFilter, statusFilter, sourceTypeFilter});
            if (pmasOutbudget.length > 0) {
                String billNo = pmasOutbudget[0].getString("billNo");
                String billName = pmasOutbudget[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            // Replaced before the pmas_inbudget query so that query checks the IN source type
            // instead of OUT.
            sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.IN.getValue());
            DynamicObject[] pmasInbudget = BusinessDataServiceHelper.load("pmas_inbudget", "id,billno",
                    new QFilter[]{projectFilter, statusFilter, sourceTypeFilter});
            if (pmasInbudget.length > 0) {
                String billNo = pmasInbudget[0].getString("billNo");
                String billName = pmasInbudget[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            // 总预算
            sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
            DynamicObject[] pmasTotalBudget = BusinessDataServiceHelper.load("pmas_totalbudget", "id,billno",
                    new QFilter[]{projectFilter, statusFilter, sourceTypeFilter});
            if (pmasTotalBudget.length > 0) {
                String billNo = pmasTotalBudget[0].getString("billNo");
                String billName = pmasTotalBudget[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            // The pay-direction filter is reassigned before each contract-module query so each
            // entity is checked with the direction that matches it: OUT for outgoing entities and
            // IN for incoming ones.
            QFilter paydirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue());
            DynamicObject[] outContract = BusinessDataServiceHelper.load("pmct_outcontract", "id,billno",
                    new QFilter[]{projectFilter, statusFilter, paydirectionFilter});
            if (outContract.length > 0) {
                String billNo = outContract[0].getString("billNo");
                String billName = outContract[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            paydirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue());
            DynamicObject[] inContract = BusinessDataServiceHelper.load("pmct_incontract", "id,billno",
                    new QFilter[]{projectFilter, statusFilter, paydirectionFilter});
            if (inContract.length > 0) {
                String billNo = inContract[0].getString("billNo");
                String billName = inContract[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            paydirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue());
            DynamicObject[] outContractSettle = BusinessDataServiceHelper.load("pmct_outcontract_settle",
                    "id,billno", new QFilter[]{projectFilter, statusFilter, paydirectionFilter});
            if (outContractSettle.length > 0) {
                String billNo = outContractSettle[0].getString("billNo");
                String billName = outContractSettle[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            paydirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue());
            DynamicObject[] inContractSettle = BusinessDataServiceHelper.load("pmct_incontract_settle",
                    "id,billno", new QFilter[]{projectFilter, statusFilter, paydirectionFilter});
            if (inContractSettle.length > 0) {
                String billNo = inContractSettle[0].getString("billNo");
                String billName = inContractSettle[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            // 付款申请
            DynamicObject[] paymentApply = BusinessDataServiceHelper.load("pmct_paymentapply", "id,billno",
                    new QFilter[]{projectFilter, statusFilter});
            if (paymentApply.length > 0) {
                String billNo = paymentApply[0].getString("billNo");
                String billName = paymentApply[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            // 项目费用拆分
            DynamicObject[] costSplit = BusinessDataServiceHelper.load("pmco_procostsplit", "id,billno",
                    new QFilter[]{projectFilter, statusFilter});
            if (costSplit.length > 0) {
                String billNo = costSplit[0].getString("billNo");
                String billName = costSplit[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            // 合同变更
            paydirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue());
            DynamicObject[] inContractRevision = BusinessDataServiceHelper.load("pmct_incontractrevision",
                    "id,billno", new QFilter[]{projectFilter, statusFilter, paydirectionFilter});
            if (inContractRevision.length > 0) {
                String billNo = inContractRevision[0].getString("billNo");
                String billName = inContractRevision[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            // 合同变更
            paydirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue());
            DynamicObject[] outContractRevision = BusinessDataServiceHelper.load("pmct_outcontractrevision",
                    "id,billno", new QFilter[]{projectFilter, statusFilter, paydirectionFilter});
            if (outContractRevision.length > 0) {
                String billNo = outContractRevision[0].getString("billNo");
                String billName = outContractRevision[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            paydirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue());
            DynamicObject[] inContractClaim = BusinessDataServiceHelper.load("pmct_inclaimbill", "id,billno",
                    new QFilter[]{projectFilter, statusFilter, paydirectionFilter});
            if (inContractClaim.length > 0) {
                String billNo = inContractClaim[0].getString("billNo");
                String billName = inContractClaim[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            paydirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue());
            DynamicObject[] outContractClaim = BusinessDataServiceHelper.load("pmct_outclaimbill", "id,billno",
                    new QFilter[]{projectFilter, statusFilter, paydirectionFilter});
            if (outContractClaim.length > 0) {
                String billNo = outContractClaim[0].getString("billNo");
                String billName = outContractClaim[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            // 收入追加合同
            paydirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue());
            DynamicObject[] inAddAgreement = BusinessDataServiceHelper.load("pmct_inaddagreement", "id,billno",
                    new QFilter[]{projectFilter, statusFilter, paydirectionFilter});
            if (inAddAgreement.length > 0) {
                String billNo = inAddAgreement[0].getString("billNo");
                String billName = inAddAgreement[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            // 付款补充合同
            paydirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue());
            DynamicObject[] outAddAgreement = BusinessDataServiceHelper.load("pmct_outaddagreement",
                    "id,billno", new QFilter[]{projectFilter, statusFilter, paydirectionFilter});
            if (outAddAgreement.length > 0) {
                String billNo = outAddAgreement[0].getString("billNo");
                String billName = outAddAgreement[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            // 收入最终结算
            paydirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue());
            DynamicObject[] inFinalSettle = BusinessDataServiceHelper.load("pmct_infinalsettle", "id,billno",
                    new QFilter[]{projectFilter, statusFilter, paydirectionFilter});
            if (inFinalSettle.length > 0) {
                String billNo = inFinalSettle[0].getString("billNo");
                String billName = inFinalSettle[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
            // 付款最终结算
            paydirectionFilter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue());
            DynamicObject[] outFinalSettle = BusinessDataServiceHelper.load("pmct_outfinalsettle", "id,billno",
                    new QFilter[]{projectFilter, statusFilter, paydirectionFilter});
            if (outFinalSettle.length > 0) {
                String billNo = outFinalSettle[0].getString("billNo");
                String billName = outFinalSettle[0].getDynamicObjectType().getDisplayName().getLocaleValue();
                showErrorMessage(billName, billNo, view);
                return false;
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            return true;
        }
        return true;
    }

    /**
     * Loads the localized template by its resource key, fills the first placeholder with the
     * bill's type name and the second with its number, and shows it as a tip. It does not stop
     * anything itself, and the caller returns false after calling it.
     */
    public static void showErrorMessage(String billName, String billNo, IFormView view) {
        view.showTipNotification(String.format(ResManager.loadKDString(
                "“%1$s”单据（单据编号：%2$s）尚在审批中，项目不允许进行“财务关闭”。",
                "ProjectExecstatusHelper_0", "pmgt-pmsc-business", new Object[0]), billName, billNo));
    }

    /**
     * Recomputes returnbalance, then appends one budgetsplitentry row per realbudgetentry row of
     * the project's valid pmco_budgetrecord and fills splitusedamt as a share of year usage.
     * Example with a total-amount split: two rows for one item with undertake 600 and 400 and a
     * year use of 500 give shares of 300 and 200.
     */
    public static void fullBudgetSplitEntry(int amtPrecision, Long projectId, DynamicObject approval, IFormView formView) {
        IDataModel model = formView.getModel();
        //待退预算 = 项目年度预算 - 年度预算申请金额 + 项目使用页签年度剩余金额总和
        BigDecimal proYearBudgetAmt = model.getDataEntity().getBigDecimal("proyearbudgetamt");
        BigDecimal outAmt = model.getDataEntity().getBigDecimal("outamount");
        DynamicObjectCollection outBudgetUseEntry = model.getEntryEntity("outbudgetusedentry");
        // Sums yearmainamt over every usage row, and an empty entry sums to zero. With a project
        // year budget of 1000, an annual application of 800 and remaining amounts summing to 50,
        // returnbalance is 250.
        BigDecimal yearRemainAmt = outBudgetUseEntry.stream().map(o -> o.getBigDecimal("yearmainamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        model.setValue("returnbalance", proYearBudgetAmt.subtract(outAmt).add(yearRemainAmt));

        QFilter isValidFilter = new QFilter("isvalid", "=", "1");
        QFilter projectFilter = new QFilter("project", "=", projectId);
        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{
                isValidFilter,
                projectFilter
        });
        // With no valid budget record, only returnbalance has changed; the split entry and the
        // period column mask are left as they were.
        if (budgetRecord == null) {
            return;
        }
        DynamicObjectCollection realBudgetEntryCol = budgetRecord.getDynamicObjectCollection("realbudgetentry");
        if (realBudgetEntryCol.isEmpty()) {
            return;
        }
        // The loop writes rows by index from 0, so this assumes budgetsplitentry was empty before
        // the new rows were appended.
        model.batchCreateNewEntryRow("budgetsplitentry", realBudgetEntryCol.size());
        // The split type picks the grouping key for all three passes below. A total-amount split
        // groups by budget item id alone; any other type concatenates the item id with the project
        // budget name.
        String splitType = approval.getString("splittype");
        Map<String, BigDecimal> budgetItemSplitSumMap = new HashMap<>(16);
        for (int i = 0; i < realBudgetEntryCol.size(); i++) {
            DynamicObject realBudgetEntry = realBudgetEntryCol.get(i);
            model.setValue("splitoutitem", realBudgetEntry.get("realbudgetitem"), i);
            model.setValue("splitoutitemname", realBudgetEntry.get("realprobudgetname"), i);
            model.setValue("splitundertakeorg", realBudgetEntry.get("realundertakeorg"), i);
            model.setValue("splitundertakeperiod", realBudgetEntry.get("realundertakeperiod"), i);
            model.setValue("splitproname", realBudgetEntry.get("realproname"), i);
            model.setValue("splitpronumber", realBudgetEntry.get("realpronumber"), i);
            model.setValue("splitproid", realBudgetEntry.get("realproid"), i);
            BigDecimal realUndertakeAmt = realBudgetEntry.getBigDecimal("realundertakeamt");
            model.setValue("splitundertakeamt", realUndertakeAmt, i);
            //按总额进行分摊
            String key;
            if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
                key = realBudgetEntry.getDynamicObject("realbudgetitem").getString("id");
            } else {
                key = realBudgetEntry.getDynamicObject("realbudgetitem").getString("id") + realBudgetEntry.get("realprobudgetname");
            }
            // Accumulates the undertake amount per key, and the result is the denominator for each
            // row's share below.
            if (budgetItemSplitSumMap.containsKey(key)) {
                BigDecimal underTakeAmtSum = budgetItemSplitSumMap.get(key);
                budgetItemSplitSumMap.replace(key, underTakeAmtSum.add(realUndertakeAmt));
            } else {
                budgetItemSplitSumMap.put(key, realUndertakeAmt);
            }
        }
        DynamicObjectCollection outBudgetUsedEntry = model.getEntryEntity("outbudgetusedentry");
        Map<String, BigDecimal> outBudgetEntryAmtMap = new HashMap<>();
        Map<String, BigDecimal> budgetItemEntryAmtMap = new HashMap<>();
        // The usage rows feed one of two maps depending on the split type. put overwrites, so when
        // two usage rows share a key, the last row's yearuseamt is used.
        for (DynamicObject entity : outBudgetUsedEntry) {
            //按总额进行分摊
            if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
                String key = entity.getDynamicObject("outbudgetitem").getString("id");
                BigDecimal value = entity.getBigDecimal("yearuseamt");
                budgetItemEntryAmtMap.put(key, value);
            } else {
                // This key uses the name of the outprobudgetitem reference, while split rows use
                // splitoutitemname, so a usage amount is found only when the two names are equal.
                String key = entity.getDynamicObject("outbudgetitem").getString("id") + entity.getDynamicObject("outprobudgetitem").getString("name");
                BigDecimal value = entity.getBigDecimal("yearuseamt");
                outBudgetEntryAmtMap.put(key, value);
            }
        }
        // Read back from the model so the loop sees the rows just created, with their index
        // matching the realbudgetentry index.
        DynamicObjectCollection splitEntry = model.getEntryEntity("budgetsplitentry");
        for (int i = 0; i < splitEntry.size(); i++) {
            DynamicObject split = splitEntry.get(i);
            //按总额进行分摊
            if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
                String key = split.getDynamicObject("splitoutitem").getString("id");
                // With no usage row for the key, the use amount stays zero and so does the row's
                // splitusedamt.
                BigDecimal useAmt = BigDecimal.ZERO;
                if (budgetItemEntryAmtMap.containsKey(key)) {
                    useAmt = budgetItemEntryAmtMap.get(key);
                }
                // Starts from the row's own amount and is replaced by the grouped sum, which
                // exists for every key built in the first loop.
                BigDecimal underTakeAmtSum = split.getBigDecimal("splitundertakeamt");
                if (budgetItemSplitSumMap.containsKey(key)) {
                    underTakeAmtSum = budgetItemSplitSumMap.get(key);
                }
                // A key whose undertake amounts sum to zero has no ratio to share by, so its rows
                // keep an empty splitusedamt instead of throwing on the division.
                if (underTakeAmtSum.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal underTakeAmt = split.getBigDecimal("splitundertakeamt");
                // The ratio is rounded to 10 decimals HALF_UP before multiplying, and the product
                // is not rounded further. For example, three equal rows give a ratio of
                // 0.3333333333, so 300 yields 99.99999999 per row.
                model.setValue("splitusedamt", useAmt.multiply(underTakeAmt.divide(underTakeAmtSum, 10, RoundingMode.HALF_UP)), i);
            } else {
                String key = split.getDynamicObject("splitoutitem").getString("id") + split.getString("splitoutitemname");
                BigDecimal useAmt = BigDecimal.ZERO;
                if (outBudgetEntryAmtMap.containsKey(key)) {
                    useAmt = outBudgetEntryAmtMap.get(key);
                }
                BigDecimal underTakeAmtSum = split.getBigDecimal("splitundertakeamt");
                if (budgetItemSplitSumMap.containsKey(key)) {
                    underTakeAmtSum = budgetItemSplitSumMap.get(key);
                }
                if (underTakeAmtSum.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal underTakeAmt = split.getBigDecimal("splitundertakeamt");
                // Same proportional formula as the total-amount branch, applied per item-and-name
                // key.
                model.setValue("splitusedamt", useAmt.multiply(underTakeAmt.divide(underTakeAmtSum, 10, RoundingMode.HALF_UP)), i);
            }
        }
        //按总额进行分摊
        if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
            setDateMask("YYYY", formView);
        } else {
            setDateMask("YYYY-MM", formView);
        }
    }


    /**
     * Sends setColEditorProp through the client view proxy to change the editor mask of the
     * splitundertakeperiod column in budgetsplitentry. It then refreshes that grid so the client
     * picks up the change.
     */
    public static void setDateMask(String mask, IFormView formView) {
        IClientViewProxy view = formView.getService(IClientViewProxy.class);
        view.invokeControlMethod("budgetsplitentry", "setColEditorProp", "splitundertakeperiod", "mask", mask);
        formView.updateView("budgetsplitentry");
    }

    /**
     * Builds one tree row from a control detail, taking the amounts from budgetamt and usageamt
     * and the budget item from the detail itself. Example: a budget of 1000 with 250 used gives a
     * remaining amount of 750 and a rate of 0.7500000000. A zero budget leaves the rate unset,
     * which avoids dividing by zero.
     */
    public static DynamicObject buildBudgetEntryByCtrlDetail(DynamicObject detail, DynamicObjectType dynamicObjectType) {
        DynamicObject budgetEntry = new DynamicObject(dynamicObjectType);
        DynamicObject proBudget = detail.getDynamicObject("budget");
        // The row id is the budget's primary key, so pid values from child budgets point at these
        // ids and link a row to its parent row.
        budgetEntry.set("id", proBudget.getPkValue());
        if (proBudget.get("parent") != null) {
            budgetEntry.set("pid", proBudget.getLong("parent"));
        }
        budgetEntry.set("outprobudgetitem", proBudget);
        BigDecimal budgetAmount = detail.getBigDecimal("budgetamt");
        BigDecimal performAmt = detail.getBigDecimal("usageamt");
        budgetEntry.set("outbudgetamt", budgetAmount);
        budgetEntry.set("outuseamt", performAmt);
        BigDecimal remainAmt = budgetAmount.subtract(performAmt);
        budgetEntry.set("outremainamt", remainAmt);
        if (budgetAmount.compareTo(BigDecimal.ZERO) != 0) {
            budgetEntry.set("outremainrate", remainAmt.divide(budgetAmount, 10, RoundingMode.HALF_UP));
        }
        budgetEntry.set("outbudgetitem", detail.get("budgetitem"));
        return budgetEntry;
    }

    /**
     * Fills the usage tree from the project's OUT budget-perform records, copies the header
     * amounts from proApproval, and, when a valid annual budget exists for the form's year, fills
     * budgetsplitentry. Each row's splitusedamt is performamt × undertake / budgetamount rounded
     * to amtPrecision. Rounding leftovers go to each top-level budget's largest row.
     */
    public static void fullEntryByBudgetPerform(int amtPrecision, DynamicObject proApproval, IFormView view) {
        IDataModel model = view.getModel();
        //以项目预算名称为key - 以项目预算执行为value
        Map<String, DynamicObject> outBudgetItemNameMap = new HashMap<>(16);
        // These three maps are keyed by budget name like the one above; the amounts start at zero
        // and a row index is put only once the budget gets a split row. If two perform records
        // share a name, both rows go into the tree, but the later one replaces the earlier in every
        // map.
        Map<String, Integer> outBudgetItemNameMaxRowIndexMap = new HashMap<>(16);
        Map<String, BigDecimal> outBudgetItemNameMaxSplitAmtMap = new HashMap<>(16);
        Map<String, BigDecimal> outBudgetItemNameTotalSplitAmtMap = new HashMap<>(16);
        QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        Object projectId = model.getValue("project_id");
        QFilter projectFilter = new QFilter("project", "=", projectId);
        // The first query fetches only ids; the second load by id with the entity's metadata type
        // brings back the full records needed for amounts, parent and name.
        DynamicObject[] outBudgetItemIdArr = BusinessDataServiceHelper.load("pmas_projectbudgetperform", "id",
                new QFilter[]{projectFilter, sourceTypeFilter});
        Object[] ids = Arrays.stream(outBudgetItemIdArr).map(item -> item.getLong("id")).toArray();
        DynamicObject[] outBudgetItemArr = BusinessDataServiceHelper.load(ids,
                EntityMetadataCache.getDataEntityType("pmas_projectbudgetperform"));
        DynamicObjectCollection outBudgetUsedEntryCol = model.getEntryEntity("outbudgetusedentry");
        DynamicObjectType objectType = outBudgetUsedEntryCol.getDynamicObjectType();
        for (DynamicObject budget : outBudgetItemArr) {
            outBudgetUsedEntryCol.add(buildBudgetEntry(budget, objectType));
            outBudgetItemNameMap.put(budget.getString("name"), budget);
            outBudgetItemNameMaxSplitAmtMap.put(budget.getString("name"), BigDecimal.ZERO);
            outBudgetItemNameTotalSplitAmtMap.put(budget.getString("name"), BigDecimal.ZERO);
        }
        // Rows were added straight into the collection, not through the model's row-creation
        // calls, so the entry cache is refreshed before the grid is redrawn and expanded.
        model.updateEntryCache(outBudgetUsedEntryCol);
        view.updateView("outbudgetusedentry");
        TreeEntryGrid treeEntryGrid = view.getControl("outbudgetusedentry");
        treeEntryGrid.setCollapse(false);

        // These header values must be set before returnbalance is computed further down, because
        // that step reads proyearbudgetamt back from the data entity.
        model.setValue("projcetbugamt", proApproval.get("projcetbugamt"));
        model.setValue("proyearbudgetamt", proApproval.get("proyearbudgetamt"));
        model.setValue("splittype", proApproval.get("splittype"));
        QFilter isValidFilter = new QFilter("isvalid", "=", "1");
        sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
        DynamicObject validTotalBudget = BusinessDataServiceHelper.loadSingle("pmas_totalbudget",
                new QFilter[]{isValidFilter, projectFilter, sourceTypeFilter});
        // Without a valid total budget, prooutbudgetsumamt keeps its previous value.
        if (validTotalBudget != null) {
            model.setValue("prooutbudgetsumamt", validTotalBudget.get("totalamount"));
        }
        // The year comes from the form's year field, or from the current date when that field is
        // empty. The filter then compares it with the year part of the stored date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        Date currentYear = (Date) model.getValue("year");
        if (currentYear == null) {
            currentYear = new Date();
        }
        int year = Integer.parseInt(sdf.format(currentYear));
        QFilter yearFilter = new QFilter("YEAR(year)", "=", year);
        sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject validBudget = BusinessDataServiceHelper.loadSingle("pmas_outbudget",
                new QFilter[]{isValidFilter, projectFilter, sourceTypeFilter, yearFilter});
        // Without a valid annual budget for that year, the method ends after the tree and header
        // are filled; outamount, returnbalance and the split entry are not touched.
        if (validBudget == null) {
            return;
        }
        model.setValue("outamount", validBudget.get("totalamount"));
        //待退预算 = 项目年度预算 - 年度预算申请金额 + 项目使用页签年度剩余金额总和
        BigDecimal proYearBudgetAmt = model.getDataEntity().getBigDecimal("proyearbudgetamt");
        BigDecimal outAmt = model.getDataEntity().getBigDecimal("outamount");
        DynamicObjectCollection outBudgetUseEntry = model.getEntryEntity("outbudgetusedentry");
        BigDecimal yearRemainAmt = outBudgetUseEntry.stream().map(o -> o.getBigDecimal("yearmainamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        model.setValue("returnbalance", proYearBudgetAmt.subtract(outAmt).add(yearRemainAmt));
        DynamicObjectCollection realBudgetEntryCol = validBudget.getDynamicObjectCollection("realbudgetentry");
        if (realBudgetEntryCol.isEmpty()) {
            return;
        }
        // As in fullBudgetSplitEntry, rows are written by index from 0, which assumes
        // budgetsplitentry held no rows before.
        model.batchCreateNewEntryRow("budgetsplitentry", realBudgetEntryCol.size());
        for (int i = 0; i < realBudgetEntryCol.size(); i++) {
            DynamicObject realBudgetEntry = realBudgetEntryCol.get(i);
            model.setValue("splitoutitem", realBudgetEntry.get("realbudgetitem"), i);
            model.setValue("splitoutitemname", realBudgetEntry.get("realprobudgetname"), i);
            model.setValue("splitundertakeorg", realBudgetEntry.get("realundertakeorg"), i);
            model.setValue("splitundertakeperiod", realBudgetEntry.get("realundertakeperiod"), i);
            model.setValue("splitproname", realBudgetEntry.get("realproname"), i);
            model.setValue("splitpronumber", realBudgetEntry.get("realpronumber"), i);
            model.setValue("splitproid", realBudgetEntry.get("realproid"), i);
            BigDecimal realUndertakeAmt = realBudgetEntry.getBigDecimal("realundertakeamt");
            model.setValue("splitundertakeamt", realUndertakeAmt, i);
            // Perform records are matched by their name against realprobudgetname. A row with no
            // match keeps an empty splitusedamt and is left out of the totals.
            DynamicObject outBudgetObj = outBudgetItemNameMap.get(realBudgetEntry.getString("realprobudgetname"));
            if (outBudgetObj == null) {
                continue;
            }
            BigDecimal performAmt = outBudgetObj.getBigDecimal("performamt");
            BigDecimal budgetAmt = outBudgetObj.getBigDecimal("budgetamount");
            // A zero budget amount is skipped because the division below would throw
            // ArithmeticException.
            if (budgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // Example: performamt 100, budgetamount 300, undertake 100 and precision 2 gives
            // 33.33.
            BigDecimal splitUseAmt =
                    performAmt.multiply(realUndertakeAmt).divide(budgetAmt, amtPrecision, RoundingMode.HALF_UP);
            BigDecimal maxRowAmt = outBudgetItemNameMaxSplitAmtMap.get(realBudgetEntry.getString("realprobudgetname"));
            // Using <= means that, among equal amounts, the latest row becomes the row that
            // receives the rounding difference.
            if (maxRowAmt.compareTo(splitUseAmt) <= 0) {
                outBudgetItemNameMaxRowIndexMap.put(realBudgetEntry.getString("realprobudgetname"), i);
                outBudgetItemNameMaxSplitAmtMap.put(realBudgetEntry.getString("realprobudgetname"), splitUseAmt);
            }
            BigDecimal totalSplitAmt = outBudgetItemNameTotalSplitAmtMap.get(realBudgetEntry.getString("realprobudgetname"));
            outBudgetItemNameTotalSplitAmtMap.put(realBudgetEntry.getString("realprobudgetname"), totalSplitAmt.add(splitUseAmt));
            model.setValue("splitusedamt", splitUseAmt, i);
        }
        // Second pass: for each budget name, compares the sum of rounded shares with the perform
        // amount and moves any difference onto the largest row.
        for (Map.Entry<String, BigDecimal> entry : outBudgetItemNameTotalSplitAmtMap.entrySet()) {
            BigDecimal totalSplitAmt = entry.getValue();
            DynamicObject outBudgetObj = outBudgetItemNameMap.get(entry.getKey());
            // Only top-level budgets, whose parent is null or 0, get the correction; rows of child
            // budgets keep their rounded values.
            Long parent = outBudgetObj.getLong("parent");
            if (parent != null && parent != 0) {
                continue;
            }
            BigDecimal performAmt = outBudgetObj.getBigDecimal("performamt");
            // Continuing the example: three rows of 33.33 total 99.99, so the difference is 0.01.
            BigDecimal diffAmt = performAmt.subtract(totalSplitAmt);
            // A budget without split rows of its own has no row index and gets no correction.
            Integer maxRowIndex = outBudgetItemNameMaxRowIndexMap.get(entry.getKey());
            if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxRowIndex != null) {
                BigDecimal maxSplitAmt = outBudgetItemNameMaxSplitAmtMap.get(entry.getKey());
                // Adding the difference to the largest row makes the rows sum exactly to
                // performamt; in the example, the third row becomes 33.34.
                model.setValue("splitusedamt", maxSplitAmt.add(diffAmt), maxRowIndex);
            }
        }
    }

    /**
     * Same row layout as buildBudgetEntryByCtrlDetail, but the amounts come from the perform
     * record's budgetamount and performamt and the budget item from its budgetitem field. This is
     * the builder fullEntryByBudgetPerform uses for every usage row.
     */
    public static DynamicObject buildBudgetEntry(DynamicObject budget, DynamicObjectType dynamicObjectType) {
        DynamicObject budgetEntry = new DynamicObject(dynamicObjectType);
        budgetEntry.set("id", budget.getPkValue());
        if (budget.get("parent") != null) {
            budgetEntry.set("pid", budget.getLong("parent"));
        }
        budgetEntry.set("outprobudgetitem", budget);
        BigDecimal budgetAmount = budget.getBigDecimal("budgetamount");
        BigDecimal performAmt = budget.getBigDecimal("performamt");
        budgetEntry.set("outbudgetamt", budgetAmount);
        budgetEntry.set("outuseamt", performAmt);
        BigDecimal remainAmt = budgetAmount.subtract(performAmt);
        budgetEntry.set("outremainamt", remainAmt);
        // The remaining rate is set only for a non-zero budget, so a zero budget leaves
        // outremainrate empty instead of throwing on the division.
        if (budgetAmount.compareTo(BigDecimal.ZERO) != 0) {
            budgetEntry.set("outremainrate", remainAmt.divide(budgetAmount, 10, RoundingMode.HALF_UP));
        }
        budgetEntry.set("outbudgetitem", budget.get("budgetitem"));
        return budgetEntry;
    }
}
