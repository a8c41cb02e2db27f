/* Replaces the OCC base module's class kd.occ.ocbase.common.util.OrgUtil (a stand-in, not the real module). The
 * sales-to-inventory business relation of orgs is held by bos_org_biz_relation records (fromorg = sale org, toorg =
 * inventory org). */
package kd.occ.ocbase.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtil {

    /** Inventory orgs the sale org works with, and the sale org itself when it is an inventory org (fisinventory). */
    public static List<Long> getInventoryOrgFromSaleOrg(long saleOrgId) {
        List<Long> orgIds = QueryServiceHelper.query("bos_org_biz_relation", "toorg", new QFilter("fromorg", "=", saleOrgId).toArray())
                .stream().map(r -> r.getLong("toorg")).distinct().collect(Collectors.toList());
        DynamicObject org = BusinessDataServiceHelper.loadSingle(saleOrgId, "bos_org");
        if (org != null && org.getBoolean("fisinventory") && !orgIds.contains(saleOrgId)) {
            orgIds.add(saleOrgId);
        }
        return orgIds;
    }
}
