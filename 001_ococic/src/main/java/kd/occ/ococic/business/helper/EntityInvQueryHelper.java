/*
 * Builds summed physical stock rows for a batch of items by going through their materials. It
 * first maps each material to the items that use it (ocdbd_iteminfo), then reads
 * im_inv_realbalance rows for those materials in the requested stock organisations. Each balance
 * row is added into one result per item of its material, keyed by item and the six balance
 * dimensions. The map is filled before the balance query because it supplies both the material
 * filter and the fan-out back to items.
 */
package kd.occ.ococic.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.ococic.EntityInvQueryGroupByEnum;
import kd.occ.ocbase.common.pojo.ocic.EntityInvQueryBatchParam;
import kd.occ.ocbase.common.pojo.ocic.EntityInvQueryResult;
import kd.occ.ococic.util.CommonUtils;

/**
 * 实物库存查询：按商品对应的物料读取供应链即时库存（im_inv_realbalance），
 * 按商品、库存组织、仓库、辅助属性、库存类型、计量单位、基本单位汇总
 */
public class EntityInvQueryHelper {

    private static final String REALBALANCE = "im_inv_realbalance";

    public static List<EntityInvQueryResult> queryEntityInventory(EntityInvQueryBatchParam param,
                                                                  EntityInvQueryGroupByEnum groupBy) {
        // A null or empty item list or organisation list returns a new empty list and runs no
        // query; the warehouse list alone may be empty.
        if (CommonUtils.isNull(param.getItemIds()) || CommonUtils.isNull(param.getStockOrgIds())) {
            return new ArrayList<>();
        }
        // 物料 -> 商品
        Map<Long, List<Long>> material2Items = new HashMap<>();
        // Several items can share one material, so each material keeps a list, and a balance row
        // of that material is later counted once for every item in it.
        for (DynamicObject item : QueryServiceHelper.query("ocdbd_iteminfo", "id,material",
                new QFilter("id", "in", param.getItemIds()).toArray())) {
            material2Items.computeIfAbsent(item.getLong("material"), k -> new ArrayList<>()).add(item.getLong("id"));
        }
        QFilter filter = new QFilter("material", "in", material2Items.keySet())
                .and("org", "in", param.getStockOrgIds());
        // With no warehouses given, rows from all warehouses of the listed organisations are
        // summed.
        if (!CommonUtils.isNull(param.getWarehouseIds())) {
            filter.and("warehouse", "in", param.getWarehouseIds());
        }
        Map<String, EntityInvQueryResult> results = new LinkedHashMap<>();
        for (DynamicObject balance : QueryServiceHelper.query(REALBALANCE,
                "org,warehouse,material,auxpty,invtype,unit,baseunit,qty,baseqty", filter.toArray())) {
            long materialId = balance.getLong("material");
            // The balance query only asks for materials that are keys of this map, so the lookup
            // finds a list for every row.
            for (Long itemId : material2Items.get(materialId)) {
                // Example key for item 10, org 1, warehouse 5 and an empty auxiliary property:
                // "10#1#5#null#..."; a null part joins as the text null, so rows lacking the same
                // field still group together.
                String key = String.join("#", String.valueOf(itemId), balance.getString("org"),
                        balance.getString("warehouse"), balance.getString("auxpty"), balance.getString("invtype"),
                        balance.getString("unit"), balance.getString("baseunit"));
                EntityInvQueryResult result = results.get(key);
                if (result == null) {
                    result = new EntityInvQueryResult();
                    result.setItemId(itemId);
                    result.setMaterialId(materialId);
                    result.setStockOrgId(balance.getLong("org"));
                    result.setWarehouseId(balance.getLong("warehouse"));
                    result.setAuxptyId(balance.getLong("auxpty"));
                    result.setInvTypeId(balance.getLong("invtype"));
                    result.setUnitId(balance.getLong("unit"));
                    result.setBaseUnitId(balance.getLong("baseunit"));
                    results.put(key, result);
                }
                // 未建模预留，可用量 = 库存量
                result.setQty(result.getQty().add(balance.getBigDecimal("qty")));
                result.setAvbbQty(result.getQty());
                result.setBaseQty(result.getBaseQty().add(balance.getBigDecimal("baseqty")));
                result.setAvbbBaseQty(result.getBaseQty());
            }
        }
        // The LinkedHashMap keeps results in the order each key first appeared in the balance
        // rows.
        return new ArrayList<>(results.values());
    }
}
