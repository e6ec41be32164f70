/*
 * Validates change-bill rows on save, skipping bills in status "C". A modify ("B") row must carry
 * a source entry id or seq. A row that names a source order number but no entry id is checked
 * against that order: the order must exist and have the same transaction type. For modify rows,
 * the entry with the given seq must also exist, and eight reference fields plus producttype must
 * equal the order's values. Source orders are cached by bill number for one validate call. At most
 * one error is added per row from these source-order checks, because each failing check returns.
 */
package kd.mmc.prop.opplugin.mforder;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 流程工单校验器
 *
 */
public class XPropOrderSaveValidator extends AbstractValidator {
    /**
     * Reference fields compared with CommonUtils.isEqualsDynamicObject. Each needs a
     * FIELD_NAME_MAP key to label its error message.
     */
    private static final String[] ENTRY_FIELD_DYNAMICOBJECT_STR = {
            "material",
            "bomid",
            "processroute",
            "manuversion",
            "baseunit",
            "unit",
            "producedept",
            "qualityorg"
    };

    /**
     * Text fields compared with CommonUtils.isEqualsString rather than by reference identity.
     */
    private static final String[] ENTRY_FIELD_STRING_STR = {
            "producttype"
    };

    /**
     * 字段名称映射
     */
    private static Map<String, String> FIELD_NAME_MAP = new HashMap<>(16);

    static {
        // Labels are loaded once, when the class loads. A field added to either array without a
        // key here would print a null label.
        FIELD_NAME_MAP.put("producttype", ResManager.loadKDString("产品类型", "XPropOrderSaveValidator_11", "mmc-prop-opplugin", new Object[0]));
        FIELD_NAME_MAP.put("bomid", ResManager.loadKDString("BOM", "XPropOrderSaveValidator_12", "mmc-prop-opplugin", new Object[0]));
        FIELD_NAME_MAP.put("processroute", ResManager.loadKDString("工艺路线", "XPropOrderSaveValidator_13", "mmc-prop-opplugin", new Object[0]));
        FIELD_NAME_MAP.put("manuversion", ResManager.loadKDString("生产版本", "XPropOrderSaveValidator_14", "mmc-prop-opplugin", new Object[0]));
        FIELD_NAME_MAP.put("baseunit", ResManager.loadKDString("基本单位", "XPropOrderSaveValidator_15", "mmc-prop-opplugin", new Object[0]));
        FIELD_NAME_MAP.put("unit", ResManager.loadKDString("计量单位", "XPropOrderSaveValidator_16", "mmc-prop-opplugin", new Object[0]));
        FIELD_NAME_MAP.put("qualityorg", ResManager.loadKDString("质检组织", "XPropOrderSaveValidator_17", "mmc-prop-opplugin", new Object[0]));
        FIELD_NAME_MAP.put("producedept", ResManager.loadKDString("生产部门", "XPropOrderSaveValidator_18", "mmc-prop-opplugin", new Object[0]));
        FIELD_NAME_MAP.put("material", ResManager.loadKDString("物料编码", "XPropOrderSaveValidator_19", "mmc-prop-opplugin", new Object[0]));
    }

    @Override
    public void validate() {
        // The cache is shared by every bill in this run, so rows naming the same order number
        // trigger one load. A missing order is stored as null, and the get then misses, so it is
        // loaded again the next time.
        Map<String, DynamicObject> orderMap = new HashMap<>(16);
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject xMftOrderBill = dataEntities[i].getDataEntity();
            if (checkDataExecued(xMftOrderBill)) {
                continue;
            }
            if (null == xMftOrderBill) {
                continue;
            }

            DynamicObjectCollection entryCol = xMftOrderBill.getDynamicObjectCollection("treeentryentity");
            if (null == entryCol) {
                continue;
            }

            // Rows are reported 1-based as j + 1, so the first entry is row 1.
            for (int j = 0; j < entryCol.size(); j++) {
                if (null == entryCol) {
                    continue;
                }
                DynamicObject xMftOrderEntry = entryCol.get(j);
                if (null == xMftOrderEntry) {
                    continue;
                }
                String changeType = xMftOrderEntry.getString("changetype");
                String srcbillentryseq = xMftOrderEntry.getString("srcbillentryseq");
                String srcbillentryid = xMftOrderEntry.getString("srcbillentryid");
                // For example, a "B" row with both source id and seq blank gets this error. It is
                // still passed to the source-order checks below.
                if (StringUtils.equals("B", changeType) && StringUtils.isBlank(srcbillentryid)
                        && StringUtils.isBlank(srcbillentryseq)) {
                    addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("第%1$d行分录的“变更类型”为“修改”时，流程工单行号与流程工单行内码至少需要一项不为空。",
                            "XPropOrderSaveValidator_1", "mmc-prop-opplugin", new Object[0]), j + 1));
                }
                //校验变更单数据是否和实际数据匹配
                validateOpenAPIData(dataEntities[i], xMftOrderEntry, xMftOrderBill, orderMap, j + 1);

            }
        }
    }

    /**
     * Loads only the order id, transaction type, and the entry fields that the checks compare, by
     * bill number.
     */
    private DynamicObject getOrder(Map<String, DynamicObject> orderMap, String orderNo) {
        DynamicObject order = orderMap.get(orderNo);
        if (order == null) {
            QFilter filter = new QFilter("billno", "=", orderNo);
            String selectFileds = "id,treeentryentity.id,treeentryentity.seq,transactiontype,treeentryentity.material,treeentryentity.bomid,treeentryentity.processroute,treeentryentity.qualityorg,treeentryentity.manuversion,treeentryentity.baseunit,treeentryentity.unit,treeentryentity.producttype,treeentryentity.producedept";
            order = BusinessDataServiceHelper.loadSingle("prop_mftorder", selectFileds, new QFilter[]{filter});
            orderMap.put(orderNo, order);
        }
        return order;
    }

    /**
     * Scans entries linearly and compares seq as text; returns null when no entry matches,
     * including for a blank seq.
     */
    private DynamicObject getOrderEntry(DynamicObject order, String seq) {
        DynamicObjectCollection srcBillEntrys = (DynamicObjectCollection) order
                .get("treeentryentity");
        for (DynamicObject entry : srcBillEntrys) {
            String entrySeq = entry.getString("seq");
            if (StringUtils.equals(seq, entrySeq)) {
                return entry;
            }
        }
        return null;
    }

    //校验变更单数据是否和实际数据匹配
    private void validateOpenAPIData(ExtendedDataEntity dataEntity, DynamicObject xMftOrderEntry,
                                     DynamicObject xMftOrderBill, Map<String, DynamicObject> orderMap, int rowIndex) {
        String srcbillentryid = xMftOrderEntry.getString("srcbillentryid");
        String srcbillno = xMftOrderEntry.getString("srcbillno");
        String changeType = xMftOrderEntry.getString("changetype");

        //open api 过来的数据，无分录id，但有源工单号、分录序号
        if (srcbillno != null && !"".equals(srcbillno) && (srcbillentryid == null || "".equals(srcbillentryid))) {
            String srcbillentryseq = xMftOrderEntry
                    .getString("srcbillentryseq");

            //校验基础数据
            DynamicObject order = getOrder(orderMap, srcbillno);
            if (order == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("流程工单（编号：%1$s）在系统中不存在，请检查数据。",
                        "XPropOrderSaveValidator_02", "mmc-prop-opplugin", new Object[0]), srcbillno));
                return;
            } else if (!order.getDynamicObject("transactiontype").getPkValue().equals(xMftOrderBill.getDynamicObject("transactiontype").getPkValue())) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录数据：变更单的事务类型必须与工单的事务类型一致。",
                        "XPropOrderSaveValidator_04", "mmc-prop-opplugin", new Object[0]), rowIndex));
                return;
            } else if (!StringUtils.equals("B", changeType)) {
                return;
            }

            //校验分录数据
            DynamicObject entry = getOrderEntry(order, srcbillentryseq);
            if (entry == null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("流程工单（编号：%1$s）中不存在分录序号为“%2$s”的数据。",
                        "XPropOrderSaveValidator_03", "mmc-prop-opplugin", new Object[0]), srcbillno, srcbillentryseq));
                return;
            }

            //校验物料、bom等字段是否和开立单据中的一致
            for (String entryField : ENTRY_FIELD_DYNAMICOBJECT_STR) {
                DynamicObject orderValue = entry.getDynamicObject(entryField);
                DynamicObject changeValue = xMftOrderEntry.getDynamicObject(entryField);
                if (!CommonUtils.isEqualsDynamicObject(orderValue, changeValue)) {
                    String fildName = FIELD_NAME_MAP.get(entryField);
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录数据：当变更方式为“修改”时，变更单的（%2$s）必须与工单的（%3$s）一致。",
                            "XPropOrderSaveValidator_05", "mmc-prop-opplugin", new Object[0]), rowIndex,
                            fildName, fildName));
                    return;
                }
            }

            //校验产品类型等文本类型的字段是否和开立单据中的一致
            for (String entryField : ENTRY_FIELD_STRING_STR) {
                String orderValue = entry.getString(entryField);
                String changeValue = xMftOrderEntry.getString(entryField);
                if (!CommonUtils.isEqualsString(orderValue, changeValue)) {
                    String fildName = FIELD_NAME_MAP.get(entryField);
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行分录数据：当变更方式为“修改”时，变更单的（%2$s）必须与工单的（%3$s）一致。",
                            "XPropOrderSaveValidator_05", "mmc-prop-opplugin", new Object[0]), rowIndex,
                            fildName, fildName));
                    return;
                }
            }
        }

    }

    /**
     * The same status-"C" test used by the save plugin, so both skip the same bills.
     */
    private boolean checkDataExecued(DynamicObject mtforderChangeBill) {
        return mtforderChangeBill.getString("billstatus")
                .equals("C");
    }
}
