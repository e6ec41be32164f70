package kd.mmc.prop.opplugin.mftstock;

import kd.bd.mpdm.opplugin.stockchange.StockChangeDeleteTplOp;

/**
 * 流程生产订单变更单删除插件
 *
 */
public class StockChangeDeleteOp extends StockChangeDeleteTplOp {}
