/* Replaces the OCC base module's class kd.occ.ocbase.common.util.SaleOrderUtil (a stand-in, not the real module).
 * An inventory org's warehouses are the enabled, audited bd_warehouse records it created ("createorg"). */
package kd.occ.ocbase.common.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SaleOrderUtil {

    public static Set<Long> getWarehouseIdByStockOrgId(long stockOrgId) {
        return getWarehouseIdByStockOrgId(Collections.singleton(stockOrgId));
    }

    /** Ids of the usable warehouses of those inventory orgs. */
    public static Set<Long> getWarehouseIdByStockOrgId(Collection<Long> stockOrgIds) {
        QFilter filter = new QFilter("createorg", "in", stockOrgIds).and("enable", "=", "1").and("status", "=", "C");
        return QueryServiceHelper.query("bd_warehouse", "id", filter.toArray()).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toSet());
    }
}
