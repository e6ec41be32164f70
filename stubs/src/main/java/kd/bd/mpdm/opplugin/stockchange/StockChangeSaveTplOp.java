// Stand-in for the kd.bd.mpdm module's stock change save template plugin; it has no behaviour of its own, the host's built-in action does the save.
package kd.bd.mpdm.opplugin.stockchange;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class StockChangeSaveTplOp extends AbstractOperationServicePlugIn {
}
