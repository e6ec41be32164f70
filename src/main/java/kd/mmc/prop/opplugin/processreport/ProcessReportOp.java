/*
 * Adds a ProcessReportValidator to the validators that the platform collects for each operation
 * this plugin is registered on.
 */
package kd.mmc.prop.opplugin.processreport;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mmc.prop.opplugin.processreport.validator.ProcessReportValidator;

/**
 * 流程工序汇报单提交、审核、反审核
 */
public class ProcessReportOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ProcessReportValidator());
    }
}
