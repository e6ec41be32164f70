/*
 * Submit operation for the change bill that loads every stock-entry field StockChangeUtils lists
 * for prop_xmftstock and validates with StockChangeSubmitValidator.
 */
package kd.mmc.prop.opplugin.mftstock;

import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bd.mpdm.opplugin.stockchange.StockChangeSubmitTplOp;
import kd.bd.mpdm.opplugin.stockchange.validator.StockChangeSubmitValidator;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 流程生产订单变更
 *
 * 变更提交
 *
 */
public class StockChangeSubmitOp extends StockChangeSubmitTplOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // super runs first so the template's own field keys stay, and the entry fields are
        // appended after them.
        super.onPreparePropertys(e);
        List<String> filds = e.getFieldKeys();
        Set<String> stockchange = StockChangeUtils.getAllStockEentryFields("prop_xmftstock");
        for(String field : stockchange){
            filds.add("stockentry."+field);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only this validator is registered; super is not called.
        e.addValidator(new StockChangeSubmitValidator());
    }
}
