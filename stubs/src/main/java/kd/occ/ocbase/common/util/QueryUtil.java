/* Replaces the OCC base module's class kd.occ.ocbase.common.util.QueryUtil (a stand-in, not the real module).
 * A material's units are bd_multimeasureunit records (materialid, measureunitid, desmuid = the unit it converts to,
 * converttype "1" fixed / "2" floating). */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryUtil {

    /** Units of the material converting to the base unit with that convert type; for "1" the base unit too. */
    public static List<Long> getAssistMUListResult(long materialId, long baseUnitId, String type) {
        List<Long> unitIds = new ArrayList<>();
        if ("1".equals(type) && baseUnitId != 0L) {
            unitIds.add(baseUnitId);
        }
        QFilter filter = new QFilter("materialid", "=", materialId).and("desmuid", "=", baseUnitId).and("converttype", "=", type);
        QueryServiceHelper.query("bd_multimeasureunit", "measureunitid", filter.toArray())
                .forEach(r -> unitIds.add(r.getLong("measureunitid")));
        return unitIds;
    }
}
