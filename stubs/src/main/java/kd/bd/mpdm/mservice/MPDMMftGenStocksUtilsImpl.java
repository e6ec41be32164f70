// Stand-in for the mpdm app's IMPDMMftGenStocksUtils (bd.mpdm), which generates an order's component lists.
package kd.bd.mpdm.mservice;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MPDMMftGenStocksUtilsImpl {

    private static final Log logger = LogFactory.getLog(MPDMMftGenStocksUtilsImpl.class);

    public void genStocksNew(DynamicObject order, String operation, String entityName) {
        logger.info("mpdm generates the " + entityName + " component lists of order " + order.getString("billno") + " on "
            + operation);
    }
}
