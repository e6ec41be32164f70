/*
 * Checks each change bill on save or submit and adds an error for every rule it breaks, without
 * stopping at the first. An empty entry list gives one error. checkExistsUnauditChange collects
 * the 1-based numbers of rows whose source entry ID already appears in another unaudited change
 * bill. checkProgramme checks the main-product rows against the transaction type's stockmaterials
 * setting. The row list is shared and cleared for each bill, so a message never carries numbers
 * from an earlier bill.
 */
package kd.mmc.prop.opplugin.mforder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 保存/提交流程工单变更单校验
 * 1.变更单分录不能为空；
 * 2.分录的源单分录ID不能存在于其它未审核的变更单中；
 * 3.按事务类型的用料设置，主产品行的配方或BOM不能为空。
 */
public class XPropOrderSaveAndSubmitOnAddVaOp extends AbstractValidator {

    @Override
    public void validate() {
        List<Integer> commonCheckList = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject xMftorderchange = dataEntities[i].getDataEntity();
            DynamicObjectCollection xMftEntry = xMftorderchange.getDynamicObjectCollection("treeentryentity");

            if (xMftEntry.getRowCount() <= 0) {
                addErrorMessage(dataEntities[i],
                    ResManager.loadKDString("变更单分录为空，保存失败。", "XPropOrderSaveAndSubmitOnAddVaOp_0", "mmc-prop-opplugin", new Object[0]));
            }

            commonCheckList.clear();
            checkExistsUnauditChange(xMftEntry, commonCheckList);

            if (!commonCheckList.isEmpty()) {
                // All conflicting rows go into one message; for example, rows 1 and 3 give the
                // list text [1, 3].
                addErrorMessage(dataEntities[i], String
                    .format(ResManager.loadKDString("第%s行分录存在未审核的变更单。", "XPropOrderSaveAndSubmitOnAddVaOp_1", "mmc-prop-opplugin", new Object[0])
                        , commonCheckList.toString()));
            }

            DynamicObject transactiontype = xMftorderchange.getDynamicObject("transactiontype");
            // Without a transaction type the material setting is unknown, so the programme and BOM
            // check is skipped.
            if (transactiontype != null) {
                checkProgramme(dataEntities[i], xMftEntry, transactiontype);
            }
        }

    }

    private void checkProgramme(ExtendedDataEntity data, DynamicObjectCollection entry, DynamicObject transactiontype) {
        // stockmaterials decides the rule: D requires programme, A requires bomid, and any other
        // value, including null, requires neither.
        String stockmaterials = transactiontype.getString("stockmaterials");
        int entrycount = entry.getRowCount();
        for (int i = 0; i < entrycount; i++) {
            DynamicObject entryRow = entry.get(i);
            DynamicObject material = entryRow.getDynamicObject("material");
            // 只校验有物料的主产品行
            if (!"C".equals(entryRow.get("producttype"))|| material== null) {
                continue;
            }
            // The error names the product by its master material's number, and the row by its seq
            // field rather than its loop position.
            material = (DynamicObject)material.get("masterid");
            // 用料为D时，校验配方不能为空
            if ("D".equals(stockmaterials) && null == entryRow.get("programme")) {
                addErrorMessage(data, String.format(
                    ResManager.loadKDString("当前事务类型，第%1$s行主产品（%2$s）配方不允许为空。", "XPropOrderSaveAndSubmitOnAddVaOp_2",
                        "mmc-prop-opplugin", new Object[0]),
                    entryRow.getInt("seq"), material.getString("number")));
                // 用料为A时，校验BOM不能为空
            }
            else if ("A".equals(stockmaterials) && null == entryRow.get("bomid")) {
                addErrorMessage(data, String.format(
                    ResManager.loadKDString("当前事务类型，第%1$s行主产品（%2$s）的BOM不允许为空。", "XPropOrderSaveAndSubmitOnAddVaOp_3", "mmc-prop-opplugin",
                        new Object[0]),
                    entryRow.getInt("seq"), material.getString("number")));
            }

        }
    }

    /**
     * 校验当前流程工单变更单分录的源单分录ID是否已存在于其它未审核的变更单分录中
     * 
     * @param entry 当前流程工单变更单分录
     * @param rowList 存在未审核变更单的分录行号
     */
    private void checkExistsUnauditChange(DynamicObjectCollection entry, List<Integer> rowList) {
        int entrycount = entry.getRowCount();
        for (int i = 0; i < entrycount; i++) {
            DynamicObject entryRow = entry.get(i);
            Object object = entryRow.get("srcbillentryid");
            // Rows with a blank source entry ID cannot conflict and are not queried.
            if (StringUtils.isBlank(object)) {
                continue;
            }
            // One existence query runs per row. Any prop_xmftorder entry with the same source
            // entry ID, a bill status other than C and a different entry ID counts as a conflict.
            // Excluding this row's own ID keeps a saved bill from matching itself.
            QFilter filter = new QFilter("treeentryentity.srcbillentryid", "=", object);
            filter.and(new QFilter("billstatus", "!=", "C"));
            filter.and(new QFilter("treeentryentity.id", "!=", entryRow.getPkValue()));
            boolean exists = QueryServiceHelper.exists("prop_xmftorder", new QFilter[] {filter});
            if (exists) {
                // i + 1 turns the zero-based index into the row number shown to the user.
                rowList.add(i + 1);
            }
        }
    }

}
