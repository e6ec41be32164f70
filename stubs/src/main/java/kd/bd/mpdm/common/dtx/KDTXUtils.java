// Stand-in for the kd.bd.mpdm module's distributed-transaction helper: runs each branch at once
// through the dispatcher and records how it ended under its business key.
package kd.bd.mpdm.common.dtx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KDTXUtils {

    private static final Log logger = LogFactory.getLog(KDTXUtils.class);

    /** business key -> branch -> "" or the branch's error message. */
    private static final Map<String, Map<String, String>> BRANCHES = new HashMap<>();

    public static void executeEC(String serviceName, String branchCode, String cloudId, String appId,
        String dtxAppId, String serviceClass, String entityName, List<String> billnos, CommonParam param,
        String businessKey, boolean async) {
        logger.info("dtx " + businessKey + " registers " + cloudId + "." + appId + "." + serviceName + "." + branchCode
            + " for " + entityName + " " + billnos);
        String message = "";
        try {
            DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, branchCode, param);
        } catch (RuntimeException e) {
            message = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        BRANCHES.computeIfAbsent(businessKey, key -> new HashMap<>()).put(branchCode, message);
    }

    /** The messages of the branches that failed, joined; "" when all succeeded. */
    public static String checkFailBranch(String businessKey, List<String> branchCodes) {
        Map<String, String> branches = BRANCHES.getOrDefault(businessKey, new HashMap<>());
        return branchCodes.stream().map(branches::get).filter(Objects::nonNull).filter(m -> !m.isEmpty())
            .collect(Collectors.joining(";"));
    }
}
