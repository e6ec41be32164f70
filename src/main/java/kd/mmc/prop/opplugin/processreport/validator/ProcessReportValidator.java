/*
 * Validates process report bills during submit, audit and unaudit, adding error messages that
 * block the operation and warning messages that ask the user to confirm. validate first gathers
 * operation entry ids and production order entry ids from the sumentry rows of every bill. It
 * loads the process plan rows once, and loads the production order rows only for audit. It then
 * runs per bill either submitCheck, auditCheck, or checkAcctOrgCloseDate followed by unauditCheck.
 * The shared maps are keyed by entry id, so each per-bill check looks rows up instead of querying
 * again; checkEntryStatus returns its messages rather than adding them, leaving the caller to
 * decide how to report them.
 */
package kd.mmc.prop.opplugin.processreport.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.enums.OperateEnum;
import kd.bd.mpdm.common.manuftech.utils.ManuftechStatusChangeUtils;
import kd.bd.mpdm.common.utils.AcctOrgCloseDateUtil;
import kd.bd.mpdm.common.utils.CheckManuOrderUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.prop.common.mftorder.utils.QueryOrderUtil;
import kd.mmc.prop.common.utils.PropGetOpentryUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 流程工序汇报单校验类
 */
public class ProcessReportValidator extends AbstractValidator {

    /**
     * Ids from all bills are collected before any check so the plan and order lookups run once for
     * the whole batch; an operation key other than submit, audit or unaudit matches no case and
     * adds no messages.
     */
    @Override
    public void validate() {
        String operate = this.getOption().getVariableValue("operatekey");
        // 取工序汇报分录Id
        Set<Long> oprEntryIds = new HashSet<>(16);
        // 取生产工单分录id
        Set<Long> orderEntryIds = new HashSet<>(16);
        // dataEntities is inherited from AbstractValidator, and the same index i is later passed
        // to the check methods so every message lands on the right bill.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            DynamicObjectCollection sumentitys = dataEntity.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                // 工序
                oprEntryIds.add(PropGetOpentryUtils.getOprentryId(obj));
                // 生产工单
                if (null != obj.getDynamicObject("manufactureentryid")) {
                    // Rows with no linked production order entry still add their operation id
                    // above, so orderEntryIds can be smaller than oprEntryIds or empty.
                    orderEntryIds.add(obj.getDynamicObject("manufactureentryid").getLong("id"));
                }
            }
        }

        // 处理手工生产计划
        Map<Long, Map<String, Object>> manftechByEntryId = new HashMap<>(16);
        // The plan lookup is keyed by operation entry id and runs when some row names an
        // operation, so rows of manual plans, which link no production order, are checked too.
        if (CollectionUtils.isNotEmpty(oprEntryIds)) {
            manftechByEntryId = QueryOrderUtil.getManftechByEntryId(oprEntryIds);
        }
        // 处理生产工单分录
        Map<Long, Map<String, Object>> orderByEntryId = new HashMap<>(16);
        // For submit, orderByEntryId stays empty because submitCheck never reads production order
        // status through it.
        switch (operate) {
            case "submit":
                // 汇报人员数量，校验
                for (int i = 0; i < dataEntities.length; i++) {
                    submitCheck(i, operate, manftechByEntryId);
                }
                break;
            case "audit":
                // Production orders are loaded only here, since audit is the only path that calls
                // checkEntryStatus, which reads them.
                if (CollectionUtils.isNotEmpty(orderEntryIds)) {
                    orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
                }
                for (int i = 0; i < dataEntities.length; i++) {
                    auditCheck(i, manftechByEntryId, orderByEntryId);
                }
                break;
            case "unaudit":
                for (int i = 0; i < dataEntities.length; i++) {
                    // Both checks only add messages and neither stops the other, so one bill can
                    // collect a closed-period error and rework or order errors together.
                    checkAcctOrgCloseDate(i, operate);
                    unauditCheck(i, manftechByEntryId);
                }
                break;
        }
    }
	/**
     * 审核校验
     * 
     * @param i
     * @param manftechByEntryId
     * @param orderByEntryId
     */
    private void auditCheck(int i, Map<Long, Map<String, Object>> manftechByEntryId,
        Map<Long, Map<String, Object>> orderByEntryId) {
        DynamicObject obj = dataEntities[i].getDataEntity();
        // Each sumentry row must carry an oprentry, because its primary key is read and cast to
        // Long here with no null check.
        Set<Long> oprEntryIds =
			obj.getDynamicObjectCollection("sumentry").stream()
                .map(t -> (Long)t.getDynamicObject("oprentry").getPkValue())
                .collect(Collectors.toSet());
        // The returned quantities are keyed by operation entry id and are read below using the
        // plan row's oprentryentity.id value.
        Map<Long, BigDecimal> junkQtyBeforeEntry =
            ManuftechStatusChangeUtils.getJunkQtyBeforeEntry(oprEntryIds, "prop_manftech");
        Map<String, Object> manftechEntry;
        for (DynamicObject sumentry : obj.getDynamicObjectCollection("sumentry")) {
           
            // A row whose operation id string is blank is skipped entirely, including the
            // production order status check further down.
            String entryPkvalue = PropGetOpentryUtils.getOprentryIdStr(sumentry);
            if (StringUtils.isNotBlank(entryPkvalue)) {
                // manftechEntry is null when no plan row was loaded for this operation, which
                // turns off the status-code branches below.
                manftechEntry = manftechByEntryId.get(Long.valueOf(entryPkvalue));
                // 获取工序汇报单的工序状态 判断
                if (kd.bos.dataentity.utils.StringUtils.equals("10070",
                    sumentry.getString("confirmoprstatus")) && MapUtils.isNotEmpty(manftechEntry)) {
                    // 执行完工
                    // 校验汇报是否完工，不完工->执行开工，完工->执行完工
                    if (ManuftechStatusChangeUtils.checkCompleteReportVal(manftechEntry, sumentry,
                        junkQtyBeforeEntry.get((Long)manftechEntry.get("oprentryentity.id")))) {
                        // checkCompleteReportVal decides whether this report finishes the
                        // operation; true selects the row_finish checks and false the row_start
                        // checks, and both only produce warnings, so the user may still go on.
                        List<String> error =
                            checkEntryStatus("row_finish", manftechEntry, orderByEntryId);
                        for (String err : error) {
                            this.addWarningMessage(dataEntities[i], err);
                        }
                    }
                    // 执行开工
                    else {
                        List<String> error = checkEntryStatus("row_start", manftechEntry, orderByEntryId);
                        for (String err : error) {
                            this.addWarningMessage(dataEntities[i], err);
                        }
                    }
                }
                // 不执行状态
                else if (kd.bos.dataentity.utils.StringUtils.equals("10080",
                    sumentry.getString("confirmoprstatus")) && MapUtils.isNotEmpty(manftechEntry)) {
                    // donothing_finish matches no case in checkEntryStatus, so only the
                    // unaudited-plan and voided-operation checks apply to rows with status 10080.
                    List<String> error = checkEntryStatus("donothing_finish", manftechEntry, orderByEntryId);
                    for (String err : error) {
                        this.addWarningMessage(dataEntities[i], err);
                    }
                }
                // The order check runs whatever confirmoprstatus is, and unlike the plan checks it
                // adds an error that stops the audit.
                DynamicObject orderEntry = sumentry.getDynamicObject("manufactureentryid");
                if (orderEntry != null) {
                    // 与生产工单的校验时，判断生产工单是否“正常”状态，否则给出提示并提示审核失败。
                    if (!"A".equals(orderEntry.getString("bizstatus"))) {
                        this.addErrorMessage(dataEntities[i],
                            String.format(ResManager.loadKDString("流程生产工单“%1$s”第%2$d行分录的业务状态不为“正常”，不允许%3$s。",
                                "ProcessReportValidator_10", "mmc-prop-opplugin", new Object[0]),
                            orderEntry.getString("headbillno"),
                            orderEntry.get("entryseq"), OperateEnum.getValue("audit")));
                    } else {
                        // 工序实际开工时间早于生产工单开工时间时，提示是否继续
                        if (orderEntry.getDate("startworktime") != null && manftechEntry != null
                            && manftechEntry.get("oprentryentity.actualstarttime") != null
							&& ((Date) manftechEntry.get("oprentryentity.actualstarttime"))
                            .before(orderEntry.getDate("startworktime"))) {
                            // manftechEntry is tested for null first because a row can link an
                            // order yet have no loaded plan row; the warning appears once per
                            // matching row.
                            this.addWarningMessage(dataEntities[i], String.format(ResManager.loadKDString("工序的开工时间早于工单开工时间，是否继续？", "ProcessReportValidator_15", "mmc-prop-opplugin",
                                    new Object[0])));
                        }
                    }
                }
            }
        }
    }

    /**
     * 提交校验，汇报人员数量
     * 
     * @param i
     * @param operate
     * @param manftechByEntryId
     */
    private void submitCheck(int i, String operate, Map<Long, Map<String, Object>> manftechByEntryId) {
        // The staff allocation checks below run only when checkcoopation is false; the quality org
        // and start time checks after them always run.
        DynamicObject obj = dataEntities[i].getDataEntity();
        DynamicObjectCollection sumentrys = obj.getDynamicObjectCollection("sumentry");
        if (!obj.getBoolean("checkcoopation")) {
            // In quantity mode the staff quantities must add up to the row's completqty, for
            // example staff 4 and 6 against completqty 10 pass while 4 and 5 add an error naming
            // the row seq; compareTo treats 10 and 10.00 as equal.
            if ("qty".equals(obj.getString("staffreport"))) {
                // 按数量
                for (DynamicObject sumentry : sumentrys) {
                    DynamicObjectCollection reportentrys = sumentry.getDynamicObjectCollection("childreportentity"); // 汇报人员列表
                    // Rows with no staff list are exempt from the sum rule, so a report with no
                    // staff recorded passes.
                    if (reportentrys == null || reportentrys.size() == 0) {
                        continue;
                    }
                    // 汇报人员列表的数量合计须等于汇报数量
                    BigDecimal sumQty = reportentrys.stream().map(x -> x.getBigDecimal("qtyfield"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                    if (sumQty.compareTo(sumentry.getBigDecimal("completqty")) != 0) {
                        this.addErrorMessage(dataEntities[i],
                			String.format(
                                ResManager.loadKDString("第%1$d行分录的“汇报数量”须等于汇报人员列表的数量合计。",
                                    "ProcessReportValidator_0", "mmc-prop-opplugin", new Object[0]),
                                sumentry.getInt("seq")));

                    }
                }
            } else if ("cooportion".equals(obj.getString("staffreport"))) {
                // 按比例
                for (DynamicObject sumentry : sumentrys) {
                    DynamicObjectCollection reportentrys = sumentry.getDynamicObjectCollection("childreportentity"); // 汇报人员列表
                    if (reportentrys == null || reportentrys.size() == 0) {
                        continue;
                    }
                    // In proportion mode the percentages must add up to exactly 100, for example
                    // 30 and 70 pass while 30 and 60 fail; the doubled percent sign in the message
                    // prints as a single percent.
                    BigDecimal sumQty = reportentrys.stream().map(x -> x.getBigDecimal("proportion"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                    if (sumQty.compareTo(new BigDecimal(100)) != 0) {
                        this.addErrorMessage(dataEntities[i],
                			String.format(ResManager
                                .loadKDString("第%1$d行分录的汇报人员列表，“比例（%%）”之和应为100。",
                                    "ProcessReportValidator_1", "mmc-prop-opplugin", new Object[0]),
                                sumentry.getInt("seq")));
                    }
                }
            }
        }
        // A single row can add both a missing quality org error and a start time warning.
        for (DynamicObject sumentry : sumentrys) {
            // 启用首检或检验方式不为免检时，质检组织必录
            if ((sumentry.getBoolean("firstinspection") || !"1011".equals(sumentry.getString("inspectiontype")))
                && sumentry.get("qualityorg") == null) {
                this.addErrorMessage(dataEntities[i],
                    String.format(ResManager.loadKDString(
                        "工序启用首检或者检验方式不为免检时，质检组织必录（工序号：%1$s）。", "ProcessReportValidator_9",
                        "mmc-prop-opplugin", new Object[0]),
                        sumentry.getString("oprno")));

            }
            if (sumentry.getDynamicObject("manufactureentryid") != null) {
                DynamicObject dynamicObject = sumentry.getDynamicObject("manufactureentryid");
                // 工序实际开工时间早于生产工单开工时间时，提示是否继续
                Map<String, Object> map = manftechByEntryId.get(PropGetOpentryUtils.getOprentryId(sumentry));
                if (dynamicObject.getDate("startworktime") != null && map != null
                    && map.get("oprentryentity.actualstarttime") != null
					&& ((Date) map.get("oprentryentity.actualstarttime"))
                        .before(dynamicObject.getDate("startworktime"))) {
                    this.addWarningMessage(dataEntities[i], String
                        .format(ResManager.loadKDString("工序的开工时间早于工单开工时间，是否继续？", "ProcessReportValidator_15",
                            "mmc-prop-opplugin", new Object[0])));
                }
            }
        }
    }

    /**
     * 核算组织关账日期判断
     * 
     * @param i
     * @param operate
     */
    private void checkAcctOrgCloseDate(int i, String operate) {
        // The org's close date is compared with bookdate; the check passes when either date is
        // null or the close date is strictly earlier, so a bookdate equal to the close date gives
        // compareTo 0 and an error.
        DynamicObject obj = dataEntities[i].getDataEntity();
        // 核算组织关账日期
        Date date = AcctOrgCloseDateUtil
            .getAcctOrgCloseDate(obj.getDynamicObject("org").getLong("id"));
        // 业务日期
        Date reportDate = obj.getDate("bookdate");
        if (null == date || null == reportDate || date.compareTo(reportDate) < 0) {
            // 核算组织合法
        } else {
            // 核算组织关账
            String acctOrgName = AcctOrgCloseDateUtil.getAcctOrgName(obj.getDynamicObject("org")
                .getLong("id"));
            // The operation key is turned into its display name for the message, and the
            // accounting org name is looked up only in this failing branch.
            String operateKey = OperateEnum.getValue(operate);
            String format = ResManager.loadKDString("流程工序汇报单生产组织对应的核算组织%1$s已关账，不允许%2$s。",
                "ProcessReportValidator_2", "mmc-prop-opplugin", new Object[0]);
            this.addErrorMessage(dataEntities[i], String.format(format, acctOrgName, operateKey));

        }
    }

    /**
     * 校验手工生产计划分录
     * 
     * @param operateKey
     * @param manftechEntry
     * @param orderByEntryId
     * @return
     */
    public static List<String> checkEntryStatus(String operateKey, Map<String, Object> manftechEntry,
        Map<Long, Map<String, Object>> orderByEntryId) {
        // A plan whose billstatus is not C returns at once with that single message, so the
        // voided-operation and order checks run only for audited plans.
        List<String> errors = new ArrayList<>();
        if (!"C".equals(manftechEntry.get("billstatus"))) {
            errors.add(String.format(ResManager.loadKDString("流程工序计划“%1$s”未审核。", "ProcessReportValidator_3",
                "mmc-prop-opplugin", new Object[0]), manftechEntry.get("billno")));
            return errors;
        }
        // The order row is found by the plan row's mftentryseq value; it is null when no orders
        // were loaded or the key is absent, and it is passed on as it is to CheckManuOrderUtil.
        Map<String, Object> orderMap = orderByEntryId.get(manftechEntry.get("mftentryseq"));
        // 出错摘要
        StringBuffer error = new StringBuffer();
        // 工序是否作废
        if ((Boolean) manftechEntry.get("oprentryentity.oprinvalid")) {
            // The plan row must carry oprinvalid, because the Boolean is unboxed directly; a
            // voided operation adds its message and checking still goes on.
            String format = String.format(
                    ResManager.loadKDString("流程工序计划“%1$s”的工序“工序号：%2$s”已作废。", "ProcessReportValidator_4",
                        "mmc-prop-opplugin", new Object[0]),
                    manftechEntry.get("billno"), manftechEntry.get("oprentryentity.oprno"));
            errors.add(format);
        }

        // Only row_start and row_finish ask CheckManuOrderUtil about the order, with the matching
        // action label; any other key leaves the summary empty.
        switch (operateKey) {
            case "row_start":
                // 校验生产工单是否允许执行至开工
                error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus",
                        (String)manftechEntry.get("billno"),
                        ResManager.loadKDString("执行至开工", "ProcessReportValidator_5", "mmc-prop-opplugin", new Object[0]),
                        orderMap,ResManager.loadKDString("流程生产", "ProcessReportValidator_13", "mmc-prop-opplugin", new Object[0]));
                break;
            case "row_finish":
                // 校验生产工单是否允许执行至完工
                error = CheckManuOrderUtil.checkManuOrderEntryStatus("checkBizStatus",
                (String)manftechEntry.get("billno"),
                        ResManager.loadKDString("执行至完工", "ProcessReportValidator_6", "mmc-prop-opplugin", new Object[0]),
                        orderMap,ResManager.loadKDString("流程生产", "ProcessReportValidator_13", "mmc-prop-opplugin", new Object[0]));
                break;
        }
        // The voided-operation message comes first and the order summary follows, so a caller can
        // receive two messages for one plan row.
        if (error.length() > 0) {
            errors.add(error.toString());
        }
        return errors;
    }

    /**
     * 反审核校验
     * 
     * @param i
     * @param manftechByEntryId
     */
    private void unauditCheck(int i, Map<Long, Map<String, Object>> manftechByEntryId) {
        // Rework quantities are checked only for rows with a loaded plan row, while the order
        // status check runs for every row with a non-blank operation id.
        DynamicObject obj = dataEntities[i].getDataEntity();
        Map<String, Object> manftechEntry;
        for (DynamicObject sumentry : obj.getDynamicObjectCollection("sumentry")) {
            String entryPkvalue = PropGetOpentryUtils.getOprentryIdStr(sumentry);
            if (StringUtils.isNotBlank(entryPkvalue)) {
                manftechEntry = manftechByEntryId.get(Long.valueOf(entryPkvalue));
                if (MapUtils.isNotEmpty(manftechEntry)) {
                    // Both plan quantities are cast straight from the map, so they must be
                    // present; the room left is total rework minus rework already pushed to
                    // reports.
                    BigDecimal qty =
                        ((BigDecimal)manftechEntry.get("oprentryentity.oprtotalreworkqty"))
                            .subtract((BigDecimal)manftechEntry
                                .get("oprentryentity.pushreworkreportqty"));
                    // 分录行的“返工数量”须满足大于工序计划中对应工序的返工数量减下推返工汇报数量
                    if (qty.compareTo(sumentry.getBigDecimal("checkreworkqty")) < 0) {
                        this.addErrorMessage(dataEntities[i],
                            String.format(
                                ResManager.loadKDString(
                                    "分录行的“返工数量”须满足大于工序计划中对应工序的返工数量减下推返工汇报数量，反审核失败",
                                    "ProcessReportValidator_7", "mmc-prop-opplugin", new Object[0])));
                    }
                }
                DynamicObject orderEntry = sumentry.getDynamicObject("manufactureentryid");
                // As in audit, a linked order whose bizstatus is not A blocks the unaudit, and the
                // message names the order bill number and its entry seq.
                if (orderEntry != null && !"A".equals(orderEntry.getString("bizstatus"))) {
                    this.addErrorMessage(dataEntities[i],
                        String.format(ResManager.loadKDString("流程生产工单“%1$s”第%2$d行分录的业务状态不为“正常”，不允许%3$s。",
                            "ProcessReportValidator_10", "mmc-prop-opplugin", new Object[0]),
                            orderEntry.getString("headbillno"),
                            orderEntry.getInt("entryseq"), OperateEnum.getValue("unaudit")));

                }
            }
        }
    }
}
