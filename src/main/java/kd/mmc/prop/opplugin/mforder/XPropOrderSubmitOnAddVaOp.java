/*
 * Checks each workflow work order change bill before it is saved onward, adding errors or warnings
 * to the validation result instead of throwing. For every bill it runs the status check on source
 * order lines and the report-quantity check, and for submit and audit it also compares each row's
 * new base quantity with what has already been received into stock. The per-bill lists of failing
 * row numbers are passed into the helper methods, filled there, and turned into one message per
 * bill. The quantity-control value read from the order's transaction type decides whether that
 * quantity failure blocks or only warns.
 */
package kd.mmc.prop.opplugin.mforder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 流程工单变更单提交校验
 */
public class XPropOrderSubmitOnAddVaOp extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = getOperateKey();//操作编码
        for (int i = 0; i < this.dataEntities.length; i++) {
            // Collects the 1-based numbers of rows whose source order line fails the status check;
            // a new list per bill keeps messages from mixing rows of different bills.
            List<Integer> commonCheckList = new ArrayList<>();
            DynamicObject xMftorderchange = this.dataEntities[i].getDataEntity();
            DynamicObjectCollection xMftEntry = xMftorderchange.getDynamicObjectCollection("treeentryentity");
            commonValidate(xMftEntry, commonCheckList);
            validateRPTQty(this.dataEntities[i]);
            String billno = xMftorderchange.getString("billno");//变更单号
            if (!commonCheckList.isEmpty()) {
                // Joins the failing row numbers into one text, so rows 1 and 3 give "1,3" and a
                // single message lists them all.
                String ids = commonCheckList.stream().map(String::valueOf).collect(Collectors.joining(","));
                addErrorMessage(this.dataEntities[i],
                        String.format(ResManager.loadKDString("流程工单变更单%1$s 第%2$s条分录对应的工单行，行状态须满足条件：计划状态为“计划确认”或“下达”；任务状态不为“完工”；业务状态为“正常”。",
                                "XPropOrderSubmitOnAddVaOp_0", "mmc-prop-opplugin", new Object[0]), billno, ids));
            }
            // The stock-quantity comparison runs only for submit and audit; other operations get
            // only the status and report-quantity checks.
            if ("submit".equals(getOperateKey()) || "audit".equals(getOperateKey())) {//操作编码：提交或审核
                List<Integer> submitCheckList = new ArrayList<>();
                String controlqty = submitValidate(xMftEntry, submitCheckList);
                if (!submitCheckList.isEmpty()) {
                    String ers = submitCheckList.stream().map(String::valueOf).collect(Collectors.joining(","));
                    // The message is raised only when at least one row is short, and its severity
                    // depends on the control value returned by submitValidate.
                    showtipMsg(controlqty, dataEntities[i], ers, billno);
                }
            }
        }
    }


    /**
     * Runs one existence query per entry row against prop_mftorder, so the cost grows with the
     * number of rows.
     */
    private void commonValidate(DynamicObjectCollection entry, List<Integer> rowList) {
        int entrycount = entry.getRowCount();
        for (int i = 0; i < entrycount; i++) {
            DynamicObject entryRow = entry.get(i);
            Object object = entryRow.get("srcbillentryid");
            // Rows with no source order line id are not checked at all.
            if (StringUtils.isBlank(object)) {
                continue;
            }
            // The source line passes only if it has plan status B or C, task status other than C
            // and business status A, which the error message describes in words.
            QFilter filter = new QFilter("treeentryentity.id", "=", Long.valueOf(object.toString()));
            filter.and(new QFilter("treeentryentity.planstatus", "in", new String[]{"B", "C"}));//计划状态
            filter.and(new QFilter("treeentryentity.taskstatus", "!=", "C"));//任务状态
            filter.and(new QFilter("treeentryentity.bizstatus", "=", "A"));//业务状态
            boolean exists = QueryServiceHelper.exists("prop_mftorder", new QFilter[]{filter});
            if (!exists) {
                // Stores i + 1 so the message shows row numbers counted from 1.
                rowList.add(i + 1);
            }
        }
    }

    private void showtipMsg(
            String controlqty,
            ExtendedDataEntity dataEntity,
            String ers,
            String billno) {
        // Audit and submit use separate message texts. Control value B turns the row list into a
        // warning, C into a blocking error, and any other value adds no message.
        if ("audit".equals(getOperateKey())) {//审核
            String errormsg = String.format(ResManager.loadKDString("流程工单变更单%1$s 第%2$s行，基本数量小于累计入库基本数量，审核失败。",
                    "XPropOrderSubmitOnAddVaOp_5", "mmc-prop-opplugin", new Object[0]), billno, ers);
            if ("B".equals(controlqty)) { //提示
                errormsg = String.format(ResManager.loadKDString("流程工单变更单%1$s 第%2$s行，基本数量小于累计入库基本数量。",
                        "XPropOrderSubmitOnAddVaOp_51", "mmc-prop-opplugin", new Object[0]), billno, ers);
                addWarningMessage(dataEntity, errormsg);
            } else if ("C".equals(controlqty)) { //控制
                addErrorMessage(dataEntity, errormsg);
            }
        } else {
            String submitMsg = String.format(ResManager.loadKDString("流程工单变更单%1$s 第%2$s行，基本数量小于累计入库基本数量，提交失败。",
                    "XPropOrderSubmitOnAddVaOp_2", "mmc-prop-opplugin", new Object[0]), billno, ers);
            if ("B".equals(controlqty)) { //提示
                submitMsg = String.format(ResManager.loadKDString("流程工单变更单%1$s 第%2$s行，基本数量小于累计入库基本数量。",
                        "XPropOrderSubmitOnAddVaOp_21", "mmc-prop-opplugin", new Object[0]), billno, ers);
                addWarningMessage(dataEntity, submitMsg);
            } else if ("C".equals(controlqty)) { //控制
                addErrorMessage(dataEntity, submitMsg);
            }
        }
    }

    private String submitValidate(DynamicObjectCollection entry, List<Integer> rowList) {
        // Stays "C" when the query returns no rows; otherwise it is overwritten on every row read,
        // so the value from the last row is returned.
        String qtycontrol = "C";
        int entrycount = entry.getRowCount();//-- 单据总行数
        // A set, so rows pointing to the same source line query it once.
        Set<Long> orderEntrySet = new HashSet<>(16);
        for (DynamicObject row : entry) {
            Long srcbillentryid = row.getLong("srcbillentryid");//变更前工单行id
            orderEntrySet.add(srcbillentryid);//所有工单行id集合
        }
        Map<Long, Map<String, Object>> orderData = new HashMap<>(16);//key:工单行id, value:工单行id及入库基本数量
        String sql = "transactiontype.qtycontrol,treeentryentity.id,treeentryentity.quainwaqty,treeentryentity.unquainwaqty,treeentryentity.scrinwaqty,treeentryentity.repinwaqty,treeentryentity.waitcheckqty,treeentryentity.inwarmax";
        QFilter qf = new QFilter("treeentryentity.id", "in", orderEntrySet);
        DataSet queryDataSet = QueryServiceHelper.queryDataSet("query_mftorder", "prop_mftorder",
                sql, qf.toArray(), "");
        try {
            // Builds a lookup keyed by source order line id holding the qualified, unqualified and
            // scrap received quantities for the comparison below.
            for (Row row : queryDataSet) {
                Long entryid = row.getLong("treeentryentity.id");//工单行id
                qtycontrol = row.getString("transactiontype.qtycontrol");//交易类型-数量控制
                BigDecimal quainwaqty = row.getBigDecimal("treeentryentity.quainwaqty");//-- 合格品入库基本数量
                BigDecimal unquainwaqty = row.getBigDecimal("treeentryentity.unquainwaqty");//-- 不合格品入库基本数量
                BigDecimal scrinwaqty = row.getBigDecimal("treeentryentity.scrinwaqty");//-- 报废品入库基本数量
                Map<String, Object> orderMap = new HashMap<>(16);//变更前工单
                orderMap.put("entryid", entryid);
                orderMap.put("quainwaqty", quainwaqty);
                orderMap.put("unquainwaqty", unquainwaqty);
                orderMap.put("scrinwaqty", scrinwaqty);
                orderData.put(entryid, orderMap);
            }
        } finally {
            // Closing in finally releases the DataSet even if reading a row throws.
            if (queryDataSet != null) {
                queryDataSet.close();
            }
        }
        if (!orderData.isEmpty()) {//变更前工单存在
            for (int i = 0; i < entrycount; i++) {
                DynamicObject entryrow = entry.get(i);  //-- 单据行
                Long srcbillentryid = entryrow.getLong("srcbillentryid");//变更前工单行id
                BigDecimal qty = entryrow.getBigDecimal("baseqty");//基本单位计划数量
                // Rows whose source line was not returned by the query are skipped.
                if (orderData.containsKey(srcbillentryid)) {
                    Map<String, Object> map = orderData.get(srcbillentryid);
                    BigDecimal quainwaqty = (BigDecimal) map.get("quainwaqty");//-- 合格品入库基本数量
                    BigDecimal unquainwaqty = (BigDecimal) map.get("unquainwaqty");//-- 不合格品入库基本数量
                    BigDecimal scrinwaqty = (BigDecimal) map.get("scrinwaqty");//-- 报废品入库基本数量
                    // For example, received 80 qualified, 5 unqualified and 10 scrap sum to 95; a
                    // new base quantity of 90 is below that, so the row is flagged.
                    BigDecimal suminwaqty = quainwaqty.add(unquainwaqty).add(scrinwaqty);//合计入库基本数量 =  【合格品入库基本数量】(quainwaqty) + 【不合格品入库基本数量】（unquainwaqty） + 【报废品入库基本数量】（scrinwaqty）
                    if (qty.compareTo(suminwaqty) < 0) {//基本单位计划数量 < 累计入库基本数量
                        rowList.add(i + 1);
                    }
                }
            }
        }
        return qtycontrol;
    }

    /**
     * Adds one error per row where over-report control is on and the report quantity exceeds the
     * report upper limit.
     */
    private void validateRPTQty(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("treeentryentity");
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject entryrow = entry.get(i);
            BigDecimal rptqty = entryrow.getBigDecimal("rptqty");//报工数量
            BigDecimal rptmaxqty = entryrow.getBigDecimal("repmaxqty");//--报工上限数量
            boolean isconreportqty = entryrow.getBoolean("isconreportqty");//--是否控制超额汇报
            // With rptqty 12 and repmaxqty 10 the compare is negative and the row fails; equal
            // values pass, and rows with control off are never checked.
            if (isconreportqty && rptmaxqty.compareTo(rptqty) < 0) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第%s行分录的“下推汇报数量”须小于等于“汇报上限数量”。", "XPropOrderSubmitOnAddVaOp_4", "mmc-prop-opplugin", new Object[0]),
                        i + 1));
            }
        }
    }
}
