/*
 * Keeps channel inventory account rows in step with channel inbound bills, outbound bills and
 * inventory reports as they are audited and unaudited. Each public method runs check with op 1 for
 * audit or -1 for unaudit, and the update variants then apply the lines that check accepted. check
 * loads the bills, derives each entry's dimension key through BillFields.dims and key, and tracks
 * running base-quantity balances across bills in load order. A bill whose lines would take any
 * balance below zero is reported and left out of both the running balances and the applied lines.
 * update applies nothing unless every bill passed, then creates missing accounts and saves all
 * touched accounts together.
 */
package kd.occ.ococic.business.channelinv;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ococic.business.helper.BillFields;
import kd.occ.ococic.util.CommonUtils;
import kd.occ.ococic.util.StringUtils;

/**
 * 渠道库存账户（ococic_channelinvacc）：单据审核/反审核时按单据方向检查并更新库存数量；库存上报单审核时以上报数量为账户结存
 */
public class ChannelInvAccHelper {

    private static final String ACC = "ococic_channelinvacc";
    /** 库存账户的唯一维度，组成updatekey */
    private static final String[] KEY = {"channelid", "saleorgid", "itemid", "auxptyid", "lotnum", "projectid",
            "productdate", "effectivedate", "channelstockid", "channellocationid", "channelstockstatusid",
            "channelstocktypeid", "ownertype", "ownerid", "keepertype", "keeperid"};
    /**
     * The placeholders are filled in order with the row sequence, item number, current balance and
     * amount to deduct.
     */
    private static final String AUDIT_MSG = "第%s行商品%s渠道库存不足：可用基本数量%s，需扣减%s。";
    private static final String UNAUDIT_MSG = "第%s行商品%s的渠道库存已被后续业务使用，反审核后库存将为负数。";

    public static Map<Long, List<String>> checkChannelInvAccDataByBillAudit(List<Long> billIds, String entityNumber) {
        // The check-only entry points pass a throwaway list because they return only the errors.
        return check(billIds, entityNumber, 1, new ArrayList<>());
    }

    public static Map<Long, List<String>> checkChannelInvAccDataByBillUnAudit(List<Long> billIds, String entityNumber) {
        return check(billIds, entityNumber, -1, new ArrayList<>());
    }

    public static Map<Long, List<String>> updateChannelInvAccByBillAudit(List<Long> billIds, String entityNumber) {
        return update(billIds, entityNumber, 1);
    }

    public static Map<Long, List<String>> updateChannelInvAccByBillUnAudit(List<Long> billIds, String entityNumber) {
        return update(billIds, entityNumber, -1);
    }

    /** 检查通过时按分录增减库存账户，否则不更新并返回错误 */
    private static Map<Long, List<String>> update(List<Long> billIds, String entityNumber, int op) {
        List<Object[]> lines = new ArrayList<>();
        Map<Long, List<String>> errors = check(billIds, entityNumber, op, lines);
        // One failing bill stops the update for every bill in the call, including those that
        // passed.
        if (!errors.isEmpty()) {
            return errors;
        }
        // Accounts are cached by key, so several lines on one account change a single object that
        // is saved once.
        Map<String, DynamicObject> accs = new LinkedHashMap<>();
        Date now = TimeServiceHelper.now();
        long user = RequestContext.get().getCurrUserId();
        for (Object[] line : lines) {
            String key = (String) line[0];
            @SuppressWarnings("unchecked")
            Map<String, Object> dims = (Map<String, Object>) line[1];
            DynamicObject entry = (DynamicObject) line[2];
            BillFields f = (BillFields) line[3];
            BigDecimal sign = BigDecimal.valueOf((Integer) line[4]);
            // Overwrite applies only to the first line of a dimension in a report, and it applies
            // whether op is audit or unaudit; later lines for that dimension add or subtract like
            // other bills.
            boolean overwrite = isReport(entityNumber) && (Boolean) line[5];
            // When loadAcc returns null, computeIfAbsent stores nothing, which is why a newly
            // built account is put into the map explicitly below.
            DynamicObject acc = accs.computeIfAbsent(key, ChannelInvAccHelper::loadAcc);
            if (acc == null) {
                acc = BusinessDataServiceHelper.newDynamicObject(ACC);
                acc.set("updatekey", key);
                dims.forEach(acc::set);
                acc.set("baseunitid", entry.get("baseunitid_id"));
                long stockUnit = entry.getLong("itemid.stockunit_id");
                // The stock unit is the item's stock unit, falling back to the entry's unit when
                // the item has none.
                acc.set("stockunitid", stockUnit == 0L ? entry.get(f.key("unit") + "_id") : stockUnit);
                acc.set("assistunitid", entry.get(f.key("assistunit") + "_id"));
                acc.set("abnormalstatus", "A");
                acc.set("creator", user);
                acc.set("createtime", now);
                accs.put(key, acc);
            }
            BigDecimal baseQty = entry.getBigDecimal(f.key("baseqty"));
            long unit = entry.getLong(f.key("unit") + "_id");
            long stockUnit = acc.getLong("stockunitid_id");
            // When the entry's unit already equals the account's stock unit, the entry quantity is
            // used directly; otherwise the base quantity is converted to the stock unit.
            BigDecimal stockQty = unit == stockUnit ? entry.getBigDecimal(f.key("qty"))
                    : UnitConvertHelper.calculateDestQty(baseQty, acc.getLong("materialid_id"),
                    entry.getLong("baseunitid_id"), stockUnit);
            apply(acc, "baseqty", baseQty, sign, overwrite);
            apply(acc, "stockqty", stockQty, sign, overwrite);
            apply(acc, "assistqty", entry.getBigDecimal(f.key("assistqty")), sign, overwrite);
            // Reports have no serial quantity field, so their serial quantity is left unchanged.
            if (f.key("snqty") != null) {
                apply(acc, "serialqty", entry.getBigDecimal(f.key("snqty")), sign, overwrite);
            }
            acc.set("modifier", user);
            acc.set("modifytime", now);
        }
        SaveServiceHelper.save(accs.values().toArray(new DynamicObject[0]));
        return errors;
    }

    /**
     * 逐单逐行计算基本数量增减，结存将为负数的行报错；有错的单据不计入后续单据的结存
     *
     * @param lines 通过检查的分录：updatekey、维度、分录、字段对照、增减方向、是否单据中该维度的第一行
     */
    private static Map<Long, List<String>> check(List<Long> billIds, String entityNumber, int op, List<Object[]> lines) {
        Map<Long, List<String>> errors = new HashMap<>();
        BillFields f = BillFields.of(entityNumber);
        if (f == null || CommonUtils.isNull(billIds)) {
            return errors;
        }
        Map<String, BigDecimal> balances = new HashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(billIds.toArray(),
                MetadataServiceHelper.getDataEntityType(entityNumber))) {
            // Bills moving goods into the channel use op as given, others the reverse; an outbound
            // bill on audit gets -1, and on unaudit gets +1.
            int sign = f.isIntoChannel(bill) ? op : -op;
            Map<String, BigDecimal> billBalances = new HashMap<>();
            List<Object[]> billLines = new ArrayList<>();
            List<String> messages = new ArrayList<>();
            int seq = 0;
            for (DynamicObject entry : bill.getDynamicObjectCollection(f.key("entry"))) {
                seq++;
                Map<String, Object> dims = f.dims(bill, entry);
                String key = key(dims);
                boolean first = !billBalances.containsKey(key); // 上报单中该维度的第一行设结存，其后各行累加
                // The first line of a key in a bill starts from the balance built across earlier
                // passing bills, loaded from the account once and zero if none exists; later lines
                // continue from this bill's own running value.
                BigDecimal balance = !first ? billBalances.get(key)
                        : balances.computeIfAbsent(key, k -> {
                            DynamicObject acc = loadAcc(k);
                            return acc == null ? BigDecimal.ZERO : acc.getBigDecimal("baseqty");
                        });
                BigDecimal qty = entry.getBigDecimal(f.key("baseqty"));
                // A report's first line sets the balance, so balance 30 and reported 20 give a
                // delta of -10; every other line adds quantity times sign.
                BigDecimal delta = isReport(entityNumber) && first ? qty.subtract(balance)
                        : qty.multiply(BigDecimal.valueOf(sign));
                // Only a decrease that ends below zero is an error, so an increase never fails,
                // even onto a negative balance.
                if (delta.signum() < 0 && balance.add(delta).signum() < 0) {
                    String item = entry.getString("itemid.number");
                    messages.add(op > 0 ? String.format(AUDIT_MSG, seq, item, balance.toPlainString(),
                            delta.negate().toPlainString()) : String.format(UNAUDIT_MSG, seq, item));
                }
                // Balances for the bill are kept apart and merged into the shared map only if the
                // whole bill passes.
                billBalances.put(key, balance.add(delta));
                // update reads these positions by index: key, dimensions, entry, field map, sign
                // and first-line flag.
                billLines.add(new Object[]{key, dims, entry, f, sign, first});
            }
            if (messages.isEmpty()) {
                balances.putAll(billBalances);
                lines.addAll(billLines);
            } else {
                // Errors are keyed by bill id, and the bill's lines are discarded.
                errors.put(bill.getLong("id"), messages);
            }
        }
        return errors;
    }

    private static DynamicObject loadAcc(String key) {
        // Only the quantity, unit, material and modifier fields are loaded, which is what check
        // and update read or write.
        return BusinessDataServiceHelper.loadSingle(ACC, "id,baseqty,stockqty,assistqty,serialqty,stockunitid,materialid,"
                + "modifier,modifytime", new QFilter("updatekey", "=", key).toArray());
    }

    /** 上报单以上报数量为结存，出入库单按方向增减 */
    private static void apply(DynamicObject acc, String key, BigDecimal qty, BigDecimal sign, boolean overwrite) {
        // Base quantity 50, line quantity 8 and sign -1 give 42; with overwrite the field becomes
        // 8.
        acc.set(key, overwrite ? qty : acc.getBigDecimal(key).add(qty.multiply(sign)));
    }

    private static boolean isReport(String entityNumber) {
        return "ococic_inventoryreport".equals(entityNumber);
    }

    private static String key(Map<String, Object> dims) {
        // The formatter is created per call, and dates are reduced to the day, so two times on the
        // same day share a key.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Object[] values = new Object[KEY.length];
        for (int i = 0; i < KEY.length; i++) {
            Object v = dims.get(KEY[i]);
            // Missing values of fields ending in "id" become 0, so an absent and a zero id give
            // the same key; other missing values such as lot number or dates stay null.
            values[i] = v instanceof Date ? format.format((Date) v) : v == null && KEY[i].endsWith("id") ? 0L : v;
        }
        return StringUtils.join("_", values);
    }
}
