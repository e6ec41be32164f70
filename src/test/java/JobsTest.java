/*
 * Checks what each operation does end to end on change bills, stock change bills, process plans,
 * orders and process reports, using the scenario data that the base class reloads before every
 * test. A test may edit stored bills first, runs one operation through run, and then checks the
 * stored bills, the change bill's logs or the list of operations that were started. The ids used
 * here (100, 200, 210, 220, 300, 400) are bills in that scenario. Nested operations are counted
 * through started, so those counts include the test's own call when it is logged under the same
 * entity and operation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.MemoryStore;

/** One test a job, each through the operation the host starts it with. */
public class JobsTest extends OperationTestSupport {

    private static final String XORDER = "prop_xmftorder";

    /** The change bill's logs by the id of their change row. */
    private static Map<Long, DynamicObject> logs() {
        // Change log rows for change bill 300 only, keyed by the row id they record; a later log
        // with the same xentryid replaces an earlier one.
        Map<Long, DynamicObject> logs = new HashMap<>();
        for (DynamicObject log : QueryServiceHelper.query("prop_xmftorderlog",
            "xentryid,changestatus,srcbillentryseq,bookdate", new QFilter("xbillid", "=", 300L).toArray())) {
            logs.put(log.getLong("xentryid"), log);
        }
        return logs;
    }

    @Test
    public void changeBillSaveWritesALogPerRowNumberingAddedRowsAfterTheOrder() {
        edit(XORDER, 300, bill -> {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("treeentryentity");
            DynamicObject added = (DynamicObject)OrmUtils.clone(rows.get(1), false, false);
            // The copy of the second row is given id 303 so the save treats it as a further row of
            // the bill.
            added.set("id", 303L);
            rows.add(added);
        });

        assertTrue(run(XORDER, "save", 300).isSuccess());

        Map<Long, DynamicObject> logs = logs();
        // Three logs, one for each of the bill's three rows after the edit.
        assertEquals(3, logs.size());
        assertEquals("A", logs.get(301L).getString("changestatus"));
        assertEquals("1", logs.get(301L).getString("srcbillentryseq"));
        // Row 301 keeps order row 1, while rows 302 and 303 are numbered 3 and 4 in row order,
        // after the order's own rows.
        assertEquals("3", logs.get(302L).getString("srcbillentryseq"));
        assertEquals("4", logs.get(303L).getString("srcbillentryseq"));
        // The number is written back to the bill row as well as to the log.
        assertEquals("1", bill(XORDER, 300).getDynamicObjectCollection("treeentryentity").get(0).getString("srcbillentryseq"));
    }

    @Test
    public void changeBillSubmitConfirmsTheAddedRowsPlan() {
        // Submit is run without a prior save.
        OperationResult result = run(XORDER, "submit", 300);

        assertTrue(messages(result), result.isSuccess());
        DynamicObject bill = bill(XORDER, 300);
        assertEquals("B", bill.getString("billstatus"));
        DynamicObject added = bill.getDynamicObjectCollection("treeentryentity").get(1);
        // Submit confirms the plan status of the second row and fills its material master id 500.
        assertEquals("B", added.getString("planstatus"));
        assertEquals(500L, added.getLong("materielmasterid"));
        // Two logs, one for each of the bill's two unedited rows.
        assertEquals(2, logs().size());
    }

    @Test
    public void changeBillAuditAppliesItsRowsToTheOrder() {
        // Plan 200 is put back to unaudited so the audit can be seen moving it to C, while plan
        // 210 is left at A.
        edit("prop_manftech", 200, plan -> plan.set("billstatus", "A"));
        edit(XORDER, 300, bill -> {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("treeentryentity");
            DynamicObject sourceless = (DynamicObject)OrmUtils.clone(rows.get(1), false, false);
            sourceless.set("id", 303L);
            // A third row with seq 3 and no source bill, source number or order: the audit has to
            // add it to the order as a new row.
            sourceless.set("seq", 3);
            sourceless.set("srcbillid", "");
            sourceless.set("srcbillno", "");
            sourceless.set("mftorder", null);
            rows.add(sourceless);
        });
        // Save and submit run first so the bill reaches the state the audit is run from.
        run(XORDER, "save", 300);
        run(XORDER, "submit", 300);

        OperationResult result = run(XORDER, "audit", 300);

        assertTrue(messages(result), result.isSuccess());
        DynamicObjectCollection orderRows = bill("prop_mftorder", 100).getDynamicObjectCollection("treeentryentity");
        // compareTo is used so a different scale, such as 0.120 against 0.12, still counts as
        // equal.
        assertEquals(0, new BigDecimal("0.12").compareTo(orderRows.get(0).getBigDecimal("qty")));
        assertEquals(3, orderRows.size());
        assertEquals(3, orderRows.get(2).getInt("seq"));
        // The sourceless row becomes order row 3 with quantity 30.
        assertEquals(0, new BigDecimal("30").compareTo(orderRows.get(2).getBigDecimal("qty")));
        DynamicObjectCollection rows = bill(XORDER, 300).getDynamicObjectCollection("treeentryentity");
        assertEquals(101L, rows.get(0).getDynamicObjectCollection("treeentryentity_lk").get(0).getLong("sid"));
        // Each change row gets a link row: the first points at order row 101, and the added row
        // points at the order row that the audit created.
        assertEquals(orderRows.get(2).getPkValue(), rows.get(1).getDynamicObjectCollection("treeentryentity_lk").get(0).get("sid"));
        DynamicObject log = logs().get(301L);
        assertEquals("B", log.getString("changestatus"));
        // The log's book date is the order row's beginbookdate.
        assertEquals(orderRows.get(0).getDate("beginbookdate"), log.getDate("bookdate"));
        assertEquals("C", bill("prop_manftech", 200).getString("billstatus"));
        assertEquals("A", bill("prop_manftech", 210).getString("billstatus"));
    }

    @Test
    public void changeBillDeleteRemovesItsLogs() {
        // The save creates the logs that the delete is expected to remove.
        run(XORDER, "save", 300);

        assertTrue(run(XORDER, "delete", 300).isSuccess());

        assertNull(bill(XORDER, 300));
        assertTrue(logs().isEmpty());
    }

    @Test
    public void stockChangeBillIsSavedSubmittedAuditedAndDeleted() {
        // The stock change bill is built directly in the store with status A, because the scenario
        // holds none.
        DynamicObject stock = BusinessDataServiceHelper.newDynamicObject("prop_xmftstock");
        stock.set("id", 700L);
        stock.set("billno", "XMS-01");
        stock.set("billstatus", "A");
        MemoryStore.save(stock);

        assertTrue(run("prop_xmftstock", "save", 700).isSuccess());
        assertTrue(run("prop_xmftstock", "submit", 700).isSuccess());
        assertEquals("B", bill("prop_xmftstock", 700).getString("billstatus"));
        assertTrue(run("prop_xmftstock", "audit", 700).isSuccess());
        assertEquals("C", bill("prop_xmftstock", 700).getString("billstatus"));
        assertTrue(run("prop_xmftstock", "delete", 700).isSuccess());
        assertNull(bill("prop_xmftstock", 700));
    }

    @Test
    public void planSubmitFillsItsOperationRows() {
        assertTrue(run("prop_manftech", "submit", 210).isSuccess());

        DynamicObject plan = bill("prop_manftech", 210);
        assertEquals("B", plan.getString("billstatus"));
        DynamicObject row = plan.getDynamicObjectCollection("oprentryentity").get(0);
        assertEquals("MT-02", row.getString("entrybillno"));
        assertEquals(211L, row.getLong("accountmanfetchid"));
        assertEquals(102L, row.getLong("entrymftentryseq"));
    }

    @Test
    public void finishingTheLastOpenStageFinishesItsParentOnly() {
        // Finishing stage 203 of plan 200 logs two finish operations: this call as entry 0 and the
        // finish of parent 201 as entry 1.
        assertTrue(run("prop_manftech", "donothing_finish", 200, "operateOption", "[203]").isSuccess());
        assertEquals(2, started("prop_manftech", "donothing_finish").size());
        assertTrue(started("prop_manftech", "donothing_finish").get(1).contains("operateOption=[201]"));

        // With the plan's second operation row set to B, a second finish adds only its own entry,
        // so the parent is not finished again.
        edit("prop_manftech", 200, plan -> plan.getDynamicObjectCollection("oprentryentity").get(1).set("oprstatus", "B"));
        run("prop_manftech", "donothing_finish", 200, "operateOption", "[203]");
        assertEquals(3, started("prop_manftech", "donothing_finish").size());
    }

    @Test
    public void orderAuditRegistersPlanCreation() {
        // The order is set to B first; the audit should move it to C.
        edit("prop_mftorder", 100, order -> order.set("billstatus", "B"));

        OperationResult result = run("prop_mftorder", "audit", 100);

        assertTrue(messages(result), result.isSuccess());
        assertEquals("C", bill("prop_mftorder", 100).getString("billstatus"));
    }

    @Test
    public void orderDeleteRemovesItsUnauditedPlans() {
        // Plan 200 is made unaudited so the delete can remove it along with plan 210, while plan
        // 220 (MT-03) stays.
        edit("prop_manftech", 200, plan -> plan.set("billstatus", "A"));

        OperationResult result = run("prop_mftorder", "delete", 100);

        assertTrue(messages(result), result.isSuccess());
        assertNull(bill("prop_mftorder", 100));
        assertNull(bill("prop_manftech", 200));
        assertNull(bill("prop_manftech", 210));
        assertEquals("MT-03", bill("prop_manftech", 220).getString("billno"));
    }

    @Test
    public void orderReleaseReleasesThePlansOfTheSelectedRowsAndTheirStagesParents() {
        // Releasing with only row 101 of MO-01 selected releases plan 200, then releases parent
        // 201 in a second operation.
        OperationResult result = run("prop_mftorder", "release", 100, "operateOption", "{\"MO-01\":[\"101\"]}");

        assertTrue(messages(result), result.isSuccess());
        assertEquals(2, started("prop_manftech", "donothing_release").size());
        assertTrue(started("prop_manftech", "donothing_release").get(0).contains(" on [200], "));
        assertTrue(started("prop_manftech", "donothing_release").get(1).contains("operateOption=[201]"));
    }

    @Test
    public void orderUnreleaseTakesThePlansOfTheSelectedRowsBack() {
        OperationResult result = run("prop_mftorder", "unrelease", 100, "operateOption", "{\"MO-01\":[\"101\",\"102\"]}");

        assertTrue(messages(result), result.isSuccess());
        assertEquals(1, started("prop_manftech", "donothing_unconfirm").size());
        String unconfirm = started("prop_manftech", "donothing_unconfirm").get(0);
        // Unreleasing rows 101 and 102 takes plans 200 and 210 back in one operation, with 211
        // among its selected rows.
        assertTrue(unconfirm, unconfirm.contains("200") && unconfirm.contains("210"));
        assertTrue(unconfirm, unconfirm.contains("operateOption=[") && unconfirm.contains("211"));
    }

    @Test
    public void processReportAuditWarnsThatItsManualPlanIsNotAudited() {
        OperationResult result = run("prop_processreport", "audit", 400);

        // The unaudited manual plan MT-03 raises a warning; without ignorewarn the audit fails and
        // the report stays at B, and with ignorewarn=true it goes through to C.
        assertFalse(result.isSuccess());
        assertEquals("Warning: 流程工序计划“MT-03”未审核。", messages(result));
        assertEquals("B", bill("prop_processreport", 400).getString("billstatus"));
        assertTrue(run("prop_processreport", "audit", 400, "ignorewarn", "true").isSuccess());
        assertEquals("C", bill("prop_processreport", 400).getString("billstatus"));
    }
}
