/*
 * Creates and removes lot records and per-entry lot movement tracks for the bills described by
 * BillFields. On save, each entry whose item has lot control and carries a lot number is matched
 * to a lot by item, auxiliary property and number. A lot is created if none matches, and the
 * entry's track is then created or refreshed. On delete, the bills' tracks are removed, and a lot
 * created by those bills that has no track left is removed with them. findLot is package-visible
 * and also used by SnMainFileHelper to resolve lot ids.
 */
package kd.occ.ococic.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ococic.pojo.LotVO;
import kd.occ.ococic.util.CommonUtils;
import kd.occ.ococic.util.StringUtils;

/**
 * 渠道批号档案（ococic_lot）及批号移动轨迹（ococic_lotmovetrack）
 */
public class LotHelper {

    private static final String LOT = "ococic_lot";
    private static final String TRACK = "ococic_lotmovetrack";

    /**
     * 按单据分录（商品+辅助属性+批号）查找或生成批号档案，并记录每行分录的批号轨迹
     *
     * @return 每个启用批号的分录对应的批号
     */
    public static List<LotVO> saveLotByDynamicObjects(List<DynamicObject> bills, String entityNumber) {
        List<LotVO> lotVOS = new ArrayList<>();
        BillFields f = BillFields.of(entityNumber);
        // An unsupported entity or a null list gives an empty result.
        if (f == null || bills == null) {
            return lotVOS;
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(f.key("entry"))) {
                DynamicObject item = entry.getDynamicObject("itemid");
                String number = entry.getString(f.key("lotnum"));
                // Entries with no item, an item without lot control, or an empty lot number get no
                // lot, track or result entry.
                if (item == null || !item.getBoolean("enablelot") || StringUtils.isEmpty(number)) {
                    continue;
                }
                // Lots are unique per item, auxiliary property and number, so one number on two
                // items makes two lots, while two entries with the same item and number share one.
                DynamicObject lot = findLot(item.getPkValue(), entry.getLong("auxptyid_id"), number);
                if (lot == null) {
                    lot = BusinessDataServiceHelper.newDynamicObject(LOT);
                    lot.set("number", number);
                    lot.set("itemid", item.getPkValue());
                    // Material comes from dims, so it falls back to the item's material.
                    lot.set("materialid", f.dims(bill, entry).get("materialid"));
                    lot.set("auxptyid", entry.getLong("auxptyid_id"));
                    lot.set("enable", "1");
                    lot.set("status", "C");
                    lot.set("creator", RequestContext.get().getCurrUserId());
                    lot.set("createtime", TimeServiceHelper.now());
                    lot.set("srcbillentity", entityNumber); // 生成批号的单据
                    // Recording the source bill lets deleteLot remove only lots this bill created.
                    lot.set("srcbillid", bill.getLong("id"));
                    Date produce = entry.getDate(f.key("produce"));
                    Date expire = entry.getDate(f.key("expire"));
                    // A date row is added only when at least one of the two dates is present.
                    if (produce != null || expire != null) {
                        DynamicObject lotDate = lot.getDynamicObjectCollection("ococic_lotdate").addNew();
                        lotDate.set("productdate", produce);
                        lotDate.set("expiredate", expire);
                    }
                    // Only a newly created lot is saved; an existing match is reused without
                    // changes.
                    SaveServiceHelper.save(new DynamicObject[]{lot});
                }
                saveTrack(lot.getLong("id"), bill, entry, f, entityNumber);
                lotVOS.add(new LotVO((Long) item.getPkValue(), number, lot.getLong("id")));
            }
        }
        return lotVOS;
    }

    /**
     * 删除单据的批号轨迹，由这些单据生成且已无轨迹的批号档案一并删除
     */
    public static void deleteLot(List<Long> billIds, String entityNumber) {
        if (CommonUtils.isNull(billIds)) {
            return;
        }
        // The same filter selects the tracks to read and then to delete.
        QFilter[] filters = new QFilter("billentityid", "=", entityNumber).and("billid", "in", billIds).toArray();
        Set<Long> lotIds = new HashSet<>();
        // Lot ids are collected before the tracks are deleted, because the tracks are the only
        // link back to them.
        for (DynamicObject track : BusinessDataServiceHelper.load(TRACK, "id,lotid", filters)) {
            lotIds.add(track.getLong("lotid_id"));
        }
        DeleteServiceHelper.delete(TRACK, filters);
        for (Long lotId : lotIds) {
            // A lot still tracked by any other bill is kept, and a lot is deleted only when its
            // source is one of these bills of this entity, so a reused lot created elsewhere
            // survives.
            if (!QueryServiceHelper.exists(TRACK, new QFilter("lotid", "=", lotId).toArray())) {
                DeleteServiceHelper.delete(LOT, new QFilter("id", "=", lotId).and("srcbillentity", "=", entityNumber)
                        .and("srcbillid", "in", billIds).toArray());
            }
        }
    }

    /** 按商品、辅助属性、批号查找批号档案 */
    static DynamicObject findLot(Object itemId, long auxptyId, String number) {
        // Entries without an auxiliary property search with id 0.
        return BusinessDataServiceHelper.loadSingle(LOT, "id", new QFilter("itemid", "=", itemId)
                .and("auxptyid", "=", auxptyId).and("number", "=", number).toArray());
    }

    private static void saveTrack(long lotId, DynamicObject bill, DynamicObject entry, BillFields f, String entityNumber) {
        // Each bill entry has at most one track, so saving the bill again updates it, pointing it
        // at the current lot and refreshing its date and quantity.
        DynamicObject track = BusinessDataServiceHelper.loadSingle(TRACK, "id", new QFilter("billentityid", "=",
                entityNumber).and("billid", "=", bill.getLong("id")).and("billentryid", "=", entry.getLong("id")).toArray());
        if (track == null) {
            track = BusinessDataServiceHelper.newDynamicObject(TRACK);
            track.set("billentityid", entityNumber);
            track.set("billid", bill.getLong("id"));
            track.set("billentryid", entry.getLong("id"));
        }
        track.set("lotid_id", lotId);
        track.set("billno", bill.getString("billno"));
        track.set("movedate", TimeServiceHelper.now());
        // The track quantity is the entry's base quantity.
        track.set("qty", entry.getBigDecimal(f.key("baseqty")));
        SaveServiceHelper.save(new DynamicObject[]{track});
    }
}
