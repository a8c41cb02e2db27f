/* Replaces the OCC base module's class kd.occ.ocbase.common.pojo.ocic.EntityInvQueryResult (a stand-in, not the real
 * module): one group of physical inventory; quantities start at zero. */
package kd.occ.ocbase.common.pojo.ocic;

import java.io.Serializable;
import java.math.BigDecimal;

public class EntityInvQueryResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private long itemId, materialId, auxptyId, stockOrgId, warehouseId, invTypeId, unitId, baseUnitId;
    private BigDecimal qty = BigDecimal.ZERO, reserveQty = BigDecimal.ZERO, avbbQty = BigDecimal.ZERO,
            baseQty = BigDecimal.ZERO, reserveBaseQty = BigDecimal.ZERO, avbbBaseQty = BigDecimal.ZERO;

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public long getStockOrgId() {
        return stockOrgId;
    }

    public void setStockOrgId(long stockOrgId) {
        this.stockOrgId = stockOrgId;
    }

    public long getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(long warehouseId) {
        this.warehouseId = warehouseId;
    }

    public long getInvTypeId() {
        return invTypeId;
    }

    public void setInvTypeId(long invTypeId) {
        this.invTypeId = invTypeId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getReserveQty() {
        return reserveQty;
    }

    public void setReserveQty(BigDecimal reserveQty) {
        this.reserveQty = reserveQty;
    }

    public BigDecimal getAvbbQty() {
        return avbbQty;
    }

    public void setAvbbQty(BigDecimal avbbQty) {
        this.avbbQty = avbbQty;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public BigDecimal getReserveBaseQty() {
        return reserveBaseQty;
    }

    public void setReserveBaseQty(BigDecimal reserveBaseQty) {
        this.reserveBaseQty = reserveBaseQty;
    }

    public BigDecimal getAvbbBaseQty() {
        return avbbBaseQty;
    }

    public void setAvbbBaseQty(BigDecimal avbbBaseQty) {
        this.avbbBaseQty = avbbBaseQty;
    }
}
