/*
 * Audits manufacturing-order change bills (prop_xmftorder) and applies each change entry to its
 * source manufacturing order (prop_mftorder). Inside the transaction, beginOperationTransaction
 * routes every entry by changetype: "A" appends a new entry to the source order, and "B"
 * overwrites the matching source entry, recalculates dependent quantities, then regenerates
 * component lists and operation plans. After the transaction, afterExecuteOperationTransaction
 * reloads each change bill and ties its entries back to source entries by sequence. It then
 * auto-submits and audits related stock lists and operation plans, writes the change log and
 * repairs row links. The order ids gathered in billIds and billEntityIds during the transaction
 * are published in one "auditCalMaterial" event at the end.
 */
package kd.mmc.prop.opplugin.mforder;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.MftorderChangeLogUtils;
import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.common.mftorder.consts.ManuBillConsts;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.stockchange.utils.ChangeConfigUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.opplugin.manuftech.validator.OrderChgPickControlValidator;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XPropOrderAuditOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(XPropOrderAuditOp.class);

    /**
     * Adds the fields the later steps read from the change bill: creator and createtime become the
     * source order's modifier and modifytime, and transactiontype and the entry seq are loaded as
     * well. Every configured entry field of prop_xmftorder is also loaded, so the field-by-field
     * copies in updateStockEntry and generateEntry read loaded values.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("reason");
        e.getFieldKeys().add("billdate");
        e.getFieldKeys().add("transactiontype");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("treeentryentity.seq");


        Set<String> fieldNames = ChangeConfigUtils.getAllEntryFields("prop_xmftorder", "treeentryentity");
        for(String fieldName : fieldNames) {
            e.getFieldKeys().add(fieldName);
        }
    }
    /**
     * Source entry ids (as strings) of "B" rows that matched a source entry. It is filled in
     * changeBillForChange during the transaction and read after it for the material-calculation
     * event, and it accumulates across all bills of one operation.
     */
    Set<String> billEntityIds = new HashSet<>(20);
    /**
     * Source order ids of "B" rows. An id is added as soon as srcbillid is present, even when the
     * entry id is missing and the row is otherwise skipped.
     */
    Set<String> billIds = new HashSet<>(20);
    /**
     * Registers the submit-time, audit-time and pick-control validators, so all three checks run
     * against the bills before any source order is touched.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new XPropOrderSubmitOnAddVaOp());
        e.addValidator(new XPropOrderAuditValOp());
        e.addValidator(new OrderChgPickControlValidator());
    }

    /**
     * Runs after commit, so the work here cannot undo the audit; failures in the auto-audit
     * helpers are reported through addErrMessage instead of being thrown.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        boolean fixRowLink = false;
        DynamicObject unlinkedBill = null;
        DynamicObject unlinkedEntryRow = null;
        // Book dates are queried once, before any entry is rewritten below, and handed to the
        // change-log writer for every bill.
        Map<Long, Date> bookdates = OrderBookDateService.queryXbillEntryAndSrcBookDate(selectedRows, "prop_mftorder");
        for (ExtendedDataEntity xBill : selectedRows) {
            // The bill is reloaded so that values written during the transaction, such as
            // srcbillentryseq set by changeBillForNew, are visible here.
            DynamicObject xBillNew = BusinessDataServiceHelper.loadSingle(xBill.getBillPkId(), "prop_xmftorder");
            DynamicObjectCollection xBillEntry = xBillNew.getDynamicObjectCollection("treeentryentity");
            for (int j = 0; j < xBillEntry.size(); ++j) {
                DynamicObject xBillEntryRow = xBillEntry.get(j);
                String srcid = xBillEntryRow.getString("srcbillid");
                if (StringUtils.isEmpty(srcid)) {
                    // An entry without a source order id has no order row to tie to and is
                    // skipped; later entries, later bills, the saves and the event still run.
                    continue;
                }
                DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(srcid), "prop_mftorder");
                int srcBillEntrySeq = xBillEntryRow.getInt("srcbillentryseq");
                // srcbillentryseq is 1-based, so seq 3 selects index 2 of the source entries. For
                // "A" rows it holds the sequence that changeBillForNew assigned to the appended
                // entry.
                DynamicObject srcBillEntry = srcBill.getDynamicObjectCollection("treeentryentity").get(srcBillEntrySeq - 1);
                Long pid = (Long) xBillEntryRow.get("pid");
                // A positive pid means the change row has a parent row in the same change bill.
                // Its source-side parent is looked up so the source tree mirrors the change-bill
                // tree.
                if (pid.compareTo(0L) > 0) {
                    // For a parent added in this bill, its srcbillentryid is only filled at the
                    // step below, so the mapping resolves only when the parent was visited earlier
                    // in this loop.
                    Long newPID = this.getNewPID(xBillEntry, pid);
                    if (newPID.compareTo(0L) > 0) {
                        srcBillEntry.set("pid", newPID);
                    }
                }
                // Records the source entry id and aligns this row's seq with the source sequence,
                // so later lookups such as getNewPID can map change rows to source rows.
                xBillEntryRow.set("srcbillentryid", srcBillEntry.getPkValue());
                xBillEntryRow.set("seq", srcBillEntrySeq);
                DynamicObjectCollection linkRows = xBillEntryRow.getDynamicObjectCollection("treeentryentity_lk");
                // Source-entry changes made above (pid and book dates) are only saved, and the
                // auto-audits only run, for rows that have no link records.
                if (linkRows.isEmpty()) {
                    String productType = xBillEntryRow.getString("producttype");
                    String changetype = xBillEntryRow.getString("changetype");
                    // Added non-coproduct rows inherit the book dates of their parent entry
                    if (!"C".equals(productType) && "A".equals(changetype)) {
                        long srcEntryPid = srcBillEntry.getLong("pid");
                        DynamicObjectCollection srcEntrys = srcBill.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject srcEntry : srcEntrys) {
                            long srcEntryIdTemp = srcEntry.getLong("id");
                            if (srcEntryPid == srcEntryIdTemp) {
                                Date beginbookdate = srcEntry.getDate("beginbookdate");
                                srcBillEntry.set("beginbookdate", beginbookdate != null ? DateUtils.getShortDate(beginbookdate) : null);
                                Date closebookdate = srcEntry.getDate("closebookdate");
                                srcBillEntry.set("closebookdate", closebookdate != null ? DateUtils.getShortDate(closebookdate) : null);
                                break;
                            }
                        }
                    }
                    SaveServiceHelper.update(srcBill);
                    // The rowIndex passed here is the 1-based position of the change row, so an
                    // error for j = 0 is reported as row 1.
                    this.autoAuditStock(xBill, srcBill, srcBillEntry, j + 1);
                    this.autoAuditTechnis(xBill, srcBill, srcBillEntry, j + 1);
                    fixRowLink = true;
                    // Only the latest unlinked row and its bill are kept, so fixRowLink below
                    // receives that one row's source order.
                    unlinkedBill = xBillNew;
                    unlinkedEntryRow = xBillEntryRow;
                }
            }

            // Persists the srcbillentryid and seq values written to the change entries in the loop
            // above.
            SaveServiceHelper.update(new DynamicObject[]{xBillNew});
            MftorderChangeLogUtils.updateChangeLog(xBillNew, bookdates, "prop_xmftorderlog", "prop_mftorder");
            if (fixRowLink) {
                this.fixRowLink(unlinkedBill, unlinkedEntryRow);
            }
        }

        logger.info("工单关闭事件调用-----" + this.billEntityIds + "------billIds--" + this.billIds);
        // The event fires only when at least one "B" row matched a source entry during the
        // transaction. The parameter map is serialized to JSON with fastjson before it is
        // published.
        if (!this.billEntityIds.isEmpty() && !this.billIds.isEmpty()) {
            Map<String, Object> calparam = new HashMap<>();
            calparam.put("orderentryids", this.billEntityIds);
            calparam.put("orderids", this.billIds);
            calparam.put("operate", "audit");
            calparam.put("iscloseorder", "1");
            calparam.put("modetype", "9");
            calparam.put("isautocal", "0");
            calparam.put("isautoflag", "0");
            calparam.put("appId", "prop");
            String jsonString = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
        }
    }

    /**
     * Gathers the target entity and entry keys, the source entity and entry keys, the
     * source-sequence field and the change bill id. The source bill number comes from the row's
     * mftorder reference. All of these are passed to RowLinkUtils.fixRowLink for this single bill.
     */
    private void fixRowLink(DynamicObject xBillNew, DynamicObject xBillEntryRow) {
        String targetEntityNumber = "prop_xmftorder";
        String targetEntryKey = "treeentryentity";
        Object targetBillId = xBillNew.getPkValue();
        String srcRowSeqFld = "srcbillentryseq";
        DynamicObject srcBill = xBillEntryRow.getDynamicObject("mftorder");
        String srcBillNo = srcBill.getString("billno");
        String srcBillTypeFld = "prop_mftorder";
        String srcEntryFld = "treeentryentity";
        RowLinkUtils.fixRowLink(targetEntityNumber, targetEntryKey, srcBillTypeFld, srcEntryFld, srcRowSeqFld, targetBillId, srcBillNo);
    }

    /**
     * Scans the change-bill entries for the row whose primary key equals xPID and returns that
     * row's srcbillentryid parsed as a Long. It returns 0 when nothing matches or when the
     * matching row has an empty source entry id; callers treat 0 as "leave pid unchanged".
     */
    private Long getNewPID(DynamicObjectCollection xBillEntry, Long xPID) {
        for (DynamicObject xBillEntryRow : xBillEntry) {
            String srcEntryID = (String)xBillEntryRow.get("srcbillentryid");
            if (!srcEntryID.isEmpty()) {
                Long pkValue = (Long)xBillEntryRow.getPkValue();
                if (pkValue.equals(xPID)) {
                    return Long.valueOf(srcEntryID);
                }
            }
        }

        return 0L;
    }

    /**
     * Runs only when the source order's transaction type has isauditstock set. It looks for one
     * prop_mftstock bill of this source entry in status A or B.
     */
    private void autoAuditStock(ExtendedDataEntity dataEntity, DynamicObject srcBill, DynamicObject srcBillEntry, int rowIndex) {
        DynamicObject transtype = (DynamicObject)srcBill.get("transactiontype");
        if (transtype != null) {
            boolean isaudit = transtype.getBoolean("isauditstock");
            if (isaudit) {
                QFilter qFilter = new QFilter("orderentryid", "=", srcBillEntry.getPkValue());
                qFilter.and("billstatus", "in", new String[]{"A", "B"});
                DynamicObject stock = BusinessDataServiceHelper.loadSingle("prop_mftstock", "id", new QFilter[]{qFilter});
                if (stock != null) {
                    // The first lookup reads only the id. The full bill is then loaded, because
                    // submit and audit need the complete data entity.
                    stock = BusinessDataServiceHelper.loadSingle(stock.get("id"), "prop_mftstock");
                    OperationResult submitResult;
                    // A bill in status A is submitted first and audited next. A bill in status B
                    // goes straight to audit. If the submit fails, an error is recorded and the
                    // audit is not attempted.
                    if ("A".equals(stock.get("billstatus"))) {
                        submitResult = OperationServiceHelper.executeOperate("submit", "prop_mftstock", new DynamicObject[]{stock}, null);
                        if (!submitResult.isSuccess()) {
                            this.addErrMessage(dataEntity, "stockSubmit", String.format(ResManager.loadKDString("第“%d”行分录对应的用料清单自动提交失败。", "XPropOrderAuditOp_0", "mmc-prop-opplugin", new Object[0]), rowIndex), rowIndex);
                            return;
                        }
                    }

                    submitResult = OperationServiceHelper.executeOperate("audit", "prop_mftstock", new DynamicObject[]{stock}, null);
                    if (!submitResult.isSuccess()) {
                        this.addErrMessage(dataEntity, "stockAudit", String.format(ResManager.loadKDString("第%d行分录对应的用料清单自动审核失败。", "XPropOrderAuditOp_1", "mmc-prop-opplugin", new Object[0]), rowIndex), rowIndex);
                    }
                }

            }
        }
    }

    /**
     * Runs only when the transaction type has isaudittechnis set. It asks the sfc service to audit
     * the prop_manftech records whose mftentryseq equals this source entry id.
     */
    private void autoAuditTechnis(ExtendedDataEntity dataEntity, DynamicObject srcBill, DynamicObject srcBillEntry, int rowIndex) {
        DynamicObject transtype = (DynamicObject)srcBill.get("transactiontype");
        if (transtype != null) {
            boolean isaudit = transtype.getBoolean("isaudittechnis");
            if (isaudit) {
                long entryId = (Long)srcBillEntry.getPkValue();
                QFilter technisqfilter = new QFilter("mftentryseq", "=", entryId);

                try {
                    logger.info("开始调用sfc更新工序计划服务 ");
                    DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService", "audittechnis", new Object[]{technisqfilter, "prop_manftech"});
                    logger.info("调用sfc更新工序计划结束 ");
                } catch (Exception ex) {
                    logger.info("调用服务出现异常" + ex.getMessage(), ex);
                    this.addErrMessage(dataEntity, "technisAudit", String.format(ResManager.loadKDString("第“%d”行分录对应的工序计划自动审核失败。", "XPropOrderAuditOp_2", "mmc-prop-opplugin", new Object[0]), rowIndex), rowIndex);
                }
            }

        }
    }

    /**
     * Only the audit operation applies changes; entries are handled in bill order and then row
     * order. An exception thrown by the helpers propagates out of this transaction step.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        if ("audit".equals(operationKey)) {
            DynamicObject[] xBills = e.getDataEntities();

            for(int i = 0; i < xBills.length; ++i) {
                DynamicObject xBill = xBills[i];
                DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("treeentryentity");

                for(int j = 0; j < xBillEntry.size(); ++j) {
                    DynamicObject xBillEntryRow = xBillEntry.get(j);
                    this.changeManuBillAfterAudit(xBillEntryRow, xBill);
                }
            }
        }

    }

    /**
     * Rows whose changetype is neither "A" nor "B" are left untouched here.
     */
    private void changeManuBillAfterAudit(DynamicObject xBillEntryRow, DynamicObject xBill) {
        String changeType = xBillEntryRow.getString("changetype");
        if (StringUtils.equals("A", changeType)) {
            this.changeBillForNew(xBillEntryRow, xBill);
        } else if (StringUtils.equals("B", changeType)) {
            this.changeBillForChange(xBillEntryRow, xBill);
        }

    }

    /**
     * Applies a "B" row to the source entry whose primary key, compared as a string, equals
     * srcbillentryid. A missing order id or entry id skips the row.
     */
    private void changeBillForChange(DynamicObject xBillEntryRow, DynamicObject xBill) {
        String srcBillPK = xBillEntryRow.getString("srcbillid");
        if (StringUtils.isEmpty(srcBillPK)) {
            return;
        }

        this.billIds.add(xBillEntryRow.getString("srcbillid"));
        String srcBillEntryPK = xBillEntryRow.get("srcbillentryid") == null ? null : xBillEntryRow.getString("srcbillentryid");
        if (StringUtils.isEmpty(srcBillEntryPK)) {
            return;
        }
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(srcBillPK), "prop_mftorder");

        // The sfc check runs before anything changes. Any message returned aborts the audit with a
        // KDBizException listing every message on its own line after the heading.
        List<String> list = (List)DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService", "checkMftOrderTechnicsBill", new Object[]{srcBill});
        if (!list.isEmpty()) {
            StringBuilder builder = new StringBuilder(200);
            builder.append(ResManager.loadKDString("工序计划校验失败：", "XPropOrderAuditOp_9", "mmc-prop-opplugin", new Object[0])).append("\n");

            for(int i = 0; i < list.size(); ++i) {
                builder.append(list.get(i)).append("\n");
            }

            ErrorCode changeBillForChange = new ErrorCode("changeBillForChange", builder.toString());
            throw new KDBizException(changeBillForChange, new Object[0]);
        }

        DynamicObjectCollection srcEntry = srcBill.getDynamicObjectCollection("treeentryentity");
        srcBill.set("modifier", xBill.get("creator"));
        srcBill.set("modifytime", xBill.get("createtime"));
        // This list is passed to updateTaskstatus for each matching entry.
        List<Map<String, Map<String, Object>>> invokeScheduleSortList = new ArrayList<>(10);

        for(int i = 0; i < srcEntry.size(); ++i) {
            DynamicObject srcBillEntryRow = srcEntry.get(i);
            // Main-product rows also get their coproducts recalculated from the updated quantity.
            // The task status is refreshed, and the entry id is queued for the closing event.
            if (StringUtils.equals(srcBillEntryRow.getPkValue().toString(), srcBillEntryPK)) {
                this.updateStockEntry(srcBillEntryRow, xBillEntryRow, xBill);
                String producttype = (String)srcBillEntryRow.get("producttype");
                if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                    this.updateCoproduct(srcBillEntryRow, srcEntry);
                }

                this.updateTaskstatus(xBillEntryRow, xBill, srcBillEntryRow, invokeScheduleSortList);
                this.billEntityIds.add(srcBillEntryRow.getPkValue().toString());
            }
        }

        // The source order is saved before the component-list and operation-plan services run, so
        // those services work from the updated entries.
        SaveServiceHelper.update(srcBill);

        try {
            logger.info("开始调用mpdm生成组件清单服务 ");
            DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMPDMMftGenStocksUtils", "genStocksNew", new Object[]{srcBill, "save", "prop_mftstock"});
            logger.info("调用mpdm生成组件清单服务 ");
        } catch (Exception ex) {
            logger.info("调用服务出现异常" + ex.getMessage(), ex);
            // Service failures are logged and rethrown, so the audit does not continue with stale
            // component lists or operation plans.
            throw ex;
        }

        try {
            logger.info("开始调用sfc更新工序计划服务 ");
            DispatchServiceHelper.invokeBizService("mmc", "sfc", "MftOrderTechnicsService", "createMftOrderTechnicsBill", new Object[]{new DynamicObject[]{srcBill}, "audit"});
            logger.info("调用sfc更新工序计划结束 ");
        } catch (Exception ex) {
            logger.info("调用服务出现异常" + ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Marks the source entry finished once the rounded inbound minimum does not exceed the rounded
     * inbound and scrap total. It does nothing when the row has no unit or the unit has no
     * precision.
     */
    private void updateTaskstatus(DynamicObject xBillEntryRow, DynamicObject xBill, DynamicObject srcBillEntryRow, List<Map<String, Map<String, Object>>> invokeScheduleSortList) {
        int precision = 0;
        int deal = BigDecimal.ROUND_HALF_UP;
        DynamicObject materialUnitid = xBillEntryRow.getDynamicObject("unit");
        if (null == materialUnitid || materialUnitid.get("precision") == null) {
            return;
        }

        precision = materialUnitid.getInt("precision");
        String precisionaccount = materialUnitid.getString("precisionaccount");
        // "2" rounds down, "3" rounds up, and any other value rounds half up.
        switch (precisionaccount) {
            case "2":
                deal = BigDecimal.ROUND_DOWN;
                break;
            case "3":
                deal = BigDecimal.ROUND_UP;
                break;
            default:
                deal = BigDecimal.ROUND_HALF_UP;
                break;
        }

        Object quainwaQty = xBillEntryRow.get("quainwaqty");
        Object unQuainwaQty = xBillEntryRow.get("unquainwaqty");
        Object waitcheckQty = xBillEntryRow.get("waitcheckqty");
        Object scrinwaqtyQty = xBillEntryRow.get("scrinwaqty");
        Object inwarminQty = xBillEntryRow.get("inwarmin");
        BigDecimal quainwaQtyDecimal = ((BigDecimal)quainwaQty).setScale(precision, deal);
        BigDecimal unQuainwaQtyDecimal = ((BigDecimal)unQuainwaQty).setScale(precision, deal);
        BigDecimal waitcheckQtyBigDecimal = ((BigDecimal)waitcheckQty).setScale(precision, deal);
        BigDecimal scrinwaqtyQtyBigDecimal = ((BigDecimal)scrinwaqtyQty).setScale(precision, deal);
        BigDecimal inwarminQtyDecimal = ((BigDecimal)inwarminQty).setScale(precision, deal);
        // Example with precision 0 and half-up rounding: inwarmin 10.4 becomes 10. Quantities 6,
        // 2, 1 and 1 sum to 10, so compareResult is 0 and the status is updated. An inwarmin of
        // 10.6 becomes 11 and the method returns.
        int compareResult = inwarminQtyDecimal.compareTo(quainwaQtyDecimal.add(unQuainwaQtyDecimal).add(waitcheckQtyBigDecimal).add(scrinwaqtyQtyBigDecimal));
        if (compareResult > 0) {
            return;
        }

        Object srcBillEntryPkValue = srcBillEntryRow.getPkValue();
        if (null == srcBillEntryPkValue) {
            return;
        }

        DataSet prblentryDataSet = null;
        DataSet topDataSet = null;
        DataSet dataSet = null;

        try {
            QFilter prblentryFilter = new QFilter("billentry.manuentryid", "=", srcBillEntryPkValue);
            prblentryFilter.and(new QFilter("billstatus", "=", "C"));
            String prblentryFieldsStr = "auditdate";
            // Reads the audit dates of audited (status C) manufacturing inbound bills for this
            // source entry, newest first.
            prblentryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_mftmanuinbill", prblentryFieldsStr, prblentryFilter.toArray(), "auditdate desc");
            if (!prblentryDataSet.hasNext()) {
                return;
            }

            // top(1) keeps only the newest audit date, so the loop below runs at most once. The
            // new Date() set here stays in place only if the copied set yields no row.
            topDataSet = prblentryDataSet.top(1);
            dataSet = topDataSet.copy();
            Date date = new Date();

            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                date = row.getDate("auditdate");
            }

            srcBillEntryRow.set("endworktime", date);
            srcBillEntryRow.set("taskstatus", "C");
        } catch (Exception e) {
            logger.info(srcBillEntryPkValue + ":set endworktime error");
        } finally {
            // All three data sets are closed here on every path, including the early return when
            // no inbound bill exists.
            if (null != prblentryDataSet) {
                prblentryDataSet.close();
            }

            if (null != topDataSet) {
                topDataSet.close();
            }

            if (null != dataSet) {
                dataSet.close();
            }

        }

    }

    /**
     * Copies the "b"-group entry fields defined for this bill type from the change row onto the
     * source row, then recalculates unreportqty as qty minus reportqty plus repairqty, floored at
     * zero.
     */
    private void updateStockEntry(DynamicObject srcBillEntryRow, DynamicObject xBillEntryRow, DynamicObject xBill) {
        String name = xBill.getDataEntityType().getName();
        String[] xFields = ManuBillConsts.getEntryFields(name, "b");

        for(int i = 0; i < xFields.length; ++i) {
            srcBillEntryRow.set(xFields[i], xBillEntryRow.get(xFields[i]));
        }

        BigDecimal qty = srcBillEntryRow.getBigDecimal("qty");
        // A null reportqty or repairqty counts as zero.
        BigDecimal reportQty = srcBillEntryRow.get("reportqty") == null ? BigDecimal.ZERO : srcBillEntryRow.getBigDecimal("reportqty");
        BigDecimal repairQty = srcBillEntryRow.get("repairqty") == null ? BigDecimal.ZERO : srcBillEntryRow.getBigDecimal("repairqty");
        BigDecimal unReportQty = qty.subtract(reportQty).add(repairQty);
        // Example: qty 100, reportqty 80 and repairqty 5 give 25. Qty 50 with reportqty 80 and
        // repairqty 0 gives -30, which is stored as 0.
        unReportQty = unReportQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unReportQty;
        srcBillEntryRow.set("unreportqty", unReportQty);
    }

    /**
     * Appends a new entry to the source order for an "A" row. Afterwards it writes the new source
     * sequence back into the change bill, and afterExecuteOperationTransaction later uses that
     * sequence to find the new entry.
     */
    private void changeBillForNew(DynamicObject xBillEntry, DynamicObject xBill) {
        String srcBillID = xBillEntry.getString("srcbillid");
        if (StringUtils.isEmpty(srcBillID)) {
            return;
        }

        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(srcBillID), "prop_mftorder");

        // 获取工单分录
        DynamicObjectCollection srcBillEntry = srcBill.getDynamicObjectCollection("treeentryentity");
        // An order with no entries is left unchanged, because the first entry serves as the
        // template for the clone below.
        if (srcBillEntry.isEmpty()) {
            return;
        }
        DynamicObject xBillEntryRow = (DynamicObject) OrmUtils.clone((IDataEntityBase) srcBillEntry.get(0), false, true);

        // newseq is computed before the entry is added. It becomes both the new entry's seq and
        // the change row's srcbillentryseq.
        int newseq = MftorderChangeLogUtils.getOrderSeq(srcBillEntry);
        logger.info("changeBillForNew-----newseq--" + newseq);
        DynamicObject newSrcBillEntryRow = this.generateEntry(xBillEntryRow, xBillEntry, newseq, xBill);
        String producttype = newSrcBillEntryRow.getString("producttype");
        // A new main-product entry starts plan-confirmed with the current time, and its book dates
        // are cleared.
        if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
            newSrcBillEntryRow.set("planstatus", ManuBillPlanStatusEnum.PLANSURE.getValue());
            newSrcBillEntryRow.set("plansuretime", new Date());
            newSrcBillEntryRow.set("beginbookdate", null);
            newSrcBillEntryRow.set("closebookdate", null);
        }

        newSrcBillEntryRow.set("planqty", xBillEntry.get("qty"));
        newSrcBillEntryRow.set("planbaseqty", xBillEntry.get("baseqty"));
        newSrcBillEntryRow.set("lot", xBillEntry.get("lot"));
        newSrcBillEntryRow.set("qualityorg", xBillEntry.get("qualityorg"));
        newSrcBillEntryRow.set("manftechstatus", "F");
        srcBillEntry.add(newSrcBillEntryRow);

        try {
            OperateOption op = OperateOption.create();
            // The isInvokeByXorderAudit option marks this save as coming from change-bill audit,
            // so plugins on the order's save can recognise it.
            op.setVariableValue("isInvokeByXorderAudit", "true");
            OperationResult saveOperate = SaveServiceHelper.saveOperate("prop_mftorder", new DynamicObject[]{srcBill}, op);
            if (!saveOperate.isSuccess()) {
                List<IOperateInfo> allErrorOrValidateInfo = saveOperate.getAllErrorOrValidateInfo();
                StringBuilder builder = new StringBuilder(200);
                for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                    builder.append(iOperateInfo.getMessage());
                }

                // This exception is caught just below and rethrown with its message wrapped.
                throw new KDBizException(builder.toString());
            }
        } catch (Exception e1) {
            logger.info("调用生产工单保存方法失败:", e1);
            String info = e1.getMessage();
            // A blank message falls back to the cause's message, or to a "see the log" text when
            // there is no cause.
            if (!StringUtils.isNotBlank(info)) {
                throw new KDBizException(String.format(ResManager.loadKDString("调用工单保存方法失败：%1$s", "XPropOrderAuditOp_6", "mmc-prop-opplugin", new Object[0]), null == e1.getCause() ? ResManager.loadKDString("请查看日志信息。", "XPropOrderAuditOp_7", "mmc-prop-opplugin", new Object[0]) : e1.getCause().getMessage()));
            }

            throw new KDBizException(String.format(ResManager.loadKDString("调用工单保存的方法失败：%s", "XPropOrderAuditOp_4", "mmc-prop-opplugin", new Object[0]), info));
        }

        // The change bill is reloaded because the in-memory bill belongs to the running operation.
        // The write-back is saved separately.
        DynamicObject stockChangeBillNew = BusinessDataServiceHelper.loadSingle(xBill.getPkValue(), "prop_xmftorder");
        int seq = (Integer)xBillEntry.get("seq");
        // seq is the change row's 1-based position, so seq 2 updates index 1. A seq below 1 skips
        // the write-back.
        if (seq >= 1) {
            DynamicObject stockChangeBillEntry = stockChangeBillNew.getDynamicObjectCollection("treeentryentity").get(seq - 1);
            stockChangeBillEntry.set("srcbillentryseq", newseq);
            SaveServiceHelper.update(stockChangeBillNew);
        }
    }

    /**
     * Copies every configured prop_mftorder entry field from the change row onto the cloned
     * template, then sets the new sequence. The template object itself is modified and returned.
     */
    private DynamicObject generateEntry(DynamicObject newEntry, DynamicObject xBillEntry, int seq, DynamicObject xBill) {
        Set<String> fieldNames = ChangeConfigUtils.getAllEntryFields("prop_mftorder", "treeentryentity");
        for (String fieldName : fieldNames) {
            newEntry.set(fieldName, xBillEntry.get(fieldName));
        }

        newEntry.set("seq", seq);
        return newEntry;
    }

    /**
     * Updates each non-main row whose pid equals the main entry's primary key, that is, each of
     * its coproduct and byproduct rows.
     */
    private void updateCoproduct(DynamicObject srcEntryRow, DynamicObjectCollection srcEntry) {
        for (DynamicObject dyRow : srcEntry) {
            String producttype = dyRow.getString("producttype");
            if (!ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                Object fid = srcEntryRow.getPkValue();
                Object pid = dyRow.get("pid");
                if (fid.equals(pid)) {
                    BigDecimal mainqty = (BigDecimal)srcEntryRow.get("qty");
                    DynamicObject bom = (DynamicObject)srcEntryRow.get("bomid");
                    if (bom != null) {
                        DynamicObject copmaterial = (DynamicObject)dyRow.get("material");
                        QFilter qFilter = new QFilter("id", "=", bom.getLong("id"));
                        qFilter.and(new QFilter("copentry.copentrymaterial", "=", copmaterial.getPkValue()));
                        DynamicObjectCollection coproduct = QueryServiceHelper.query("pdm_mftbom", "copentry.copentryqty", new QFilter[]{qFilter});
                        if (coproduct != null && !coproduct.isEmpty()) {
                            // The quantity is the BOM coproduct quantity multiplied by the main
                            // quantity, using the first matching copentry row. For example, 0.5 ×
                            // 200 gives 100. Without a BOM or a matching row the quantity stays
                            // unchanged.
                            dyRow.set("qty", coproduct.get(0).getBigDecimal("copentry.copentryqty").multiply(mainqty));
                        }
                    }

                    // Plan start and end times always follow the main entry, even when no BOM is
                    // set.
                    Object begintime = srcEntryRow.get("planbegintime");
                    dyRow.set("planbegintime", begintime);
                    Object endtime = srcEntryRow.get("planendtime");
                    dyRow.set("planendtime", endtime);
                }
            }
        }

    }

    /**
     * Builds an error-level entry that carries the bill's primary key, its index in the operation
     * and the 1-based entry row under a fixed auto-audit title. The entry is added to this
     * operation's result; nothing is thrown.
     */
    private void addErrMessage(ExtendedDataEntity dataEntity, String errorCode, String errMsg, int rowIndex) {
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        ErrorLevel errorLevel = ErrorLevel.Error;
        String title = ResManager.loadKDString("自动审核用料清单、工序计划。", "XPropOrderAuditOp_3", "mmc-prop-opplugin", new Object[0]);
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, errorCode, title, errMsg, errorLevel);
        this.operationResult.addErrorInfo(errInfo);
    }
}
