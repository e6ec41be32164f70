// Stand-in for the sfc app's MftOrderTechnicsService (mmc.sfc), which keeps the process plans of orders.
package kd.mmc.sfc.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MftOrderTechnicsServiceImpl {

    private static final Log logger = LogFactory.getLog(MftOrderTechnicsServiceImpl.class);

    /** The plan rules of sfc are not here: no messages. */
    public List<String> checkMftOrderTechnicsBill(DynamicObject order) {
        return new ArrayList<>();
    }

    public void createMftOrderTechnicsBill(DynamicObject[] orders, String operation) {
        logger.info("sfc updates the process plans of orders "
            + Arrays.toString(Arrays.stream(orders).map(order -> order.getString("billno")).toArray()) + " on " + operation);
    }

    /** Audits the entity's bills that the filter selects. */
    public void audittechnis(QFilter filter, String entityName) {
        Object[] ids = QueryServiceHelper.query(entityName, "id", filter.toArray()).stream()
            .map(row -> row.get("id")).distinct().toArray();
        OperationServiceHelper.executeOperate("audit", entityName, ids, null);
    }
}
