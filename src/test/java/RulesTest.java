/*
 * Checks the validation rules and failure paths that the operations rely on: change bill save
 * checks, quantity controls, report quantity limits, order deletion rollback, a failing dispatched
 * service, staff sums and proportions, order row status and closed periods. Each test edits
 * scenario data, runs one operation and compares the joined messages with the expected text.
 * saveWith reloads the data for each call, so one test can check several independent edits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.function.Consumer;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends OperationTestSupport {

    private static final String XORDER = "prop_xmftorder";

    /** Saves the change bill after a change; returns the messages. */
    private String saveWith(Consumer<DynamicObject> change) throws IOException {
        // Reloads the scenario so that each call in a test starts from fresh data instead of the
        // previous edit.
        loadData();
        edit(XORDER, 300, change);
        OperationResult result = run(XORDER, "save", 300);
        assertFalse(result.isSuccess());
        // A refused save must leave no change log behind.
        assertFalse(QueryServiceHelper.exists("prop_xmftorderlog", null));
        return messages(result);
    }

    private static DynamicObject firstRow(DynamicObject bill) {
        return bill.getDynamicObjectCollection("treeentryentity").get(0);
    }

    @Test
    public void changeBillSaveRefusesModifyRowsThatDoNotMatchTheirOrder() throws IOException {
        // Four independent edits: an emptied row id, an order number that does not exist, a switch
        // to order row 2 with a different unit, and a transaction type id 8 that differs from the
        // order's. Each produces its own message.
        assertTrue(saveWith(bill -> firstRow(bill).set("srcbillentryid", ""))
            .contains("第1行分录的“变更类型”为“修改”时，流程工单行号与流程工单行内码至少需要一项不为空。"));
        assertTrue(saveWith(bill -> {
            firstRow(bill).set("srcbillentryid", "");
            firstRow(bill).set("srcbillno", "MO-99");
        }).contains("流程工单（编号：MO-99）在系统中不存在，请检查数据。"));
        assertTrue(saveWith(bill -> {
            firstRow(bill).set("srcbillentryid", "");
            firstRow(bill).set("srcbillentryseq", "2");
        }).contains("第1行分录数据：当变更方式为“修改”时，变更单的（计量单位）必须与工单的（计量单位）一致。"));
        assertTrue(saveWith(bill -> {
            firstRow(bill).set("srcbillentryid", "");
            bill.getDynamicObject("transactiontype").set("id", 8L);
        }).contains("第1行分录数据：变更单的事务类型必须与工单的事务类型一致。"));
    }

    @Test
    public void baseQuantityUnderReceivedIsWarnedUnderControlBAndRefusedUnderC() {
        // Order row 1 gets 150 received, more than the change row's base quantity.
        edit("prop_mftorder", 100,
            order -> order.getDynamicObjectCollection("treeentryentity").get(0).set("quainwaqty", new BigDecimal("150")));

        OperationResult warned = run(XORDER, "submit", 300);
        assertFalse(warned.isSuccess());
        assertEquals("Warning: 流程工单变更单XMO-01 第1行，基本数量小于累计入库基本数量。", messages(warned));
        // Without ignorewarn the warning stops the submit and the bill stays at A; with ignorewarn
        // the submit goes through.
        assertEquals("A", bill(XORDER, 300).getString("billstatus"));
        assertTrue(run(XORDER, "submit", 300, "ignorewarn", "true").isSuccess());

        // Under qtycontrol C the same shortfall is an error, and ignorewarn does not get it past
        // the audit.
        edit("prop_mftorder", 100, order -> order.getDynamicObject("transactiontype").set("qtycontrol", "C"));
        assertEquals("Error: 流程工单变更单XMO-01 第1行，基本数量小于累计入库基本数量，审核失败。",
            messages(run(XORDER, "audit", 300, "ignorewarn", "true")));
    }

    @Test
    public void changeBillSubmitRefusesAReportQuantityAboveItsMaximum() {
        edit(XORDER, 300, bill -> {
            DynamicObject row = bill.getDynamicObjectCollection("treeentryentity").get(1);
            row.set("isconreportqty", true);
            row.set("rptqty", new BigDecimal("12"));
            // With report control on, 12 is above the maximum of 10.
            row.set("repmaxqty", new BigDecimal("10"));
        });

        assertEquals("Error: 第2行分录的“下推汇报数量”须小于等于“汇报上限数量”。", messages(run(XORDER, "submit", 300)));
    }

    @Test
    public void changeBillAuditComparesTheNewBaseQuantityInBaseUnitsWithWhatIsReported() {
        run(XORDER, "save", 300);
        run(XORDER, "submit", 300);
        edit("prop_manftech", 200, plan -> plan.getDynamicObjectCollection("oprentryentity").get(0)
            .set("oprtotalreportbaseqty", new BigDecimal("130")));
        // The copy 310 (XMO-02) is audited together with 300 in one call, and the expected text
        // has one error per bill in id order.
        DynamicObject second = (DynamicObject)OrmUtils.clone(bill(XORDER, 300), false, false);
        second.set("id", 310L);
        second.set("billno", "XMO-02");
        MemoryStore.save(second);

        assertEquals("Error: 流程工单变更单XMO-01第1行，变更后基本数量小于“OP-10（配料）”的已普通汇报基本数量，审核不成功。\n"
            + "Error: 流程工单变更单XMO-02第1行，变更后基本数量小于“OP-10（配料）”的已普通汇报基本数量，审核不成功。",
            messages(OperationServiceHelper.executeOperate("audit", XORDER, new Object[] {300L, 310L}, null)));
        // The failed audit leaves order row 1 at quantity 0.1.
        assertEquals(0, new BigDecimal("0.1").compareTo(
            bill("prop_mftorder", 100).getDynamicObjectCollection("treeentryentity").get(0).getBigDecimal("qty")));

        edit("prop_manftech", 200, plan -> plan.getDynamicObjectCollection("oprentryentity").get(0)
            .set("oprtotalreportbaseqty", new BigDecimal("110")));
        // At 110 the audit passes; together with the failure at 130, this places the new base
        // quantity at 110 or more and below 130 in this data.
        assertTrue(run(XORDER, "audit", 300).isSuccess());
    }

    @Test
    public void orderDeleteWithAnAuditedPlanIsRefusedAndRolledBack() {
        // The scenario's plan under order 100 is audited, so the delete is refused.
        OperationResult result = run("prop_mftorder", "delete", 100);

        assertEquals("Error: 流程生产工单“MO-01”，下游存在已审核的流程工序计划。", messages(result));
        assertEquals("MO-01", bill("prop_mftorder", 100).getString("billno"));
        // Both the order and plan 210 are still stored, so nothing from the refused delete
        // remains.
        assertEquals("MT-02", bill("prop_manftech", 210).getString("billno"));
    }

    /**
     * Registered in place of orderTechnicsService; the exception message from its
     * createMftOrderTechnicsBill is expected as the audit's only error.
     */
    public static class FailingBranch {
        public void createMftOrderTechnicsBill(CommonParam param) {
            throw new KDBizException("工序计划生成失败");
        }
    }

    @Test
    public void orderAuditFailsWhenThePlanCreationBranchFails() {
        // register returns the service it replaces, and the finally block puts it back so later
        // tests use the original.
        Object service = DispatchServiceHelper.register("mmc", "sfc", "orderTechnicsService", new FailingBranch());
        try {
            assertEquals("Error: 工序计划生成失败", messages(run("prop_mftorder", "audit", 100)));
        } finally {
            DispatchServiceHelper.register("mmc", "sfc", "orderTechnicsService", service);
        }
    }

    @Test
    public void processReportSubmitRefusesStaffQuantitiesOrProportionsThatDoNotAddUp() {
        // The second staff row's quantity is changed to 5, so the staff total no longer equals the
        // report quantity.
        edit("prop_processreport", 400, report -> report.getDynamicObjectCollection("sumentry").get(0)
            .getDynamicObjectCollection("childreportentity").get(1).set("qtyfield", new BigDecimal("5")));
        assertEquals("Error: 第1行分录的“汇报数量”须等于汇报人员列表的数量合计。", messages(run("prop_processreport", "submit", 400)));

        edit("prop_processreport", 400, report -> {
            report.set("staffreport", "cooportion");
            report.getDynamicObjectCollection("sumentry").get(0).getDynamicObjectCollection("childreportentity")
                .forEach(staff -> staff.set("proportion", new BigDecimal("30")));
        });
        assertEquals("Error: 第1行分录的汇报人员列表，“比例（%）”之和应为100。", messages(run("prop_processreport", "submit", 400)));
    }

    @Test
    public void processReportAuditRefusesAnOrderRowThatIsNotNormal() {
        // Order row 1 is set to a status other than normal, and the report row is pointed at
        // operation row 201 and at that order row.
        edit("prop_mftorder", 100, order -> order.getDynamicObjectCollection("treeentryentity").get(0).set("bizstatus", "B"));
        edit("prop_processreport", 400, report -> {
            DynamicObject row = report.getDynamicObjectCollection("sumentry").get(0);
            row.getDynamicObject("oprentry").set("id", 201L);
            DynamicObject orderRow = bill("prop_mftorder", 100).getDynamicObjectCollection("treeentryentity").get(0);
            // The bill number and row number are set on the referenced order row so the messages
            // can name "MO-01" and row 1.
            orderRow.set("headbillno", "MO-01");
            orderRow.set("entryseq", 1);
            row.set("manufactureentryid", orderRow);
        });

        String messages = messages(run("prop_processreport", "audit", 400));

        assertTrue(messages, messages.contains("Warning: 流程生产工单“MO-01”第1行的业务状态不为“正常”，工序计划“MT-01”不允许执行至开工。"));
        // The same status causes a warning about the plan and an error that blocks the audit.
        assertTrue(messages, messages.contains("Error: 流程生产工单“MO-01”第1行分录的业务状态不为“正常”，不允许审核。"));
    }

    @Test
    public void processReportUnauditIsRefusedInAClosedAccountingPeriod() {
        // Using organisation 1's close date as the book date places the report in a closed period.
        edit("prop_processreport", 400, report -> report.set("bookdate", bill("bos_org", 1).getDate("closedate")));

        assertEquals("Error: 流程工序汇报单生产组织对应的核算组织流程生产组织已关账，不允许反审核。",
            messages(run("prop_processreport", "unaudit", 400)));
    }
}
