/*
 * Builds the string keys that identify allocation sources, channel scopes, product entries and
 * result-quantity pools from allocation bill entries, then applies an audited bill's quantities to
 * pools, per-channel result rows and log rows. checkBeforeAudit and audit both start from
 * loadPools, which fetches the existing pool for each entry's pool key. Both use the bill's update
 * type to choose between adding the entry quantity to the pool and replacing it. The pool key
 * reads the entry's stored ckey, so getCkey's result must already be on each entry; getPKey
 * likewise reads stored skey and ckey. Keys longer than their limit become an MD5 hex string.
 */
package kd.occ.ococic.business.allotbill;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.allotbill.AllotType;

/**
 * 可销量分配单处理：分配源/渠道范围/商品 key 的生成，审核前负可用量检查，审核时更新可销量结果表。
 * <p>
 * 结果数量池 ococic_allotresultqty 按 resultqtykey（库存组织+仓库+物料+辅助属性+商品+渠道范围）汇总，
 * 渠道结果 ococic_allotresult 每个池每个渠道一行，日志 ococic_allotresultlog 每个分录每个渠道一行。
 */
public class AllotBillHandler {

    /**
     * Of these entity numbers, ALLOTBILL is never loaded here; it is only written into each log
     * row as the source bill entity.
     */
    private static final String ALLOTBILL = "ococic_allotbill";
    private static final String ALLOTRESULT = "ococic_allotresult";
    private static final String ALLOTRESULTQTY = "ococic_allotresultqty";
    private static final String ALLOTRESULTLOG = "ococic_allotresultlog";

    /** 更新方式：累加并新增 */
    private static final String UPDATETYPE_ACCUMULATE = "A";

    /** 分配源 key：库存组织#仓库#物料#辅助属性#基本单位 */
    public static String getSKey(DynamicObject entry) {
        // pks reads each field with an "_id" suffix as a long, so an unset field contributes 0;
        // organization 1, warehouse 2, material 3, no auxiliary property and unit 5 give
        // "1#2#3#0#5", which is under 50 characters and returned unchanged.
        return shorten(pks(entry, "stockorg", "warehouse", "material", "auxpty", "baseunit"), 50);
    }

    /** 渠道范围 key：去重排序后的渠道 id，以逗号连接；无渠道时为空串 */
    public static String getCkey(DynamicObjectCollection subEntries) {
        // The TreeSet removes repeated channels and sorts them ascending, so the same scope gives
        // the same key in any entry order; channels 30, 10, 30 yield "10,30".
        TreeSet<Long> channelIds = new TreeSet<>();
        for (DynamicObject subEntry : subEntries) {
            channelIds.add(subEntry.getLong("channel_id"));
        }
        // Rows with no channel read as 0 and are dropped, so a collection holding only blank rows
        // yields an empty string.
        channelIds.remove(0L);
        StringBuilder key = new StringBuilder();
        for (Long channelId : channelIds) {
            key.append(key.length() == 0 ? "" : ",").append(channelId);
        }
        // A channel list longer than 50 characters is replaced by its 32-character MD5 hex digest,
        // so the stored key no longer shows the ids.
        return shorten(key.toString(), 50);
    }

    /** 商品 key：分配源 key#商品#渠道范围 key（需先赋值 skey、ckey） */
    public static String getPKey(DynamicObject entry) {
        // An entry without an item contributes "0" in the middle part, because getLong reads the
        // missing id as 0.
        return shorten(String.join("#", entry.getString("skey"), String.valueOf(entry.getLong("item_id")),
                entry.getString("ckey")), 50);
    }

    /** 分配方式：无渠道为 null，一个渠道独享(B)，多个渠道共享(A) */
    public static AllotType getAllotType(DynamicObjectCollection subEntries) {
        if (subEntries == null || subEntries.isEmpty()) {
            return null;
        }
        // This counts sub-entry rows, not distinct channels, so two rows naming the same channel,
        // or one channel plus a blank row, still give SHARED.
        return subEntries.size() == 1 ? AllotType.EXCLUSIVE : AllotType.SHARED;
    }

    /** 审核前检查：按单据更新后各结果数量池的可用量不能为负 */
    public static boolean checkBeforeAudit(DynamicObject bill) {
        // The loaded pools serve only as a scratch copy: available quantities are overwritten in
        // memory as entries are checked, and nothing is saved.
        Map<String, DynamicObject> pools = loadPools(bill);
        boolean accumulate = isAccumulate(bill);
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            String resultQtyKey = getResultQtyKey(entry);
            DynamicObject pool = pools.get(resultQtyKey);
            BigDecimal qty = entry.getBigDecimal("baseqty");
            // Accumulate mode with available 5 and entry quantity -8 gives -3 and fails; replace
            // mode with quantity 10 and reserve 12 gives -2 and fails; with no pool the entry
            // quantity itself is checked, so a negative quantity for a new pool fails.
            BigDecimal avbBaseQty = pool == null ? qty
                    : accumulate ? pool.getBigDecimal("avbbaseqty").add(qty)
                    : qty.subtract(pool.getBigDecimal("reservebaseqty"));
            if (avbBaseQty.signum() < 0) {
                return false;
            }
            // 同一结果数量池的后续分录按本行更新后的可用量检查
            pools.computeIfAbsent(resultQtyKey, k -> BusinessDataServiceHelper.newDynamicObject(ALLOTRESULTQTY))
                    .set("avbbaseqty", avbBaseQty);
        }
        // Reached only when every entry's running available quantity stayed at zero or above.
        return true;
    }

    /** 审核：更新结果数量池、渠道可销量结果，并记录日志 */
    public static void audit(DynamicObject bill) {
        // audit does not call checkBeforeAudit itself. It repeats the same per-entry arithmetic
        // and keeps each updated pool in the map, so entries sharing a pool key build on one
        // another as they did during the check.
        Map<String, DynamicObject> pools = loadPools(bill);
        boolean accumulate = isAccumulate(bill);
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            String resultQtyKey = getResultQtyKey(entry);
            BigDecimal qty = entry.getBigDecimal("baseqty");
            DynamicObject pool = pools.get(resultQtyKey);
            // A new pool starts with base and available quantity equal to the entry quantity and
            // zero reserved.
            if (pool == null) {
                pool = BusinessDataServiceHelper.newDynamicObject(ALLOTRESULTQTY);
                pool.set("resultqtykey", resultQtyKey);
                pool.set("material", entry.get("material_id"));
                pool.set("baseunit", entry.get("baseunit_id"));
                pool.set("baseqty", qty);
                pool.set("avbbaseqty", qty);
                pool.set("reservebaseqty", BigDecimal.ZERO);
            } else if (accumulate) {
                pool.set("baseqty", pool.getBigDecimal("baseqty").add(qty));
                pool.set("avbbaseqty", pool.getBigDecimal("avbbaseqty").add(qty));
            } else {
                pool.set("baseqty", qty);
                pool.set("avbbaseqty", qty.subtract(pool.getBigDecimal("reservebaseqty")));
            }
            // The pool is saved before its channel results, because each result stores the pool's
            // primary key as resultqtyid.
            SaveServiceHelper.save(new DynamicObject[]{pool});
            // Putting the pool back makes a later entry with the same key update this object
            // rather than create a second pool.
            pools.put(resultQtyKey, pool);

            // An entry with no sub-entries still updates its pool but writes no result or log
            // rows.
            for (DynamicObject subEntry : entry.getDynamicObjectCollection("subentryentity")) {
                long channelId = subEntry.getLong("channel_id");
                // One result row exists per pool and channel, so a second entry hitting the same
                // pool and channel updates the same row; this key is not shortened.
                String resultKey = resultQtyKey + "#" + channelId;
                DynamicObject result = BusinessDataServiceHelper.loadSingle(ALLOTRESULT, "id,resultqtykey,resultqtyid,"
                        + "resultcode,stockorg,warehouse,material,auxpty,item,baseunit,channel,ckey,allottype,"
                        + "invalidbegintime,invalidendtime,modifier,modifytime",
                        new QFilter("resultkey", "=", resultKey).toArray());
                // Only new rows get a zero reserve and creator stamps; an existing row keeps its
                // reserve and creator and has everything else overwritten.
                if (result == null) {
                    result = BusinessDataServiceHelper.newDynamicObject(ALLOTRESULT);
                    result.set("resultkey", resultKey);
                    result.set("reservebaseqty", BigDecimal.ZERO);
                    result.set("creator", userId);
                    result.set("createtime", now);
                }
                result.set("resultqtykey", resultQtyKey);
                result.set("resultqtyid", pool.getPkValue());
                // The result code joins channel, item and auxiliary-property ids, for example
                // channel 10, item 200 and no auxiliary property give "10#200#0".
                result.set("resultcode", String.join("#", String.valueOf(channelId),
                        String.valueOf(entry.getLong("item_id")), String.valueOf(entry.getLong("auxpty_id"))));
                // Each of these six field names is copied from the entry field of the same name
                // with an "_id" suffix.
                for (String key : new String[]{"stockorg", "warehouse", "material", "auxpty", "item", "baseunit"}) {
                    result.set(key, entry.get(key + "_id"));
                }
                result.set("channel", channelId);
                result.set("ckey", entry.getString("ckey"));
                // The allocation type is copied from the entry's stored value, not recomputed from
                // its sub-entries.
                result.set("allottype", entry.getString("allottype"));
                result.set("invalidbegintime", bill.getDate("invalidbegintime"));
                result.set("invalidendtime", bill.getDate("invalidendtime"));
                result.set("modifier", userId);
                result.set("modifytime", now);
                SaveServiceHelper.save(new DynamicObject[]{result});

                // A fresh log row is added for every sub-entry on every audit, and it records the
                // whole entry quantity, not a per-channel share.
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ALLOTRESULTLOG);
                log.set("allotresultid", result.getPkValue());
                log.set("updatetype", bill.getString("updatetype"));
                log.set("billentity", ALLOTBILL);
                log.set("billid", bill.getPkValue());
                log.set("entryid", entry.getPkValue());
                log.set("subentryid", subEntry.getPkValue());
                log.set("billno", bill.getString("billno"));
                log.set("baseqty", qty);
                for (String key : new String[]{"stockorg", "warehouse", "material", "auxpty", "item", "baseunit"}) {
                    log.set(key, entry.get(key + "_id"));
                }
                log.set("channel", channelId);
                log.set("creator", userId);
                log.set("createtime", now);
                SaveServiceHelper.save(new DynamicObject[]{log});
            }
        }
    }

    /** 结果数量池 key：库存组织#仓库#物料#辅助属性#商品#渠道范围 key */
    private static String getResultQtyKey(DynamicObject entry) {
        // The pool key combines five id fields with the stored channel-scope key and is allowed 80
        // characters before hashing, against 50 for the other keys.
        return shorten(pks(entry, "stockorg", "warehouse", "material", "auxpty", "item") + "#"
                + entry.getString("ckey"), 80);
    }

    private static boolean isAccumulate(DynamicObject bill) {
        // Any other update type, including an unset one, selects replace mode in both the check
        // and the audit.
        return UPDATETYPE_ACCUMULATE.equals(bill.getString("updatetype"));
    }

    /** 单据各分录对应的已有结果数量池，key 为 resultqtykey */
    private static Map<String, DynamicObject> loadPools(DynamicObject bill) {
        // This runs one query per entry; entries sharing a key query again and overwrite the same
        // map slot. Keys with no pool are left out, which callers read as "no pool yet".
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        Map<String, DynamicObject> pools = new HashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            String key = getResultQtyKey(entry);
            DynamicObject pool = BusinessDataServiceHelper.loadSingle(ALLOTRESULTQTY, "id,baseqty,avbbaseqty,reservebaseqty",
                    new QFilter("resultqtykey", "=", key).toArray());
            if (pool != null) {
                pools.put(key, pool);
            }
        }
        return pools;
    }

    /**
     * Values are long ids from fields named key plus "_id", joined with "#" and written in the
     * order the names are passed.
     */
    private static String pks(DynamicObject entry, String... keys) {
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(text.length() == 0 ? "" : "#").append(entry.getLong(key + "_id"));
        }
        return text.toString();
    }

    /** 超过字段长度时取 MD5 */
    private static String shorten(String key, int maxLength) {
        // The limit counts characters; an over-long key always becomes 32 hex characters, because
        // MD5 yields 16 bytes.
        if (key.length() <= maxLength) {
            return key;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8))) {
                // "%02x" keeps the leading zero, so every byte contributes exactly two characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform must provide MD5, so this wrap is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
