/*
 * Before the delete transaction body runs, collects the primary keys of every change bill being
 * deleted. It then removes all prop_xmftorderlog records whose xbillid is one of those keys, in a
 * single filtered delete call. onPreparePropertys adds treeentryentity to the loaded fields.
 */
package kd.mmc.prop.opplugin.mforder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description 流程工单变更单删除操作
 *              删除该流程工单变更单对应的变更日志
 */
public class XPropOrderDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("treeentryentity");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] xMftOrderChangeBills = e.getDataEntities();
        List<Long> xMtfOrderIds = new ArrayList<>(xMftOrderChangeBills.length);
        for (int i = 0; i < xMftOrderChangeBills.length; i++) {
            DynamicObject mtforderChangeBill = xMftOrderChangeBills[i];
            // The cast assumes the bill's primary key is a Long.
            Long xMtfOrderId = (Long)mtforderChangeBill.getPkValue();
            xMtfOrderIds.add(xMtfOrderId);
        }
        deleteXMftOrderChangeLogByXMtfOrderIds(xMtfOrderIds);
    }

    /**
     * 删除变更日志表prop_xmftorderlog中已选单据的对应日志记录
     * 
     * @param xMtfOrderIds 需要删除的变更单ID数组
     */
    private void deleteXMftOrderChangeLogByXMtfOrderIds(List<Long> xMtfOrderIds) {
        // One delete with an in filter removes the logs of all selected bills at once; logs of
        // other bills are untouched.
        QFilter mftOrderLogFilter = new QFilter("xbillid", "in", xMtfOrderIds);
        DeleteServiceHelper.delete("prop_xmftorderlog", mftOrderLogFilter.toArray());
    }

}
