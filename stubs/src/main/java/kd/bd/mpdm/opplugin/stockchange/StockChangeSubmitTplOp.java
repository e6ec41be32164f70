// Stand-in for the kd.bd.mpdm module's stock change submit template plugin; it has no behaviour of its own, the host's built-in action does the submit.
package kd.bd.mpdm.opplugin.stockchange;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class StockChangeSubmitTplOp extends AbstractOperationServicePlugIn {
}
