/*
 * Makes the audit load every stock-entry field that StockChangeUtils reports for prop_xmftstock,
 * plus stockentry.considerminbatch, on each change bill.
 */
package kd.mmc.prop.opplugin.mftstock;

import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bd.mpdm.opplugin.stockchange.StockChangeAuditTplOp;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 流程生产订单变更
 * 变更审核
 *
 */
public class StockChangeAuditOp extends StockChangeAuditTplOp{
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The template keys come first; these are appended, each prefixed stockentry. so it
		// addresses the entry.
		super.onPreparePropertys(e);
		List<String> filds = e.getFieldKeys();
		Set<String> stockchange = StockChangeUtils.getAllStockEentryFields("prop_xmftstock");
		for(String field : stockchange){
			filds.add("stockentry."+field);
		}
        filds.add("stockentry.considerminbatch");
    }
}
