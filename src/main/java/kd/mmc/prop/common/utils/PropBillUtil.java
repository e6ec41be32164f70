/*
 * Reads the selection option, a JSON object from bill number to an array of row ids, and returns
 * the ids chosen for one bill as strings.
 */
package kd.mmc.prop.common.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 流程生产单据工具
 */
public class PropBillUtil {

    /**
     * 展开选中分录信息
     *
     * @param operateOption 单据编号 -> 选中分录ID，例如 {"MO-01":["101","102"]}
     * @param billno 单据编号
     * @return 该单据选中的分录ID；无选中信息时为空
     */
    public static List<String> getBillSelectRowInfo(String operateOption, String billno) {
        List<String> selectEntryIds = new ArrayList<>(16);
        // A blank option returns the empty list without parsing.
        if (StringUtils.isBlank(operateOption)) {
            return selectEntryIds;
        }
        JSONArray entryIds = JSON.parseObject(operateOption).getJSONArray(billno);
        // A bill number missing from the object also gives an empty list; numeric ids come back as
        // text, so [101] gives "101".
        if (entryIds != null) {
            for (int i = 0; i < entryIds.size(); i++) {
                selectEntryIds.add(entryIds.getString(i));
            }
        }
        return selectEntryIds;
    }
}
