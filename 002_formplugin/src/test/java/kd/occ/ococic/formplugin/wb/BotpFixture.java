package kd.occ.ococic.formplugin.wb;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataStore;

/** Base data, stock of lot L1, and channel bills whose rows link to sale orders, delivery records and return orders. */
public class BotpFixture {
    public static final String IN = "ococic_channelinbill", OUT = "ococic_channeloutbill", SO = "ocbsoc_saleorder",
            DR = "ocbsoc_delivery_record", RO = "ocbsoc_returnorder";
    public static long org, channel, customer, unit, snItem, lotItem, currency, billType, warehouse, custWarehouse;

    public static void init() {
        DataStore.clear();
        RequestContext.get().setCurrUserId(7L);
        org = rec("bos_org", "number", "ORG");
        channel = rec("ocdbd_channel", "number", "CH", "saleorg", org);
        customer = rec("ocdbd_channel", "number", "CUST", "saleorg", org);
        currency = rec("bd_currency", "number", "CNY", "amtprecision", 2);
        billType = rec("bos_billtype", "number", "T1");
        rec("ocbsoc_saleorder_btparam", "billtypeid", billType, "tradetype", "A");
        unit = rec("bd_measureunits", "number", "PCS");
        long material = rec("bd_material", "number", "M1", "baseunit", unit);
        snItem = rec("ocdbd_iteminfo", "number", "SN-ITEM", "material", material, "baseunit", unit, "stockunit", unit,
                "enableserial", true, "enablelot", true);
        lotItem = rec("ocdbd_iteminfo", "number", "LOT-ITEM", "material", material, "baseunit", unit, "stockunit", unit,
                "enablelot", true);
        warehouse = rec("ococic_warehouse", "number", "W1", "ownerchannelid", channel);
        custWarehouse = rec("ococic_warehouse", "number", "W2", "ownerchannelid", customer, "isdelivery", true,
                "isreturn", true, "enable", true, "status", "C");
        run(bill(true, "1", lotItem, 10));
    }

    public static long rec(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        set(o, kv);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getLong("id");
    }

    public static void set(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
    }

    /** An in-bill (inway dir) or a forward/opposite out-bill (outdirection dir) of qty with lot L1 and the serials. */
    public static DynamicObject bill(boolean in, String dir, long item, int qty, String... sns) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject(in ? IN : OUT);
        set(b, "billno", "B" + DataStore.newId(), "billstatus", "A", "billtypeid", billType, "org", org);
        if (in) {
            set(b, "inchannelid", channel, "saleorg", org, "inway", dir, "intype", "1", "instocktime", new Date(),
                    "settlecurrencyid", currency);
        } else {
            set(b, "outchannelid", channel, "outdirection", dir, "outdate", new Date(), "currencyid", currency);
        }
        DynamicObject e = b.getDynamicObjectCollection("billentry").addNew();
        set(e, "itemid", item, "lotnumber", "L1", "unitid", unit, "baseunitid", unit, "ownertype", "ocdbd_channel",
                "ownerid", channel, "keepertype", "ocdbd_channel", "keeperid", channel);
        set(e, in ? "warehouse" : "stockid", warehouse, in ? "qty" : "quantity", BigDecimal.valueOf(qty),
                in ? "baseqty" : "basequantity", BigDecimal.valueOf(qty), in ? "serialqty" : "snquantity",
                BigDecimal.valueOf(sns.length));
        for (String sn : sns) {
            e.getDynamicObjectCollection(in ? "subentryentity" : "chnloutbill_sn").addNew().set("serialnumber", sn);
        }
        return b;
    }

    /** Links the bill's row to a source row as a push would (source bill id under srcbillid and sourceid). */
    public static DynamicObject link(DynamicObject bill, String src, DynamicObject srcBill, DynamicObject srcRow) {
        set(bill.getDynamicObjectCollection("billentry").get(0), "srcbillentity", src, "srcbillid", srcBill.getPkValue(),
                "sourceid", srcBill.getPkValue(), "srcbillentryid", srcRow.getPkValue());
        return bill;
    }

    /** A sale order (approved base qty, tax price 11.3, rate 13) with one row and one delivery sub-row. */
    public static DynamicObject saleOrder(int approved) {
        DynamicObject so = BusinessDataServiceHelper.newDynamicObject(SO);
        set(so, "billstatus", "C", "signstatus", "A", "billtypeid", billType, "saleorgid", org, "settleorgid", org,
                "salechannelid", channel, "istax", true, "settlecurrencyid", currency, "basecurrencyid", currency,
                "exchangerate", BigDecimal.ONE);
        DynamicObject e = so.getDynamicObjectCollection("itementry").addNew();
        set(e, "approvebaseqty", BigDecimal.valueOf(approved), "taxprice", new BigDecimal("11.3"), "price", BigDecimal.TEN,
                "tax", new BigDecimal("2.6"), "taxrate", BigDecimal.valueOf(13));
        e.getDynamicObjectCollection("subentryentity").addNew();
        SaveServiceHelper.save(new DynamicObject[]{so});
        return so;
    }

    /** A shipped delivery record (close status A) with one row of 2 and serials SN-1, SN-X. */
    public static DynamicObject deliveryRecord() {
        DynamicObject dr = BusinessDataServiceHelper.newDynamicObject(DR);
        set(dr, "billstatus", "B", "closestatus", "A", "customer", channel);
        DynamicObject e = dr.getDynamicObjectCollection("deliverydetail").addNew();
        e.set("deliverqty", BigDecimal.valueOf(2));
        e.getDynamicObjectCollection("subentryentity").addNew().set("serialnumber", "SN-1");
        e.getDynamicObjectCollection("subentryentity").addNew().set("serialnumber", "SN-X");
        SaveServiceHelper.save(new DynamicObject[]{dr});
        return dr;
    }

    /** A return order with one row of base qty. */
    public static DynamicObject returnOrder(int baseQty) {
        DynamicObject ro = BusinessDataServiceHelper.newDynamicObject(RO);
        ro.getDynamicObjectCollection("itementry").addNew().set("baseqty", BigDecimal.valueOf(baseQty));
        SaveServiceHelper.save(new DynamicObject[]{ro});
        return ro;
    }

    public static OperationResult op(String op, String entity, Object bill, OperateOption option) {
        return OperationServiceHelper.executeOperate(op, entity, new Object[]{bill}, option);
    }

    /** Saves, submits and audits a new bill, or runs the given operations on a saved one; each must succeed. */
    public static long run(DynamicObject bill, String... ops) {
        String entity = bill.getDataEntityType().getName();
        if (bill.getLong("id") == 0L) {
            assertTrue(op("save", entity, bill, null).isSuccess());
            ops = new String[]{"submit", "audit"};
        }
        for (String op : ops) {
            OperationResult r = op(op, entity, bill.getLong("id"), null);
            assertTrue(r.isSuccess(), op + ": " + errors(r));
        }
        return bill.getLong("id");
    }

    public static String errors(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"))
                + (r.getMessage() == null ? "" : r.getMessage());
    }

    public static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    public static DynamicObject row(String entity, Object id, String entry) {
        return load(entity, id).getDynamicObjectCollection(entry).get(0);
    }
}
