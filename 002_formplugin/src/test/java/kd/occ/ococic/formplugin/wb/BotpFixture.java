package kd.occ.ococic.formplugin.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ococic.opplugin.stockbill.StockBillFixture;

/** Base data of StockBillFixture plus a customer channel with its warehouse, stock of lot L1, and channel bills whose
 * rows link to sale orders, delivery records and return orders. */
public class BotpFixture extends StockBillFixture {
    /**
     * Entity numbers of the source bills that channel bill rows link to.
     */
    public static final String SO = "ocbsoc_saleorder", DR = "ocbsoc_delivery_record", RO = "ocbsoc_returnorder";
    public static long customer, custWarehouse;

    public static void init() {
        // The parent's init must run first; org, billType, channel, currency and the items come
        // from it.
        StockBillFixture.init();
        customer = rec("ocdbd_channel", "number", "CUST", "saleorg", org);
        rec("ocbsoc_saleorder_btparam", "billtypeid", billType, "tradetype", "A");
        custWarehouse = rec("ococic_warehouse", "number", "W2", "ownerchannelid", customer, "isdelivery", true,
                "isreturn", true, "enable", true, "status", "C");
        // Puts 10 of lotItem, lot L1, into stock through an audited in-bill of direction "1".
        run(bill(true, "1", lotItem, 10));
    }

    /** An in-bill (inway dir) or a forward/opposite out-bill (outdirection dir) of qty with lot L1 and the serials. */
    public static DynamicObject bill(boolean in, String dir, long item, int qty, String... sns) {
        // The lot is always L1.
        return bill(in, dir, item, "L1", qty, sns);
    }

    /** Links the bill's row to a source row as a push would (source bill id under srcbillid and sourceid). */
    public static DynamicObject link(DynamicObject bill, String src, DynamicObject srcBill, DynamicObject srcRow) {
        set(bill.getDynamicObjectCollection("billentry").get(0), "srcbillentity", src, "srcbillid", srcBill.getPkValue(),
                "sourceid", srcBill.getPkValue(), "srcbillentryid", srcRow.getPkValue());
        // The first billentry row is the one linked; the source bill id goes under both srcbillid
        // and sourceid.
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
        // Out-bills link to this delivery sub-row, while in-bills link to the item row.
        e.getDynamicObjectCollection("subentryentity").addNew();
        SaveServiceHelper.save(new DynamicObject[]{so});
        return so;
    }

    /** Stocks the serial item's SN-1, SN-2, then audits an out-bill of them to the customer, its row linked to the sale
     * order's delivery sub-row: the audit's confirmdelivery pushes a delivery record. Returns the out-bill's id. */
    public static long shipToCustomer(DynamicObject so) {
        // SN-1 and SN-2 are stocked first so the out-bill can ship them.
        run(bill(true, "1", snItem, 2, "SN-1", "SN-2"));
        DynamicObject bill = link(bill(false, "1", snItem, 2, "SN-1", "SN-2"), SO, so,
                so.getDynamicObjectCollection("itementry").get(0).getDynamicObjectCollection("subentryentity").get(0));
        // Only the order channel is changed after linking: the bill ships to CUST instead of the
        // default.
        bill.set("orderchannelid", customer);
        return run(bill);
    }

    /** The one delivery record. */
    public static DynamicObject record() {
        DynamicObject[] all = BusinessDataServiceHelper.load(DR, "id", null);
        // Fails unless exactly one delivery record exists.
        assertEquals(1, all.length);
        return all[0];
    }

    /** A return order with one row of base qty. */
    public static DynamicObject returnOrder(int baseQty) {
        DynamicObject ro = BusinessDataServiceHelper.newDynamicObject(RO);
        // The return order carries only a base quantity on its single row.
        ro.getDynamicObjectCollection("itementry").addNew().set("baseqty", BigDecimal.valueOf(baseQty));
        SaveServiceHelper.save(new DynamicObject[]{ro});
        return ro;
    }

    public static DynamicObject row(String entity, Object id, String entry) {
        // Reloads the record and returns the first row of the entry.
        return load(entity, id).getDynamicObjectCollection(entry).get(0);
    }
}
