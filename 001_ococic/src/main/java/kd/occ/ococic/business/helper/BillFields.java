/*
 * Maps logical field names to the field keys that each of three bill entities uses, so the lot,
 * serial-number and inventory-account helpers read inbound bills, outbound bills and inventory
 * reports the same way. One instance per entity number is built in the static block from
 * positional arguments matched against NAMES. key returns a raw field key, value reads a field's
 * value with basedata reduced to its id, and dims assembles an entry's inventory dimensions. A
 * null entry means the entity lacks that field, and callers test for it to skip direction or
 * serial-number handling.
 */
package kd.occ.ococic.business.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 渠道入库单、渠道出库单、库存上报单的字段对照，供批号、序列号、渠道库存账户三个帮助类共用
 */
public final class BillFields {

    /**
     * The constructor pairs NAMES[i] with the i-th argument, so every table row must list exactly
     * 23 values in this order; a shorter row throws an index error.
     */
    private static final String[] NAMES = {"dir", "in", "channel", "salechannel", "entry", "sn", "material", "lotid",
            "lotnum", "project", "produce", "expire", "stock", "location", "stockstatus", "stocktype", "unit", "qty",
            "baseunit", "baseqty", "assistunit", "assistqty", "snqty"};
    private static final Map<String, BillFields> ALL = new HashMap<>();

    static {
        ALL.put("ococic_channelinbill", new BillFields("inway", "1", "inchannelid", "sellorgchannel", "billentry",
                "subentryentity", "materialid", "lotnumberid", "lotnumber", "projectid", "producedate", "expirydate",
                "warehouse", "locationid", "stockstatus", "stocktype", "unitid", "qty", "baseunitid", "baseqty",
                "assistunitid", "assistqty", "serialqty"));
        ALL.put("ococic_channeloutbill", new BillFields("outdirection", "2", "outchannelid", "saleorgchannelid",
                "billentry", "chnloutbill_sn", "materielid", "lotid", "lotnumber", "projectid", "productdate",
                "expiredate", "stockid", "stockaddrid", "stockstatusid", "stocktypeid", "unitid", "quantity",
                "baseunitid", "basequantity", "auxptyunitid", "auxquantity", "snquantity"));
        // Reports have no direction field, so isIntoChannel is always true for them, and they have
        // no serial-number entry or serial quantity.
        ALL.put("ococic_inventoryreport", new BillFields(null, null, "reportchannelid", null, "entryentity", null,
                "materialid", "lotnumberid", "lotnumber", null, "productdate", "expiredate", "warehouseid",
                "locationid", "stockstatusid", "stocktypeid", "unitid", "qty", "baseunitid", "baseqty",
                "assistunitid", "assistqty", null));
    }

    /**
     * Absent fields are stored with a null value, which key and value pass on.
     */
    private final Map<String, String> keys = new HashMap<>();

    private BillFields(String... values) {
        for (int i = 0; i < NAMES.length; i++) {
            keys.put(NAMES[i], values[i]);
        }
    }

    /** 实体对应的字段对照，不支持的实体返回null */
    public static BillFields of(String entityNumber) {
        return ALL.get(entityNumber);
    }

    /** 字段标识，单据上没有该字段时为null */
    public String key(String name) {
        return keys.get(name);
    }

    /** 单据上的值；基础资料取其id，字段不存在时为null */
    public Object value(DynamicObject obj, String name) {
        String key = keys.get(name);
        if (key == null) {
            return null;
        }
        // For a basedata field the "_id" suffix yields its id instead of the whole object.
        return obj.getDataEntityType().isBasedata(key) ? obj.get(key + "_id") : obj.get(key);
    }

    /** 单据是否把货物收入本渠道（入库单正向、出库单反向、库存上报） */
    public boolean isIntoChannel(DynamicObject bill) {
        // With a direction field, the bill counts as inward only when that field's value equals
        // the "in" value in the table, for example "1" for the inbound bill and "2" for the
        // outbound bill.
        return keys.get("dir") == null || keys.get("in").equals(bill.getString(keys.get("dir")));
    }

    /**
     * 分录的库存维度，键为序列号主档与渠道库存账户共用的字段标识，基础资料为id
     */
    public Map<String, Object> dims(DynamicObject bill, DynamicObject entry) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("channelid", value(bill, "channel"));
        // Organization, item, auxiliary property, owner and keeper are read from fixed field names
        // that the three entities are expected to share.
        d.put("saleorgid", bill.get("org_id"));
        d.put("salechannelid", value(bill, "salechannel"));
        d.put("itemid", entry.get("itemid_id"));
        Object material = value(entry, "material");
        // The item's material is used when the entry has no material field or its material id is
        // 0.
        d.put("materialid", material == null || Long.valueOf(0L).equals(material)
                ? entry.get("itemid.material_id") : material);
        d.put("auxptyid", entry.get("auxptyid_id"));
        d.put("lotid", value(entry, "lotid"));
        d.put("lotnum", value(entry, "lotnum"));
        d.put("projectid", value(entry, "project"));
        d.put("productdate", value(entry, "produce"));
        d.put("effectivedate", value(entry, "expire"));
        d.put("channelstockid", value(entry, "stock"));
        d.put("channellocationid", value(entry, "location"));
        d.put("channelstockstatusid", value(entry, "stockstatus"));
        d.put("channelstocktypeid", value(entry, "stocktype"));
        d.put("ownertype", entry.get("ownertype"));
        d.put("ownerid", entry.get("ownerid_id"));
        d.put("keepertype", entry.get("keepertype"));
        d.put("keeperid", entry.get("keeperid_id"));
        return d;
    }
}
