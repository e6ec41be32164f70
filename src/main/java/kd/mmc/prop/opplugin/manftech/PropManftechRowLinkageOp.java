/*
 * After one of the stage operations succeeds, works out which parent routing lines must follow and
 * runs the same operation again on the same bills for them. afterExecuteOperationTransaction reads
 * the operated entry IDs from the JSON option, picks the check mode from the operation key, and
 * passes the bills and IDs to judgeParentProcessFinish. That method groups stage lines by parent
 * process number and maps every process number to its entry ID. It then returns the parent entry
 * IDs to sync. The follow-up call carries those IDs as JSON under operateOption and runs with the
 * listed flags set.
 */
package kd.mmc.prop.opplugin.manftech;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class PropManftechRowLinkageOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Nothing is propagated when the original operation failed, so a parent never moves while
        // its child's operation was rejected.
        if (!this.getOperationResult().isSuccess()) {
            return;
        }

        String operateKey = e.getOperationKey();
        DynamicObject[] manftechs = e.getDataEntities();
        List<Long> ids = JSON.parseArray(this.getOption().getVariableValue("operateOption"), Long.class);
        Set<Long> needOpIds = new HashSet<>();
        // Release, start and unstart sync the parent without any check. Finish syncs it only once
        // every sibling stage has status F or is finished in this same call. Other keys leave the
        // set empty, so no follow-up operation runs.
        switch (operateKey) {
            case "donothing_release":
            case "donothing_start":
            case "donothing_unstart":
                needOpIds = judgeParentProcessFinish(manftechs, ids, false, "");
                break;
            case "donothing_finish":
                needOpIds = judgeParentProcessFinish(manftechs, ids, true, "F");
                break;
            default:
                break;
        }

        if (!needOpIds.isEmpty()) {
            OperateOption operate = OperateOption.create();
            operate.setVariableValue("ignorewarn", String.valueOf(true));
            operate.setVariableValue("ignoreinteraction", String.valueOf(true));
            operate.setVariableValue("strictvalidation", String.valueOf(true));
            operate.setVariableValue("ignoreValidation", String.valueOf(true));
            operate.setVariableValue("WF", "false");
            operate.setVariableValue("orderBillType", "prop_mftorder");
            operate.setVariableValue("operateOption", JSON.toJSONString(needOpIds));
            OperationServiceHelper.executeOperate(operateKey, "prop_manftech", manftechs, operate);
        }
    }

    /**
     * 下达、开始、反开始时，同步操作本次所操作阶段工序的上级工序；
     * 结束时，如果上级工序的下级工序已全部结束（或本次一起结束），则上级工序同步结束
     * 
     * @param manftechs 流程工单单据集合
     * @param opEntryIds 本次操作的工序分录ID
     * @param traverseUpper true--需校验同级工序状态 false--直接同步上级工序
     * @param traverseStatus 校验同级工序时需要满足的工序状态
     * @return 需要同步操作的上级工序分录ID
     */
    private Set<Long> judgeParentProcessFinish(DynamicObject[] manftechs, List<Long> opEntryIds, boolean traverseUpper,
        String traverseStatus) {
        Set<Long> needOpIds = new HashSet<>();
        // With no operated entries there is no parent to look for.
        if (opEntryIds.size() <= 0) {
            return needOpIds;
        }

        for (DynamicObject manftech : manftechs) {

            // 维护父工序号及其对应的所有下级工艺路线行
            Map<String, Set<DynamicObject>> parentNoEntrys = new HashMap<>();
            // Only stage lines are grouped, so the siblings checked at finish are the stage lines
            // that share the same parentprocessno.
            manftech.getDynamicObjectCollection("oprentryentity").stream().filter(t -> t.getBoolean("isstage"))
                .forEach(t -> {
                    String parentNo = t.getString("parentprocessno");
                    if (!parentNoEntrys.containsKey(parentNo)) {
                        parentNoEntrys.put(parentNo, new HashSet<>());
                    }
                    parentNoEntrys.get(parentNo).add(t);
                });

            // 维护工序号和工序的工艺路线分录ID
            Map<String, Long> oprNoIds =
                manftech.getDynamicObjectCollection("oprentryentity").stream().collect(Collectors
                    .toMap(k -> k.getString("oprno"), v -> (Long)v.getPkValue()));

            // 判断逻辑：需校验时，根据父工序号查询其它父工序号相同的工艺路线分录的操作状态，若有1个不一致，则不进行下一步操作
            manftech.getDynamicObjectCollection("oprentryentity").stream().filter(t -> t.getBoolean("isstage"))
                .filter(t -> opEntryIds.contains(t.getPkValue())).forEach(t -> {
                    String parentNo = t.getString("parentprocessno");
                    if (traverseUpper) {
                        if (parentNoEntrys.get(parentNo).stream()
                            .allMatch(s -> s.getString("oprstatus").equals(traverseStatus)
                                || opEntryIds.contains(s.getPkValue()))) {
                            // The set drops duplicates, so several children of one parent yield a
                            // single parent ID.
                            needOpIds.add(oprNoIds.get(parentNo));
                        }
                    } else {
                        needOpIds.add(oprNoIds.get(parentNo));
                    }
                });
        }
        return needOpIds;
    }
}
