/*
 * Field-event helpers for the inventory report form's entry grid and the channel it reports for.
 * The two calculation methods read a grid row, convert quantities between the row unit, base unit
 * and assist unit with UnitConvertHelper using the row's material, and write back through the
 * model only when a value really changes. The other two methods look up the channel's default
 * warehouse and make sure the channel carries the storage function before a report is made.
 */
package kd.occ.ococic.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;

/**
 * 库存上报单（ococic_inventoryreport）界面帮助：数量换算、默认仓库、上报渠道的库存职能校验
 */
public class InventoryReportHelper {

    private static final String ENTRY = "entryentity";

    /**
     * 数量或计量单位变化：按数量换算基本数量、辅助数量
     */
    public static void calQtysByItemApproveQty(IDataModel model, int row) {
        DynamicObject entry = model.getEntryRowEntity(ENTRY, row);
        BigDecimal qty = entry.getBigDecimal("qty");
        long unitId = entry.getLong("unitid_id");
        // Base quantity comes straight from qty in the row unit; it is written before the assist
        // quantity.
        setIfChanged(model, entry, "baseqty", convert(entry, qty, unitId, "baseunitid"), row);
        // The assist quantity is only recalculated when the row has an assist unit, that is an id
        // above 0.
        if (entry.getLong("assistunitid_id") > 0L) {
            setIfChanged(model, entry, "assistqty", convert(entry, qty, unitId, "assistunitid"), row);
        }
    }

    /**
     * 辅助数量变化：按辅助数量换算基本数量，再按基本数量换算数量
     */
    public static void calQtysByItemAssistApproveQty(IDataModel model, int row) {
        DynamicObject entry = model.getEntryRowEntity(ENTRY, row);
        // Assist quantity is turned into base quantity first, and qty is then derived from that
        // same base value, so all three fields agree.
        BigDecimal baseQty = convert(entry, entry.getBigDecimal("assistqty"), entry.getLong("assistunitid_id"), "baseunitid");
        setIfChanged(model, entry, "baseqty", baseQty, row);
        setIfChanged(model, entry, "qty", convert(entry, baseQty, entry.getLong("baseunitid_id"), "unitid"), row);
    }

    /**
     * 渠道的默认仓库（已审核、可用），没有时为0
     */
    public static long getDefaultWareHouseId(long channelId) {
        DynamicObject[] warehouses = BusinessDataServiceHelper.load("ococic_warehouse", "id",
                new QFilter("ownerchannelid", QCP.equals, channelId).and("isdefault", QCP.equals, "1")
                        .and("enable", QCP.equals, "1").and("status", QCP.equals, "C").toArray());
        // With several matching default warehouses the first loaded one is returned; with none, 0.
        return warehouses.length == 0 ? 0L : warehouses[0].getLong("id");
    }

    /**
     * 校验渠道启用了仓储职能，返回渠道
     */
    public static DynamicObject verifyChannelStockFunc(long channelId) {
        // The storage function is part of the filter, so null means either that the channel does
        // not exist or that it lacks the function; both raise the same error.
        DynamicObject channel = BusinessDataServiceHelper.loadSingle("ocdbd_channel",
                "id,saleorg,channelfunctions,invcontrolmode,enable,status",
                new QFilter("id", QCP.equals, channelId).and("channelfunctions.fbasedataid.id", QCP.equals,
                        SystemPresetChannelFuction.STORAGE.toLong()).toArray());
        if (channel == null) {
            throw new KDBizException("当前渠道未启用库存职能，不能上报库存。");
        }
        return channel;
    }

    /**
     * The material id and the target unit id are read from the row, the target by appending _id to
     * the given unit field name.
     */
    private static BigDecimal convert(DynamicObject entry, BigDecimal qty, long srcUnitId, String destUnitKey) {
        return UnitConvertHelper.calculateDestQty(qty, entry.getLong("materialid_id"), srcUnitId,
                entry.getLong(destUnitKey + "_id"));
    }

    /** 只在值变化时赋值，避免数量与辅助数量的值变化事件相互触发 */
    private static void setIfChanged(IDataModel model, DynamicObject entry, String key, BigDecimal value, int row) {
        // compareTo ignores scale, so 1.0 and 1.00 count as equal and no setValue, with its change
        // event, is fired for them.
        if (entry.getBigDecimal(key).compareTo(value) != 0) {
            model.setValue(key, value, row);
        }
    }
}
