// Stand-in for the kd.bd.mpdm module's unit conversion, by the material's bd_multimeasureunit records.
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillUnitAndQtytHelper {

    /** qty in unit, given in desUnit, rounded half up to desUnit's precision. */
    public static BigDecimal getDesQtyConv(DynamicObject masterMaterial, DynamicObject unit, BigDecimal qty,
        DynamicObject desUnit) {
        if (CommonUtils.isEqualsDynamicObject(unit, desUnit)) {
            return qty;
        }
        BigDecimal[] from = baseUnitsPer(masterMaterial, unit);
        BigDecimal[] to = baseUnitsPer(masterMaterial, desUnit);
        return qty.multiply(from[0]).multiply(to[1]).divide(from[1].multiply(to[0]), desUnit.getInt("precision"),
            RoundingMode.HALF_UP);
    }

    /** Numerator and denominator: one unit is numerator/denominator base units; 1:1 with no record. */
    private static BigDecimal[] baseUnitsPer(DynamicObject masterMaterial, DynamicObject unit) {
        QFilter filter = new QFilter("materialid", "=", masterMaterial.getPkValue());
        filter.and(new QFilter("measureunitid", "=", unit.getPkValue()));
        DynamicObjectCollection records =
            QueryServiceHelper.query("bd_multimeasureunit", "numerator,denominator", filter.toArray());
        if (records.isEmpty()) {
            return new BigDecimal[] {BigDecimal.ONE, BigDecimal.ONE};
        }
        return new BigDecimal[] {records.get(0).getBigDecimal("numerator"), records.get(0).getBigDecimal("denominator")};
    }
}
