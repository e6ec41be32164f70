// Stand-in for the kd.bd.mpdm module's stock change audit template plugin; it has no behaviour of its own, the host's built-in action does the audit.
package kd.bd.mpdm.opplugin.stockchange;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class StockChangeAuditTplOp extends AbstractOperationServicePlugIn {
}
