/*
 * On save and submit, once the transaction work is done, fills bookkeeping fields on every process
 * line of each process work order bill and writes the bills back. onPreparePropertys adds the
 * header and entry fields that saveAndSubmitOp reads and sets, so that they are loaded on the
 * bills passed in.
 */
package kd.mmc.prop.opplugin.manftech;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PropManftechSaveAndSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("mftentryseq");
        fieldKeys.add("oprentryentity.entrybillno");
        fieldKeys.add("oprentryentity.accountmanfetchid");
        fieldKeys.add("oprentryentity.entrymftentryseq");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        switch (operationKey) {
            case "save":
            case "submit":
                saveAndSubmitOp(dataEntities);
                break;
            default:
                break;
        }

    }

    /**
     * 流程工单保存或提交时，回写工序分录的字段：
     * 1.单据编号写入分录单据编号
     * 2.分录源行号为空时，写入表头源行号
     * 3.分录账表ID为空时，写入分录ID
     * 
     * @param dataEntities 流程工单单据集合
     */
    private void saveAndSubmitOp(DynamicObject[] dataEntities) {
        // The entry bill number is always overwritten with the header number. The other two fields
        // are filled only when empty, so values already set are kept.
        for (DynamicObject bill : dataEntities) {
            String billno = bill.getString("billno");
            DynamicObject mftentryseq = bill.getDynamicObject("mftentryseq");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject entry : entrys) {
                Object accountmanfetchid = entry.get("accountmanfetchid");
                Object entrymftentryseq = entry.get("entrymftentryseq");
                if (Objects.isNull(accountmanfetchid)) {
                    // A line without its own account ID takes its own primary key; for example, a
                    // line with ID 1001 and no value gets 1001.
                    accountmanfetchid = entry.getPkValue();
                }
                if (!Objects.isNull(mftentryseq) && Objects.isNull(entrymftentryseq)) {
                    entry.set("entrymftentryseq", mftentryseq);
                }
                entry.set("accountmanfetchid", accountmanfetchid);
                entry.set("entrybillno", billno);
            }
        }
        // A single update call persists all changed bills after the loop.
        SaveServiceHelper.update(dataEntities);
    }
}
