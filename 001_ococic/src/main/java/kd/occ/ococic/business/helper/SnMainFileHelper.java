/*
 * Maintains serial-number master records across the save, audit, unaudit and delete of the bills
 * described by BillFields. Saving creates an in-transit master for each new serial number and
 * refreshes masters that this bill created and that are still in transit. Audit writes one track
 * per serial holding the master's previous status and location, then sets the new status and, for
 * inward bills, the new location. Unaudit copies those saved values back from the tracks and
 * deletes them. Deletion removes only in-transit masters created by the given bills that have no
 * track. checkSnByBill is a separate pre-save check.
 */
package kd.occ.ococic.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ococic.enums.SnStatusEnum;
import kd.occ.ococic.pojo.SnMainFileVO;
import kd.occ.ococic.util.CommonUtils;
import kd.occ.ococic.util.StringUtils;

/**
 * 序列号主档（ococic_snmainfile）及序列号移动轨迹（ococic_snmovetrack）
 */
public class SnMainFileHelper {

    private static final String SN = "ococic_snmainfile";
    private static final String TRACK = "ococic_snmovetrack";
    /** 审核时记入轨迹、反审核时还原的主档位置字段 */
    private static final String[] LOCATION = {"channelid", "saleorgid", "salechannelid", "channelstockid",
            "channellocationid", "channelstockstatusid", "channelstocktypeid", "ownertype", "ownerid", "keepertype",
            "keeperid"};

    /**
     * 保存时按分录生成在途序列号主档（已存在的序列号不改动，本单生成的在途主档按分录刷新）
     *
     * @return 单据上每个序列号对应的主档
     */
    public static List<SnMainFileVO> saveSnMainFileBySave(List<DynamicObject> bills, String entityNumber) {
        List<SnMainFileVO> vos = new ArrayList<>();
        BillFields f = BillFields.of(entityNumber);
        // An unsupported entity or a null list gives an empty result.
        if (f == null || bills == null) {
            return vos;
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(f.key("entry"))) {
                DynamicObject item = entry.getDynamicObject("itemid");
                // Only items with serial control are processed.
                if (item == null || !item.getBoolean("enableserial")) {
                    continue;
                }
                for (DynamicObject snRow : entry.getDynamicObjectCollection(f.key("sn"))) {
                    String number = snRow.getString("serialnumber");
                    if (StringUtils.isEmpty(number)) {
                        continue;
                    }
                    // Masters are looked up by number alone, regardless of item.
                    DynamicObject sn = findByNumber(number);
                    // A new master records this bill as its creator bill, with creation type "D",
                    // unlocked.
                    if (sn == null) {
                        sn = BusinessDataServiceHelper.newDynamicObject(SN);
                        sn.set("number", number);
                        sn.set("createtype", "D");
                        sn.set("lockstatus", "0");
                        sn.set("hbillid", bill.getLong("id"));
                        sn.set("creator", RequestContext.get().getCurrUserId());
                        sn.set("createtime", TimeServiceHelper.now());
                    } else if (sn.getLong("hbillid") != bill.getLong("id") || !"D".equals(sn.getString("createtype"))
                            || !SnStatusEnum.ONWAY.getValue().equals(sn.getString("snstatus"))) {
                        vos.add(new SnMainFileVO((Long) item.getPkValue(), number, sn.getLong("id")));
                        continue;
                    }
                    // New masters and this bill's own in-transit masters are both set in transit
                    // and refilled from the current entry.
                    sn.set("snstatus", SnStatusEnum.ONWAY.getValue());
                    fill(sn, bill, entry, f);
                    SaveServiceHelper.save(new DynamicObject[]{sn});
                    vos.add(new SnMainFileVO((Long) item.getPkValue(), number, sn.getLong("id")));
                }
            }
        }
        return vos;
    }

    /**
     * 审核：每个序列号记一条移动轨迹（含原状态与原位置），并按单据方向改主档状态与位置
     */
    public static void saveSnMainFileByAudit(List<Long> billIds, String entityNumber) {
        BillFields f = BillFields.of(entityNumber);
        if (f == null || CommonUtils.isNull(billIds)) {
            return;
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load(billIds.toArray(),
                MetadataServiceHelper.getDataEntityType(entityNumber))) {
            boolean into = f.isIntoChannel(bill);
            // Inward bills set in stock; an inbound bill in the reverse direction sets return-out;
            // any other outward bill sets channel-out.
            String status = into ? SnStatusEnum.INSTOCK.getValue() : "ococic_channelinbill".equals(entityNumber)
                    ? SnStatusEnum.RETURNOUTSTOCK.getValue() : SnStatusEnum.CHANNELOUTSTOCK.getValue();
            for (DynamicObject entry : bill.getDynamicObjectCollection(f.key("entry"))) {
                for (DynamicObject snRow : entry.getDynamicObjectCollection(f.key("sn"))) {
                    // The linked master id is preferred, and the serial number is used only when
                    // no id is linked.
                    DynamicObject sn = snRow.getLong("serialid_id") != 0L
                            ? BusinessDataServiceHelper.loadSingle(snRow.getLong("serialid_id"), SN)
                            : findByNumber(snRow.getString("serialnumber"));
                    if (sn == null) {
                        continue;
                    }
                    DynamicObject track = BusinessDataServiceHelper.newDynamicObject(TRACK);
                    track.set("snmainfileid", sn.getLong("id"));
                    track.set("billid", bill.getLong("id"));
                    track.set("billentryid", entry.getLong("id"));
                    track.set("billentityid", entityNumber);
                    track.set("billno", bill.getString("billno"));
                    track.set("itemid", entry.getLong("itemid_id"));
                    track.set("movedate", TimeServiceHelper.now());
                    // The status and location are captured before the master changes, so unaudit
                    // can restore them.
                    track.set("srcsnstatus", sn.getString("snstatus"));
                    for (String key : LOCATION) {
                        track.set("src" + key, value(sn, key));
                    }
                    SaveServiceHelper.save(new DynamicObject[]{track});
                    sn.set("snstatus", status);
                    // Outward moves change only the status and keep the master's last location.
                    if (into) {
                        fill(sn, bill, entry, f);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{sn});
                }
            }
        }
    }

    /**
     * 反审核：按本单的移动轨迹还原主档状态与位置，并删除轨迹
     */
    public static void saveSnMainFileByUnAudit(List<Long> billIds, String entityNumber) {
        if (CommonUtils.isNull(billIds)) {
            return;
        }
        QFilter[] filters = new QFilter("billentityid", "=", entityNumber).and("billid", "in", billIds).toArray();
        // The field list expands to the id, master, source status and each "src"-prefixed location
        // field.
        for (DynamicObject track : BusinessDataServiceHelper.load(TRACK,
                "id,snmainfileid,srcsnstatus,src" + String.join(",src", LOCATION), filters)) {
            // A track whose master no longer exists is skipped, but it is still deleted below.
            DynamicObject sn = BusinessDataServiceHelper.loadSingle(track.getLong("snmainfileid_id"), SN);
            if (sn != null) {
                sn.set("snstatus", track.getString("srcsnstatus"));
                for (String key : LOCATION) {
                    sn.set(key, track.get("src" + key));
                }
                SaveServiceHelper.save(new DynamicObject[]{sn});
            }
        }
        DeleteServiceHelper.delete(TRACK, filters);
    }

    /**
     * 删除单据保存时生成、仍在途且未发生移动的序列号主档
     */
    public static void deleteSnMainFile(List<Long> billIds, String entityNumber) {
        if (CommonUtils.isNull(billIds)) {
            return;
        }
        // Only masters created by these bills as type "D" and still in transit are candidates.
        for (DynamicObject sn : BusinessDataServiceHelper.load(SN, "id", new QFilter("hbillid", "in", billIds)
                .and("createtype", "=", "D").and("snstatus", "=", SnStatusEnum.ONWAY.getValue()).toArray())) {
            // Any remaining track, from an audit not yet reversed, keeps the master.
            if (!QueryServiceHelper.exists(TRACK, new QFilter("snmainfileid", "=", sn.getLong("id")).toArray())) {
                DeleteServiceHelper.delete(SN, new QFilter("id", "=", sn.getLong("id")).toArray());
            }
        }
    }

    /**
     * 保存前检查：序列号已属于其他商品或已锁定
     *
     * @return 单据id与错误信息，无错误时为空
     */
    public static Map<Long, List<String>> checkSnByBill(List<DynamicObject> bills, String entityNumber) {
        Map<Long, List<String>> errors = new HashMap<>();
        BillFields f = BillFields.of(entityNumber);
        if (f == null || bills == null) {
            return errors;
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(f.key("entry"))) {
                for (DynamicObject snRow : entry.getDynamicObjectCollection(f.key("sn"))) {
                    // A blank serial number finds nothing, so the row is skipped.
                    DynamicObject sn = findByNumber(snRow.getString("serialnumber"));
                    String msg = null;
                    if (sn == null) {
                        continue;
                    } else if (sn.getLong("itemid_id") != entry.getLong("itemid_id")) {
                        msg = "序列号%s已存在于其他商品，请检查。";
                    } else if ("1".equals(sn.getString("lockstatus"))) {
                        msg = "序列号%s已锁定，请检查。";
                    }
                    if (msg != null) {
                        errors.computeIfAbsent((Long) bill.getPkValue(), k -> new ArrayList<>())
                                .add(String.format(msg, sn.getString("number")));
                    }
                }
            }
        }
        return errors;
    }

    private static DynamicObject findByNumber(String number) {
        // An empty number returns null without a query; otherwise the fields used by the save, the
        // checks and the track snapshot are loaded.
        return StringUtils.isEmpty(number) ? null
                : BusinessDataServiceHelper.loadSingle(SN, "id,number,createtype,hbillid,snstatus,lockstatus,itemid,"
                + "materialid,auxptyid,lotid,lotnum,projectid,productdate,effectivedate," + String.join(",", LOCATION),
                new QFilter("number", "=", number).toArray());
    }

    /** 主档在分录的库存维度与位置上 */
    private static void fill(DynamicObject sn, DynamicObject bill, DynamicObject entry, BillFields f) {
        Map<String, Object> dims = f.dims(bill, entry);
        // A missing or zero lot id is resolved from the item, auxiliary property and lot number,
        // and becomes null when there is no number or no matching lot.
        if (dims.get("lotid") == null || Long.valueOf(0L).equals(dims.get("lotid"))) {
            DynamicObject lot = StringUtils.isEmpty((String) dims.get("lotnum")) ? null
                    : LotHelper.findLot(dims.get("itemid"), entry.getLong("auxptyid_id"), (String) dims.get("lotnum"));
            dims.put("lotid", lot == null ? null : lot.getPkValue());
        }
        // Every dimension is copied onto the master under its dims key, so the master needs a
        // field for each, including sale channel and material.
        dims.forEach(sn::set);
    }

    private static Object value(DynamicObject obj, String key) {
        // The key is used directly as the field name, with "_id" added for basedata so that ids
        // are stored in the track.
        return obj.getDataEntityType().isBasedata(key) ? obj.get(key + "_id") : obj.get(key);
    }
}
