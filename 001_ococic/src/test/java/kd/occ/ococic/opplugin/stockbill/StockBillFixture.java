/*
 * Builds the base records that channel stock-bill tests share and drives bills through operations.
 * init wipes the data store, sets the current user, saves the organisation, channel, currency,
 * bill types, unit, items, warehouse, stock status and stock type, and keeps their ids in static
 * fields. bill then assembles an unsaved in-bill or out-bill from those ids, while run, op and
 * errors push it through operations and read the outcome. sn, lot, acc and load read back what the
 * operations stored. init must run before bill, because bill reads the ids that init sets.
 */
package kd.occ.ococic.opplugin.stockbill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataStore;

/** Base data (org, channel, units, items, warehouse) and channel in/out bills built as the host's form would; also
 * used by 002_formplugin's tests (test-jar). */
public class StockBillFixture {
    public static final String IN = "ococic_channelinbill", OUT = "ococic_channeloutbill";
    /**
     * Ids of the records init saves; they are static, so every test sees the ones from the latest
     * init, and a bill built before any init carries zeros.
     */
    public static long org, channel, unit, snItem, lotItem, warehouse, status, type, billType, outBillType, currency;
    /**
     * Counter behind the bill numbers B1, B2 and so on; init does not reset it, so numbers keep
     * rising across tests in one run and stay distinct.
     */
    private static int no;

    public static void init() {
        // The store is cleared first so that no records of an earlier test remain to match the
        // queries used later.
        DataStore.clear();
        RequestContext.get().setCurrUserId(7L);
        // Order matters: each record refers to ids saved above it, for example the channel to org
        // and the items to material and unit.
        org = rec("bos_org", "number", "ORG");
        channel = rec("ocdbd_channel", "number", "CH", "saleorg", org);
        currency = rec("bd_currency", "number", "CNY", "amtprecision", 2);
        billType = rec("bos_billtype", "number", "ococic_in_sys001");
        outBillType = rec("bos_billtype", "number", "ococic_out_sys001");
        unit = rec("bd_measureunits", "number", "PCS");
        long material = rec("bd_material", "number", "M1", "baseunit", unit);
        // The serial item enables both serial numbers and lots; lotItem below enables lots only.
        snItem = rec("ocdbd_iteminfo", "number", "SN-ITEM", "material", material, "baseunit", unit, "stockunit", unit,
                "enableserial", true, "enablelot", true);
        lotItem = rec("ocdbd_iteminfo", "number", "LOT-ITEM", "material", material, "baseunit", unit, "stockunit", unit,
                "enablelot", true);
        warehouse = rec("ococic_warehouse", "number", "W1", "ownerchannelid", channel);
        status = rec("ococic_stockstatus", "name", "可用");
        type = rec("ococic_stocktype", "name", "普通");
    }

    /**
     * Creates a record of the entity, fills it from the key/value pairs and saves it, returning
     * the id read back after the save.
     */
    public static long rec(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        set(o, kv);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getLong("id");
    }

    /** Sets key/value pairs; an Object[][] value adds entry rows, each as key/value pairs. */
    public static void set(DynamicObject o, Object... kv) {
        // Keys sit at even indexes with their values right after; an odd number of arguments makes
        // kv[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            // A two-dimensional array stands for an entry: each inner array becomes a new row of
            // the collection named by the key, filled by a recursive call, so rows may hold
            // entries of their own.
            if (kv[i + 1] instanceof Object[][]) {
                for (Object[] row : (Object[][]) kv[i + 1]) {
                    set(o.getDynamicObjectCollection((String) kv[i]).addNew(), row);
                }
            } else {
                o.set((String) kv[i], kv[i + 1]);
            }
        }
    }

    /** An in-bill (in = true, dir = inway) or an out-bill (dir = outdirection) with one line of item; serialqty = sns. */
    public static DynamicObject bill(boolean in, String dir, long item, String lot, int qty, String... sns) {
        // In-bills and out-bills name the same concepts with different keys (warehouse or stockid,
        // qty or quantity, subentryentity or chnloutbill_sn), so every keyed choice below switches
        // on in.
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject(in ? IN : OUT);
        set(b, "billno", "B" + (++no), "billstatus", "A", "billtypeid", in ? billType : outBillType, "org", org);
        if (in) {
            set(b, "inchannelid", channel, "saleorg", org, "inway", dir, "intype", "1", "instocktime", new Date(),
                    "settlecurrencyid", currency);
        } else {
            set(b, "outchannelid", channel, "outdirection", dir, "outdate", new Date(), "currencyid", currency);
        }
        // Exactly one entry row is added; owner and keeper are both the fixture's channel.
        DynamicObject e = b.getDynamicObjectCollection("billentry").addNew();
        set(e, "itemid", item, "lotnumber", lot, "unitid", unit, "baseunitid", unit, "ownertype", "ocdbd_channel",
                "ownerid", channel, "keepertype", "ocdbd_channel", "keeperid", channel);
        set(e, in ? "warehouse" : "stockid", warehouse, in ? "stockstatus" : "stockstatusid", status,
                in ? "stocktype" : "stocktypeid", type, in ? "qty" : "quantity", BigDecimal.valueOf(qty),
                in ? "baseqty" : "basequantity", BigDecimal.valueOf(qty), in ? "serialqty" : "snquantity",
                BigDecimal.valueOf(sns.length));
        // One serial row is added per sn, in the order given.
        for (String sn : sns) {
            e.getDynamicObjectCollection(in ? "subentryentity" : "chnloutbill_sn").addNew().set("serialnumber", sn);
        }
        return b;
    }

    static OperationResult op(String op, String entity, Object bill) {
        // Each call gets a new option, so no variable set for one operation carries over to the
        // next.
        return op(op, entity, bill, OperateOption.create());
    }

    public static OperationResult op(String op, String entity, Object bill, OperateOption option) {
        return OperationServiceHelper.executeOperate(op, entity, new Object[]{bill}, option);
    }

    /** Runs the operations in turn on the bill (a new bill, then its id), each of which must succeed; none given:
     * save, submit and audit. */
    public static long run(DynamicObject bill, String... ops) {
        String entity = bill.getDataEntityType().getName();
        // With no ops given, the bill goes through save, submit and audit.
        for (String op : ops.length == 0 ? new String[]{"save", "submit", "audit"} : ops) {
            // A bill whose id is still 0 is passed as the object; once it has an id, later
            // operations are given that id, read from the same object each time.
            OperationResult r = op(op, entity, bill.getLong("id") == 0L ? bill : bill.getLong("id"));
            // The first failing operation stops the run with the result in the message, so later
            // operations are not tried.
            assertTrue(r.isSuccess(), op + ": " + r);
        }
        return bill.getLong("id");
    }

    /**
     * Joins the validation messages with newlines and appends the result's own message with no
     * separator: validation "X" and message "Y" give "XY", and a null message adds nothing.
     */
    public static String errors(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"))
                + (r.getMessage() == null ? "" : r.getMessage());
    }

    static DynamicObject sn(String number) {
        return BusinessDataServiceHelper.loadSingle("ococic_snmainfile", "id", new QFilter("number", "=", number).toArray());
    }

    static DynamicObject lot(String number) {
        return BusinessDataServiceHelper.loadSingle("ococic_lot", "id", new QFilter("number", "=", number).toArray());
    }

    /** The channel account's base quantity for the item and lot (0 when no row). */
    static BigDecimal acc(long item, String lot) {
        // Sums baseqty over every account row of the item and lot, so several rows add up, and no
        // row at all gives BigDecimal.ZERO, the reduce identity.
        return QueryServiceHelper.query("ococic_channelinvacc", "baseqty", new QFilter("itemid", "=", item)
                .and("lotnum", "=", lot).toArray()).stream().map(r -> r.getBigDecimal("baseqty"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
