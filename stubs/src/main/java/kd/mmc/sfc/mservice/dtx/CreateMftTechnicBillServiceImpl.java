// Stand-in for the sfc app's orderTechnicsService (mmc.sfc), the branch that creates the process plans of opened orders.
package kd.mmc.sfc.mservice.dtx;

import kd.bos.kdtx.common.CommonParam;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateMftTechnicBillServiceImpl {

    private static final Log logger = LogFactory.getLog(CreateMftTechnicBillServiceImpl.class);

    public void createMftOrderTechnicsBill(CommonParam param) {
        logger.info("sfc creates process plans for " + param.get("entityName") + " " + param.get("ids") + " on "
            + param.get("operation"));
    }
}
