/* Replaces the OCC base module's class kd.occ.ocbase.business.helper.UnitConvertHelper (a stand-in, not the real
 * module). A material's unit conversions are bd_multimeasureunit records (materialid, measureunitid, numerator,
 * denominator): 1 measureunitid = numerator / denominator base units. A unit without such a record is the base unit. */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class UnitConvertHelper {

    /** qty in srcUnit converted to destUnit, rounded half-up to destUnit's precision; ZERO for no qty. */
    public static BigDecimal calculateDestQty(BigDecimal qty, Long materialId, Long srcUnitId, Long destUnitId) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnitId != null && srcUnitId.equals(destUnitId)) {
            return qty;
        }
        BigDecimal dest = qty.multiply(rate(materialId, srcUnitId)).divide(rate(materialId, destUnitId), MathContext.DECIMAL128);
        DynamicObject unit = BusinessDataServiceHelper.loadSingle(destUnitId, "bd_measureunits");
        return unit == null ? dest : dest.setScale(unit.getInt("precision"), RoundingMode.HALF_UP);
    }

    /** Base units in one unit of the material. */
    private static BigDecimal rate(Long materialId, Long unitId) {
        QFilter filter = new QFilter("materialid", "=", materialId).and("measureunitid", "=", unitId);
        DynamicObject row = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator", filter.toArray());
        if (row == null || row.getBigDecimal("denominator").signum() == 0) {
            return BigDecimal.ONE;
        }
        return row.getBigDecimal("numerator").divide(row.getBigDecimal("denominator"), MathContext.DECIMAL128);
    }
}
