// Stand-in for the kd.bd.mpdm module's StockChangeSubmitValidator; its rules belong to apps that are not here, so it checks nothing.
package kd.bd.mpdm.opplugin.stockchange.validator;

import kd.bos.entity.validate.AbstractValidator;

public class StockChangeSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
