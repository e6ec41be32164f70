/*
 * Blocks auditing a change bill when a changed quantity, converted to the base unit, falls below
 * the largest base quantity already reported on a process line of the linked process work order.
 * getManuftechRptqty gathers the source entry IDs of rows with change type B, on bills whose
 * transaction type is flagged isprocedure. It then queries prop_manftech lines by mftentryseq and
 * keeps, per sequence ID, the highest reported base quantity together with that operation's number
 * and name. validate converts each row's qty into its base unit and compares it with that map.
 */
package kd.mmc.prop.opplugin.mforder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 流程工单变更单审核校验：
 * 当变更单中的变更后基本数量小于对应流程工单工序已普通汇报的基本数量时提示不能审核
 */
public class XPropOrderAuditValOp extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(XPropOrderAuditValOp.class);

    @Override
    public void validate() {

        // Operation keys other than audit pass without any check.
        if ("audit".equals(this.getOperateKey())) {
            Map<Long, Map<String, Object>> manuftechMap = getManuftechRptqty();
            logger.info("XPropOrderAuditValOp-----manuftechMap--" + manuftechMap);
            // An empty map means no changed row links to a reported process line, so every bill
            // passes.
            if (!manuftechMap.isEmpty()) {
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject xMftorderchange = dataEntities[i].getDataEntity();
                    String billno = xMftorderchange.getString("billno");
                    DynamicObjectCollection xMftEntry =
                        xMftorderchange.getDynamicObjectCollection("treeentryentity");
                    for (int seq = 0; seq < xMftEntry.size(); seq++) {
                        DynamicObject row = xMftEntry.get(seq);
                        DynamicObject baseunit = row.getDynamicObject("baseunit");
                        DynamicObject unit = row.getDynamicObject("unit");
                        DynamicObject material = row.getDynamicObject("material");
                        DynamicObject masterid = material.getDynamicObject("masterid");
                        Object srcentryid = row.get("srcbillentryid");
                        // Rows without a source entry ID have nothing to compare against. Rows of
                        // any change type are checked here, but only IDs gathered from type B rows
                        // on procedure-type bills can be found in the map.
                        if (Objects.isNull(srcentryid) || srcentryid.toString().length() <= 0) {
                            continue;
                        }
                        Long srcbillentryid = Long.parseLong(srcentryid.toString());
                        BigDecimal qty = row.getBigDecimal("qty");
                        // The comparison is done in base units, so a quantity entered in another
                        // unit can be matched against the reported base quantity.
                        BigDecimal baseqty = BillUnitAndQtytHelper.getDesQtyConv(masterid, unit, qty, baseunit);
                        if (manuftechMap.containsKey(srcbillentryid)) {
                            Map<String, Object> map = manuftechMap.get(srcbillentryid);
                            BigDecimal oprtotalreportbaseqty = (BigDecimal)map.get("oprtotalreportbaseqty");
                            if (baseqty.compareTo(oprtotalreportbaseqty) < 0) {

                                Object name = map.get("name");
                                Object number = map.get("number");

                                addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString(
                                    "流程工单变更单%1$s第%2$s行，变更后基本数量小于“%3$s（%4$s）”的已普通汇报基本数量，审核不成功。",
                                    "XPropOrderAuditValOp_1", "mmc-prop-opplugin", new Object[0]), billno,
                                    seq + 1, number, name));
                                // Leaving the row loop here raises at most one message per
                                // bill; later bills are still checked.
                                break; // 每张单据提示完一行即跳出
                            }
                        }
                    }
                }
            }
        }
    }

    private Map<Long, Map<String, Object>> getManuftechRptqty() {
        // Keyed by the process work order's mftentryseq, the value that the change rows store as
        // srcbillentryid.
        Map<Long, Map<String, Object>> manuftechMap = new HashMap<>(16);
        Set<Long> orderEntrySet = new HashSet<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject xMftorderchange = dataEntities[i].getDataEntity();
            DynamicObject transactiontype = xMftorderchange.getDynamicObject("transactiontype");
            boolean isprocedure = transactiontype.getBoolean("isprocedure");
            if (isprocedure) {
                DynamicObjectCollection cols = xMftorderchange.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject row : cols) {
                    String changetype = row.getString("changetype");
                    if ("B".equals(changetype)) {
                        Long srcbillentryid =
                            row.get("srcbillentryid") == null ? 0L : Long.parseLong(row.getString("srcbillentryid"));
                        orderEntrySet.add(srcbillentryid);
                    }
                }
            }
        }

        if (!orderEntrySet.isEmpty()) {
            String sql =
                "mftentryseq,oprentryentity.id,oprentryentity.oprtotalreportbaseqty,oprentryentity.oproperation.number,oprentryentity.oproperation.name,oprentryentity.oprtotalreportqty";
            QFilter qf = new QFilter("mftentryseq", "in", orderEntrySet);
            try (DataSet queryDataSet =
                QueryServiceHelper.queryDataSet("manuftech_query", "prop_manftech", sql, qf.toArray(), "")) {

                // 按源行号取各工序中最大的已汇报基本数量
                for (Row row : queryDataSet) {
                    String number = row.getString("oprentryentity.oproperation.number");
                    String name = row.getString("oprentryentity.oproperation.name");
                    Long mftentryseq = row.getLong("mftentryseq");
                    BigDecimal oprtotalreportbaseqty = row.getBigDecimal("oprentryentity.oprtotalreportbaseqty");
                    // Lines with no reported base quantity are left out, so they never set or
                    // lower the maximum.
                    if (oprtotalreportbaseqty == null) {
                        continue;
                    }

                    Map<String, Object> tempMap = manuftechMap.get(mftentryseq);
                    if (tempMap != null) {
                        BigDecimal oprtotalqty = (BigDecimal)tempMap.get("oprtotalreportbaseqty");
                        // Example: lines for one sequence report 30, 50 and 40, and the entry
                        // keeps 50 with its operation number and name, because a smaller later
                        // value restores the stored ones. On a tie, the later row's name and
                        // number replace the stored ones.
                        if (oprtotalqty.compareTo(oprtotalreportbaseqty) > 0) {
                            oprtotalreportbaseqty = oprtotalqty;
                            name = (String)tempMap.get("name");
                            number = (String)tempMap.get("number");
                        }
                    } else {
                        tempMap = new HashMap<>(16);
                    }
                    tempMap.put("name", name);
                    tempMap.put("number", number);
                    tempMap.put("oprtotalreportbaseqty", oprtotalreportbaseqty);

                    manuftechMap.put(mftentryseq, tempMap);

                }
            }

        }
        return manuftechMap;
    }
}
