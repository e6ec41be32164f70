// Stand-in for the kd.bd.mpdm module's pick-control check of order changes; its rules belong to apps that are not here, so it checks nothing.
package kd.bd.mpdm.opplugin.manuftech.validator;

import kd.bos.entity.validate.AbstractValidator;

public class OrderChgPickControlValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
