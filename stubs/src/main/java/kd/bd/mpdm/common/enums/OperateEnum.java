// Stand-in for the kd.bd.mpdm module's operation names.
package kd.bd.mpdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum OperateEnum {
    SUBMIT("submit", ResManager.loadKDString("提交", "OperateEnum_0", "bd-mpdm-common", new Object[0])),
    AUDIT("audit", ResManager.loadKDString("审核", "OperateEnum_1", "bd-mpdm-common", new Object[0])),
    UNAUDIT("unaudit", ResManager.loadKDString("反审核", "OperateEnum_2", "bd-mpdm-common", new Object[0]));

    private final String key;
    private final String name;

    OperateEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /** The name of the operation with this key, null for another key. */
    public static String getValue(String key) {
        for (OperateEnum operate : values()) {
            if (operate.key.equals(key)) {
                return operate.name;
            }
        }
        return null;
    }
}
