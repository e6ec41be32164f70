/*
 * Handles the submit operation of the workflow work order change bill across its operation stages.
 * It first widens the loaded fields so later stages and the log builder can read every entry
 * field, and registers two validators that run before the operation. Before the transaction it
 * fills each entry's material master from its material; inside the transaction, on submit only, it
 * rebuilds the change log by deleting the bills' old log rows and saving new ones, each with a
 * first-release date computed from the source work orders. After the transaction it sets plan
 * status on newly added rows and writes the bills back.
 */
package kd.mmc.prop.opplugin.mforder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.XMftOrderChangeLogUtils;
import kd.bd.mpdm.common.stockchange.utils.ChangeConfigUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 流程工单-提交
 */
public class XPropOrderSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list returned by the event is changed in place, so fields added here are loaded with
        // the bills the operation receives.
        List<String> filds = e.getFieldKeys();
        filds.add("reason"); // 变更原因
        filds.add("billdate"); // 单据日期
        filds.add("creator"); // 创建人
        filds.add("createtime"); // 创建时间

        e.getFieldKeys().add("isinitbill");//是否初始化单据
        filds.add("treeentryentity.baseqty"); // 基本单位计划数量
        filds.add("treeentryentity.pid"); // 父id
        filds.add("treeentryentity.seq"); // 序号
        filds.add("treeentryentity.srcbillentryid"); // 变更前单据行id
        filds.add("treeentryentity.srcbillid"); // 变更前单据id
        filds.add("treeentryentity.srcbillno"); // 变更前单据编号
        filds.add("treeentryentity.srcbillentryseq"); // 变更前单据行序号

        // Loads every change-configured entry field of prop_xmftorder, so the log builder can read
        // every configured field of each row.
        Set<String> fieldNames = ChangeConfigUtils.getAllEntryFields("prop_xmftorder", "treeentryentity"); // 变更单分录全部字段
        for (String fieldName : fieldNames) {
            e.getFieldKeys().add(fieldName);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators are registered; the combined save and submit checks are added first,
        // then the submit-specific checks.
        XPropOrderSaveAndSubmitOnAddVaOp opSaveAndSubmit = new XPropOrderSaveAndSubmitOnAddVaOp();
        e.addValidator(opSaveAndSubmit);

        XPropOrderSubmitOnAddVaOp validator = new XPropOrderSubmitOnAddVaOp();
        e.addValidator(validator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        // Log rebuilding happens only for submit, even though the registered validator also
        // handles audit.
        if (StringUtils.equals(operateKey, "submit")) {
            // 获取提交数据
            DynamicObject[] xMftOrderChangeBills = e.getDataEntities();

            // 流程工单变更单单据id列表
            List<Long> xMtfOrderIds = new ArrayList<>(xMftOrderChangeBills.length);
            // 流程工单变更单日志信息
            List<DynamicObject> xMftOrderChangeLogList = new ArrayList<>();
            // 新增分录行序号
            Map<String, Integer> addSeqMap = new HashMap<>();
            // 生产组织-首次下达日期
            Map<Long, Date> productOrgAndBookDateMap = new HashMap<>(1);
            // 库存组织-首次下达日期
            Map<Long, Date> maxInvOrgAndBookDateMap = new HashMap<>(1);
            // 首次下达日期与业务日期相等
            boolean bookDateEqualsBizDate = false;
            // 工单行ids
            Set<Long> mftorderEntryIds = new HashSet<>(10);
            // Gathers source order line ids from all bills first, so the source work orders and
            // their dates are queried once for the whole batch rather than per bill.
            for (int i = 0; i < xMftOrderChangeBills.length; i++) {
                DynamicObject mtforderChangeBill = xMftOrderChangeBills[i];
                if (null != mtforderChangeBill) {
                    DynamicObjectCollection entryCol = mtforderChangeBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject entry : entryCol) {
                        if (null != entry) {
                            long mftorderEntryId = entry.getLong("srcbillentryid");
                            mftorderEntryIds.add(mftorderEntryId);
                        }
                    }
                }
            }

            // Source work orders for all collected lines, shared by the date decisions for every
            // entry below.
            DynamicObject[] manuBills = OrderCommonService.queryManuBills(mftorderEntryIds, "prop_mftorder");

            if (!bookDateEqualsBizDate) {
                // Only the production organization map is taken from the result; it feeds
                // queryBookDateWithCompare for each entry.
                Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(mftorderEntryIds, manuBills);
                productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
            }

            for (int i = 0; i < xMftOrderChangeBills.length; i++) {
                DynamicObject mtforderChangeBill = xMftOrderChangeBills[i];
                Long xMtfOrderId = (Long) mtforderChangeBill.getPkValue();
                xMtfOrderIds.add(xMtfOrderId);
                DynamicObjectCollection entryCol = mtforderChangeBill.getDynamicObjectCollection("treeentryentity");
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject mtfOrderChangeEntry = entryCol.get(j);
                    Date bookDate = null;
                    // The entry that OrderCommonService matches for this row within the same entry
                    // collection; the date decisions below are made on it.
                    DynamicObject matchEntry= OrderCommonService.matchEntryInfo(mtfOrderChangeEntry, entryCol);

                    if (bookDateEqualsBizDate) {
                        // 首次下达日期与业务日期相等-直接取业务日期
                        if (OrderBookDateService.isXbillFillBeginBookDate(matchEntry, manuBills,
                                "prop_mftorder")) {
                            bookDate = mtforderChangeBill.getDate("billdate");
                        }
                    } else {
                        // A date is worked out only when the service says this change bill must
                        // fill the first release date; otherwise bookDate stays null and the log
                        // row gets null.
                        if (OrderBookDateService.isXbillFillBeginBookDate(matchEntry, manuBills,
                                "prop_mftorder")) {
                            Date xbillDate = mtforderChangeBill.getDate("billdate");
                            bookDate = OrderBookDateService.queryBookDateWithCompare(mtforderChangeBill, matchEntry,
                                    productOrgAndBookDateMap, maxInvOrgAndBookDateMap, xbillDate, null, false, null, false);
                        }
                    }
                    // One log row per entry, built with code "A"; addSeqMap is shared across all
                    // bills, so sequence numbers for added rows are tracked over the whole batch.
                    xMftOrderChangeLogList.add(XMftOrderChangeLogUtils.makeUpXMftorderChangeLog("A",
                            mtforderChangeBill, mtfOrderChangeEntry, addSeqMap, bookDate));
                }
            }
            // Deleting existing log rows for these bills before saving means a bill submitted
            // again gets its log replaced rather than duplicated.
            deleteXMftOrderChangeLogByXMtfOrderIds(xMtfOrderIds);
            saveXMftOrderChangeLog(xMftOrderChangeLogList);
        }
    }

    /**
     * @param xMtfOrderIds 按流程工单变更单id列表删除对应的日志
     */
    private void deleteXMftOrderChangeLogByXMtfOrderIds(List<Long> xMtfOrderIds) {
        QFilter mftOrderLogFilter = new QFilter("xbillid", "in", xMtfOrderIds);
        DeleteServiceHelper.delete("prop_xmftorderlog", mftOrderLogFilter.toArray());
    }

    /**
     * @param xMftOrderChangeLogList 保存流程工单变更单日志
     */
    private void saveXMftOrderChangeLog(List<DynamicObject> xMftOrderChangeLogList) {
        // With no entries there is nothing to save, so the save call is skipped.
        int size = xMftOrderChangeLogList.size();
        if (size > 0) {
            // Copies the list into an array because the save helper takes an array of objects.
            DynamicObject[] param = new DynamicObject[size];
            for (int i = 0; i < param.length; i++) {
                param[i] = xMftOrderChangeLogList.get(i);
            }
            SaveServiceHelper.save(param);
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject dynamicObject : bills) {
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entryrow : entry) {
                DynamicObject masterid = entryrow.getDynamicObject("materielmasterid");
                // Rows that already have a material master keep it; only empty ones are filled
                // from the material's own master.
                if (masterid != null){
                    continue;
                }
                //填充流程工单变更单基础资料物料主数据
                DynamicObject mftmaterial = entryrow.getDynamicObject("material");
                DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
                entryrow.set("materielmasterid", bdmaterial);
            }
        }
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        for (ExtendedDataEntity xBill : selectedRows) {
            DynamicObject xBillNew = xBill.getDataEntity();
            DynamicObjectCollection xBillEntry = xBillNew.getDynamicObjectCollection("treeentryentity");
            for (int j = 0; j < xBillEntry.size(); j++) {
                DynamicObject xBillEntryRow = xBillEntry.get(j);
                String changetype = (String) xBillEntryRow.get("changetype");//变更类型
                String producttype = (String) xBillEntryRow.get("producttype");//产出类型
                // Only rows added by this change (change type A) get a plan status; other rows
                // keep theirs.
                if ("A".equals(changetype)) {//变更类型=新增
                    if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {//产出类型=主产品
                        xBillEntryRow.set("planstatus", ManuBillPlanStatusEnum.PLANSURE.getValue());//计划状态=计划确认
                        xBillEntryRow.set("plansuretime", new Date());//计划确认时间=当前时间
                    } else {//产出类型≠主产品
                        long pid = xBillEntryRow.getLong("pid");//父id
                        // Finds the parent by matching this row's pid against each row's id and
                        // copies whatever plan status the parent holds at that point; if no row
                        // matches, status and time stay unchanged.
                        for (int i = 0; i < xBillEntry.size(); i++) {
                            DynamicObject entryRow = xBillEntry.get(i);
                            long entryId = entryRow.getLong("id");//行id
                            if (pid == entryId) {//pid=父单据行的id
                                xBillEntryRow.set("planstatus", entryRow.get("planstatus"));//计划状态=父计划状态
                                xBillEntryRow.set("plansuretime", new Date());//计划确认时间=当前时间
                            }
                        }
                    }
                }
            }
            // Writes each bill back separately so the plan status and confirmation times set here
            // are saved after the main transaction.
            SaveServiceHelper.update(new DynamicObject[]{xBillNew});// 保存工单变更单
        }
    }
}
