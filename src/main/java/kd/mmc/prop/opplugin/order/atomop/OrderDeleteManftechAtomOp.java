/*
 * On order delete, removes the operation plans in prop_manftech linked to the order's tree entries
 * through mftentryseq, but refuses when a linked plan is approved (billstatus C). Only the delete
 * operate key triggers this, and an error code returned by the check becomes a KDBizException that
 * fails the operation.
 */
package kd.mmc.prop.opplugin.order.atomop;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 流程生产订单删除，下游删除生产流程工序计划
 */
public class OrderDeleteManftechAtomOp extends AbstractOperationServicePlugIn {

	@Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] objs = e.getDataEntities();
		if (objs.length == 0) {
            return;
        }

		String option = this.getOption().getVariableValue("operatekey");
		ErrorCode ec = null;
		switch(option) {
		case "delete":
			ec =  deleteMftOrderTechnicsBill(objs);
			if(ec!=null) throw new KDBizException(ec, new Object[0]);
			break;
		default:
			break;
		}
    }

	/**
	 * Orders are handled one at a time: an order with no approved plan has its plans removed at
	 * once, while one with an approved plan gets an error code. The code is overwritten for each
	 * failing order, so only the last failing order's message is reported.
	 */
	private ErrorCode deleteMftOrderTechnicsBill(DynamicObject[] orders) {
		ErrorCode ec = null;
		for(int i=0; i<orders.length; i++) {
			DynamicObject orderObj = orders[i];
			DynamicObjectCollection orderentrys = orderObj.getDynamicObjectCollection("treeentryentity");
			List<Object> ids = new ArrayList<>();
			for(DynamicObject orderentry : orderentrys) {
				ids.add(orderentry.getPkValue());
			}
			// Plans are matched to the order by its entry primary keys through mftentryseq.
			QFilter filter = new QFilter("mftentryseq", "in", ids);
			QFilter filter1 = new QFilter("billstatus", "=", "C");
			boolean isExist = QueryServiceHelper.exists("prop_manftech",new QFilter[] {filter,filter1});
			if(isExist) {
				ec = new ErrorCode("billstatus", String.format(ResManager.loadKDString("流程生产工单“%1$s”，下游存在已审核的流程工序计划。", "OrderDeleteManftechAtomOp_0", "mmc-prop-opplugin", new Object[0]), orderObj.getString("billno")));
			}else{
				deleteMftOrderTechnicsBill(orderObj);
			}
		}
		return ec;
	}

	private void deleteMftOrderTechnicsBill(DynamicObject orderObj) {
		DynamicObjectCollection orderentrys = orderObj.getDynamicObjectCollection("treeentryentity");
		List<Object> ids = new ArrayList<>();
		for(DynamicObject orderentry : orderentrys) {
			ids.add(orderentry.getPkValue());
		}
		QFilter filter = new QFilter("mftentryseq", "in", ids);
		// Excludes approved plans; the caller has already found none, so every linked plan is
		// removed.
		QFilter filter1 = new QFilter("billstatus", "!=", "C");
		DeleteServiceHelper.delete("prop_manftech",new QFilter[] {filter,filter1});
	}

}
