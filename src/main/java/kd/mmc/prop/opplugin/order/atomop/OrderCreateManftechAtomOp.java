/*
 * After the transaction ends, registers a distributed transaction that creates operation plans in
 * sfc for orders whose transaction type has both isprocedure and isgentechnis set, then checks
 * that transaction's branches and fails the operation if one reported an error.
 * endOperationTransaction picks the orders and calls registerCreateOrderTechnicsDtxService, which
 * stores the business id in the operation option; afterExecuteOperationTransaction reads it back,
 * so the two must run in that order within one operation. When the option variable appId is prop,
 * nothing is registered, and the operation passed along is always audit.
 */
package kd.mmc.prop.opplugin.order.atomop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.kdtx.common.CommonParam;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 开立流程生产订单，下游推送流程生产订单，生成工序计划
 */
public class OrderCreateManftechAtomOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(OrderCreateManftechAtomOp.class);

    /**
     * Option variable that hands the generated business id from registration to the later branch
     * check.
     */
    private static final String BUSINESSKEY = "orderTechnicsService_kdtx_bid";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // id and billno feed the transaction payload, and the two transaction-type flags decide
        // which orders qualify.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("treeentryentity.id");
        e.getFieldKeys().add("treeentryentity.seq");
        e.getFieldKeys().add("transactiontype.isprocedure");
        e.getFieldKeys().add("transactiontype.isgentechnis");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
 		//由prop应用发起时此插件不生效
 		boolean isAppId = getOption().containsVariable("appId");
 		if(isAppId) {
 			String appId = getOption().getVariableValue("appId");
 			if(appId!=null && "prop".equals(appId)) {
 				return;
 			}
 		}
        DynamicObject[] dataEntities = e.getDataEntities();
        // An order qualifies only when both flags are true; the list may be empty and is still
        // passed on to registration.
        List<DynamicObject> dynamicObjects = Arrays.stream(dataEntities)
                .filter(a -> a.getBoolean("transactiontype.isprocedure") && a.getBoolean("transactiontype.isgentechnis"))
                .collect(Collectors.toList());

		//注册开立流程生产订单插件后执行分布式事务
        registerCreateOrderTechnicsDtxService(this.billEntityType.getName(),dynamicObjects,"audit", ID.genLongId());
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		//校验分布式事务子事务执行情况
		if (getOption().containsVariable(BUSINESSKEY)) {
			String businessKey = getOption().getVariableValue(BUSINESSKEY);
			List<String> targetBranchCode = new ArrayList<>(8);
			targetBranchCode.add("createInnerTechnicsBill");
			targetBranchCode.add("createMftOrderTechnicsBill");
			// Both branch codes are checked; an empty message means neither reported a failure,
			// anything else aborts the operation with that text.
			String errorMsg = KDTXUtils.checkFailBranch(businessKey, targetBranchCode);
			if (StringUtils.isNotEmpty(errorMsg)) {
				throw new KDBizException(errorMsg);
			}
		}
    }

    /**
     * 注册开立流程生产订单插件后执行分布式事务
     */
    private void registerCreateOrderTechnicsDtxService( String entityName,List<DynamicObject> order, String operation,Long businessId) {
  		// Both lists follow the filtered order list, so position i in each refers to the same
  		// order.
  		List<Long> ids = order.stream().map(k -> k.getLong("id")).collect(Collectors.toList());
  		List<String> billnos = order.stream().map(k -> k.getString("billno")).collect(Collectors.toList());

  		CommonParam commonParam =  new CommonParam();
  		commonParam.put("ids", ids);
  		commonParam.put("entityName", entityName);
  		commonParam.put("operation",operation);
  		//注册创建工序计划的分布式事务
  		KDTXUtils.executeEC("orderTechnicsService", "createMftOrderTechnicsBill", "mmc",
  				"sfc", "scm","kd.mmc.sfc.mservice.dtx.CreateMftTechnicBillServiceImpl", entityName, billnos,
  				commonParam, String.valueOf(businessId),false);
  		// Written after executeEC returns; the branch check runs only when this key is present.
  		getOption().setVariableValue(BUSINESSKEY,String.valueOf(businessId));
  	}

}
