/*
 * Save operation for the change bill that validates with the import-save check and the audit
 * check.
 */
package kd.mmc.prop.opplugin.mftstock;

import kd.bd.mpdm.opplugin.stockchange.StockChangeSaveTplOp;
import kd.bd.mpdm.opplugin.stockchange.validator.StockChangeAuditValidator;
import kd.bd.mpdm.opplugin.stockchange.validator.StockChangeSaveImpValidator;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 流程生产订单变更
 * 变更单保存
 *
 */
public class StockChangeSaveOp extends StockChangeSaveTplOp{

    /**
     * Only these two validators are registered here, and super is not called.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new StockChangeSaveImpValidator());
        e.addValidator(new StockChangeAuditValidator());
    }
}
