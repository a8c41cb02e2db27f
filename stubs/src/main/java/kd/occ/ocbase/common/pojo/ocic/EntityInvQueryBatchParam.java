/* Replaces the OCC base module's class kd.occ.ocbase.common.pojo.ocic.EntityInvQueryBatchParam (a stand-in, not the
 * real module): the scope of a physical-inventory query. */
package kd.occ.ocbase.common.pojo.ocic;

import java.io.Serializable;
import java.util.Set;

public class EntityInvQueryBatchParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Set<Long> itemIds;
    private final Set<Long> stockOrgIds;
    private final Set<Long> warehouseIds;

    public EntityInvQueryBatchParam(Set<Long> itemIds, Set<Long> stockOrgIds, Set<Long> warehouseIds) {
        this.itemIds = itemIds;
        this.stockOrgIds = stockOrgIds;
        this.warehouseIds = warehouseIds;
    }

    public Set<Long> getItemIds() {
        return itemIds;
    }

    public Set<Long> getStockOrgIds() {
        return stockOrgIds;
    }

    public Set<Long> getWarehouseIds() {
        return warehouseIds;
    }
}
