// Stand-in for the kd.bd.mpdm module's stock change delete template plugin; it has no behaviour of its own, the host's built-in action does the delete.
package kd.bd.mpdm.opplugin.stockchange;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class StockChangeDeleteTplOp extends AbstractOperationServicePlugIn {
}
