/*
 * On order release, finds the operation plans created from the selected order lines and runs
 * donothing_release on them, then copies each failure into this operation's result with its order
 * number and line. Selected lines come from the operateOption variable through PropBillUtil, and
 * only orders whose transaction type has isreleasetechnis set count; BotpTrackerHelper.trackDown
 * maps those line ids to prop_manftech ids. A query over the plans collects their operation-entry
 * ids for the release option and a number and line key per plan for the messages.
 */
package kd.mmc.prop.opplugin.order.atomop;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.prop.common.botp.BotpTrackerHelper;
import kd.mmc.prop.common.utils.PropBillUtil;

/**
 * 流程生产订单下达，流程生产订单下游工序计划执行下达操作
 */
public class OrderTranManftechAtomOp extends AbstractOperationServicePlugIn{

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("treeentryentity.id");
        e.getFieldKeys().add("treeentryentity.seq");
		e.getFieldKeys().add("transactiontype.isreleasetechnis");
	}

	@Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		Set<Long> entryIdSet = new HashSet<>(6);
		// Holds the selected-row information that getBillSelectRowInfo unpacks per bill number.
		String operateOptionStr = getOption().getVariableValue("operateOption");
		for (DynamicObject dataEntity : dataEntities) {
			//展开选中分录信息
			List<String> selectEntryIDs = PropBillUtil.getBillSelectRowInfo(operateOptionStr, dataEntity.getString("billno"));
			if (dataEntity.getBoolean("transactiontype.isreleasetechnis")) {
				DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("treeentryentity");
				for(DynamicObject entry : entrys) {
					// Ids are compared as strings against the selection but collected as longs for
					// trackDown.
					if(selectEntryIDs.contains(entry.getString("id"))) {
						entryIdSet.add(entry.getLong("id"));
					}
				}
			}
		}
		// Nothing is released when no qualifying line was selected.
		if(!entryIdSet.isEmpty()){
			Map<Object, Set<Object>> entryId_tBillIdMap =BotpTrackerHelper.trackDown("prop_mftorder","treeentryentity", "prop_manftech",entryIdSet.toArray(new Long[0]));
			Set<Object> techIds = new HashSet<>(6);
			// Plans from all lines are merged into one set, so a plan linked to two lines is
			// released once.
			for(Map.Entry<Object, Set<Object>> entryId_tBillIds : entryId_tBillIdMap.entrySet()){
				Set<Object> tBillIds = entryId_tBillIds.getValue();
				techIds.addAll(tBillIds);
			}
			String sels = "id,oprentryentity.id,oprentryentity.seq,mftentryseq.headbillno,mftentryseq.entryseq";
			QFilter[] qf = {new QFilter("id", "in", techIds)};
			List<Long> opEntryIdLs = new ArrayList<>(6);
			Map<Object,String >opId_mftOrderNoSeq = new HashMap<>(6);
			// One row per operation entry; each plan id maps to its order bill number and line
			// joined by @, for example MO-01@3, and repeated rows of one plan store the same
			// value.
			try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "prop_manftech", sels, qf, null)){
				while(dataSet.hasNext()){
					Row next = dataSet.next();
					Long opEntryId = next.getLong("oprentryentity.id");
					opEntryIdLs.add(opEntryId);
					Long opId = next.getLong("id");
					String mftOrderBillNo = next.getString("mftentryseq.headbillno");
					String mftOrderEntrySeq = next.getString("mftentryseq.entryseq");
					opId_mftOrderNoSeq.put(opId,mftOrderBillNo+"@"+mftOrderEntrySeq);
				}
			}
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("orderBillType","prop_mftorder");
			operateOption.setVariableValue("stockBillType","prop_mftstock");
			// The release receives every operation-entry id of these plans as a JSON array, for
			// example [9001,9002].
			operateOption.setVariableValue("operateOption",JSON.toJSONString(opEntryIdLs));
			OperationResult operationResult = OperationServiceHelper.executeOperate("donothing_release", "prop_manftech", techIds.toArray(), operateOption);
			// Failures do not throw; each one is added as an error to this operation's result,
			// keyed by the plan id.
			if (!operationResult.isSuccess()) {
				List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
				for(IOperateInfo iOperateInfo:allErrorOrValidateInfo){
					String title = iOperateInfo.getTitle();
					String message = iOperateInfo.getMessage();
					Object pkValue = iOperateInfo.getPkValue();
					// When the plan id has no entry in the map, number and line stay empty
					// strings.
					String no_seq = opId_mftOrderNoSeq.get(pkValue);
					String no = "";
					String seq = "";
					if (StringUtils.isNotEmpty(no_seq)){
						// MO-01@3 splits into no MO-01 and seq 3.
						String[] noSeq = no_seq.split("@");
						no = noSeq[0];
						seq = noSeq[1];
					}
					OperateErrorInfo errorInfo = new OperateErrorInfo();
					errorInfo.setTitle(title);
					String mgs = String.format(ResManager.loadKDString("自动下达工序计划失败（流程工单编号：%1$s；行号：%2$s），失败原因：%3$s",
							"OrderTranManftechAtomOp_0", "mmc-prop-opplugin", new Object[0]),no,seq,message);
					errorInfo.setMessage(mgs);
					errorInfo.setLevel(ErrorLevel.Error);
					errorInfo.setPkValue(pkValue);
					this.operationResult.addErrorInfo(errorInfo);
				}
			}
		}
    }
}
