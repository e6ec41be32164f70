// Stand-in for the kd.bos host platform's event service: logs the event and its JSON.
package kd.bos.servicehelper.workflow;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventServiceHelper {

    private static final Log logger = LogFactory.getLog(EventServiceHelper.class);

    public static void triggerEventSubscribe(String eventNumber, String json) {
        logger.info("event " + eventNumber + ": " + json);
    }
}
