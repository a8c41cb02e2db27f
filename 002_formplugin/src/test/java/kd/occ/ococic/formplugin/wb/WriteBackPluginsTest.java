/*
 * Builds channel bills with BotpFixture, links their first row to a sale order, delivery record or
 * return order, runs operations, then reloads the source and checks the quantities and statuses
 * written back. The tests rely on run(bill) with no operation names leaving the bill audited, and
 * on load re-reading the stored record. A derived order is a second sale or return order whose row
 * points at an origin row through srcbillentity, srcbillid and srcbillentryid. It lets the tests
 * check that the origin row adds up every derived order. init also stocks 10 of lot L1 through an
 * audited in-bill before each test.
 */
package kd.occ.ococic.formplugin.wb;

import static kd.occ.ococic.formplugin.wb.BotpFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Audit/unaudit of a channel bill writes back to the source rows its entry links to. */
class WriteBackPluginsTest {

    @BeforeEach
    void setUp() {
        init();
    }

    /**
     * compareTo ignores scale, so 2 and 2.00 match; the failure message shows the key and the
     * actual value.
     */
    static void assertQty(int expected, DynamicObject row, String key) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(row.getBigDecimal(key)), key + " " + row.getBigDecimal(key));
    }

    private static DynamicObject first(DynamicObject bill, String entry) {
        return bill.getDynamicObjectCollection(entry).get(0);
    }

    /** An in-bill of qty whose row links to a new order (sale or return order) whose one row derives from originRow. */
    private static DynamicObject fromDerived(String entity, DynamicObject origin, DynamicObject originRow, int qty) {
        // The derived order is saved once by saleOrder or returnOrder, then saved again after its
        // row is pointed at the origin row, so that link is stored before the in-bill links to it.
        DynamicObject derived = SO.equals(entity) ? saleOrder(qty) : returnOrder(qty);
        set(first(derived, "itementry"), "srcbillentity", entity, "srcbillid", origin.getPkValue(), "srcbillentryid",
                originRow.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{derived});
        return link(bill(true, "1", lotItem, qty), entity, derived, first(derived, "itementry"));
    }

    @Test
    void inBillAuditSignsDeliveryRecordAndSaleOrder() {
        DynamicObject so = saleOrder(2);
        shipToCustomer(so);
        DynamicObject dr = record();
        // Two serials were shipped; this in-bill signs only SN-1, quantity 1, against the delivery
        // detail row.
        long in = run(link(bill(true, "1", snItem, 1, "SN-1"), DR, dr, first(dr, "deliverydetail")));
        DynamicObject rec = load(DR, dr.getPkValue());
        assertEquals("C", rec.getString("billstatus"));
        // The signer is the request's current user 7, and only the first serial sub-row is flagged
        // as signed.
        assertEquals(7L, rec.getLong("signer_id"));
        assertNotNull(rec.getDate("signtime"));
        assertQty(1, first(rec, "deliverydetail"), "signqty");
        DynamicObject sn1 = first(first(rec, "deliverydetail"), "subentryentity");
        assertTrue(sn1.getBoolean("issign"));
        assertFalse(first(rec, "deliverydetail").getDynamicObjectCollection("subentryentity").get(1).getBoolean("issign"));
        // An in-bill of 2 against the order row matches its approved base quantity of 2, and the
        // order's sign and bill statuses are expected to change.
        run(link(bill(true, "1", lotItem, 2), SO, so, first(so, "itementry")));
        DynamicObject order = load(SO, so.getPkValue());
        assertQty(2, first(order, "itementry"), "totalinstockbaseqty");
        assertEquals("D", order.getString("signstatus"));
        assertEquals("F", order.getString("billstatus"));

        // Unaudit reverses the record: status back to B, signer cleared to 0 and SN-1 no longer
        // signed.
        run(load(IN, in), "unaudit");
        rec = load(DR, dr.getPkValue());
        assertEquals("B", rec.getString("billstatus"));
        assertEquals(0L, rec.getLong("signer_id"));
        assertFalse(first(first(rec, "deliverydetail"), "subentryentity").getBoolean("issign"));
    }

    @Test
    void serialsSignedOnlyWhileTheirOwnInBillIsAudited() {
        shipToCustomer(saleOrder(2));
        DynamicObject dr = record();
        DynamicObject a = link(bill(true, "1", snItem, 1, "SN-1"), DR, dr, first(dr, "deliverydetail"));
        // Bill a is only saved, so SN-1 stays unsigned while bill b's audit signs SN-2.
        run(a, "save");
        long b = run(link(bill(true, "1", snItem, 1, "SN-2"), DR, dr, first(dr, "deliverydetail")));
        DynamicObject sns = first(load(DR, dr.getPkValue()), "deliverydetail");
        assertFalse(first(sns, "subentryentity").getBoolean("issign"));
        assertTrue(sns.getDynamicObjectCollection("subentryentity").get(1).getBoolean("issign"));
        run(a, "submit", "audit");
        // After a is audited and b unaudited the flags swap, so each serial follows the audit
        // state of its own in-bill.
        run(load(IN, b), "unaudit");
        sns = first(load(DR, dr.getPkValue()), "deliverydetail");
        assertTrue(first(sns, "subentryentity").getBoolean("issign"));
        assertFalse(sns.getDynamicObjectCollection("subentryentity").get(1).getBoolean("issign"));
    }

    @Test
    void originSaleOrderSumsEveryDerivedOrder() {
        DynamicObject soType = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        soType.set("id", SO);
        SaveServiceHelper.save(new DynamicObject[]{soType});
        DynamicObject origin = saleOrder(3);
        // Two derived orders of 1 and 2 from the same origin row, each with an audited in-bill,
        // give the origin 1 + 2 = 3 in stock and signed.
        run(fromDerived(SO, origin, first(origin, "itementry"), 1));
        run(fromDerived(SO, origin, first(origin, "itementry"), 2));
        DynamicObject order = load(SO, origin.getPkValue());
        assertQty(3, first(order, "itementry"), "totalinstockbaseqty");
        assertQty(3, first(order, "itementry"), "totalsignedbaseqty");
        assertEquals("D", order.getString("signstatus"));
    }

    @Test
    void inBillAuditSetsPurchaseReturnStatus() {
        DynamicObject ro = returnOrder(4);
        // An in-bill for the full base quantity of 4 sets purreturnstatus to E; unaudit sets it
        // back to A.
        long in = run(link(bill(true, "1", lotItem, 4), RO, ro, first(ro, "itementry")));
        DynamicObject order = load(RO, ro.getPkValue());
        assertQty(4, first(order, "itementry"), "sumpurreturnbaseqty");
        assertEquals("E", order.getString("purreturnstatus"));
        run(load(IN, in), "unaudit");
        assertEquals("A", load(RO, ro.getPkValue()).getString("purreturnstatus"));
    }

    @Test
    void inBillSaveAndDeleteRollJoinQuantityUpToTheOriginReturnOrder() {
        DynamicObject origin = returnOrder(4);
        DynamicObject ro = returnOrder(4);
        set(first(ro, "itementry"), "srcbillentity", RO, "srcbillid", origin.getPkValue(), "srcbillentryid",
                first(origin, "itementry").getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{ro});
        DynamicObject bill = link(bill(true, "1", lotItem, 3), RO, ro, first(ro, "itementry"));
        // Saving the in-bill of 3 against the derived order raises the origin's join quantity to
        // 3.
        run(bill, "save");
        assertQty(3, first(load(RO, origin.getPkValue()), "itementry"), "joinpurreturnbaseqty");
        first(bill, "billentry").set("baseqty", BigDecimal.ONE);
        // Saving again with base quantity 1 replaces the earlier 3 instead of adding to it, and
        // the delete then takes it to 0.
        assertTrue(op("save", IN, bill, null).isSuccess());
        assertQty(1, first(load(RO, origin.getPkValue()), "itementry"), "joinpurreturnbaseqty");
        run(bill, "delete");
        assertQty(0, first(load(RO, origin.getPkValue()), "itementry"), "joinpurreturnbaseqty");
    }

    @Test
    void originReturnOrderSumsEveryDerivedOrder() {
        DynamicObject origin = returnOrder(4);
        origin.getDynamicObjectCollection("itementry").addNew().set("baseqty", BigDecimal.valueOf(4));
        SaveServiceHelper.save(new DynamicObject[]{origin});
        DynamicObject row1 = first(origin, "itementry"), row2 = origin.getDynamicObjectCollection("itementry").get(1);
        long a = run(fromDerived(RO, origin, row1, 1), "save", "submit");
        long b = run(fromDerived(RO, origin, row2, 2), "save", "submit");
        // Both bills are audited by a single executeOperate call; the origin's first row then sums
        // only a's quantity of 1.
        assertTrue(OperationServiceHelper.executeOperate("audit", IN, new Object[]{a, b}, null).isSuccess());
        assertQty(1, row(RO, origin.getPkValue(), "itementry"), "sumpurreturnbaseqty");
        // A further derived order of 2 on row 1 brings row 1 to 1 + 2 = 3 for both sum and join,
        // while row 2 keeps the 2 from bill b.
        run(fromDerived(RO, origin, row1, 2));
        DynamicObject order = load(RO, origin.getPkValue());
        assertQty(3, first(order, "itementry"), "sumpurreturnbaseqty");
        assertQty(3, first(order, "itementry"), "joinpurreturnbaseqty");
        assertQty(2, order.getDynamicObjectCollection("itementry").get(1), "sumpurreturnbaseqty");
        assertEquals("D", order.getString("purreturnstatus"));
    }

    @Test
    void outBillAuditSetsSaleOrderStatus() {
        DynamicObject so = saleOrder(2);
        // The out-bill links to the order's delivery sub-row, not to the item row, and 2 out of 2
        // approved sets the statuses to E and B.
        long out = run(link(bill(false, "1", lotItem, 2), SO, so, first(first(so, "itementry"), "subentryentity")));
        DynamicObject order = load(SO, so.getPkValue());
        assertQty(2, first(order, "itementry"), "totaloutstockbaseqty");
        assertEquals("E", order.getString("billstatus"));
        assertEquals("B", order.getString("signstatus"));
        // Unaudit restores the order to C and A.
        run(load(OUT, out), "unaudit");
        order = load(SO, so.getPkValue());
        assertEquals("C", order.getString("billstatus"));
        assertEquals("A", order.getString("signstatus"));
    }

    @Test
    void outBillAuditSetsSaleReturnStatus() {
        DynamicObject ro = returnOrder(5);
        // An out-bill of 2 against a return order of 5 sets salereturnstatus to D; unaudit sets it
        // back to A.
        long out = run(link(bill(false, "1", lotItem, 2), RO, ro, first(ro, "itementry")));
        DynamicObject order = load(RO, ro.getPkValue());
        assertQty(2, first(order, "itementry"), "sumsalereturnbaseqty");
        assertEquals("D", order.getString("salereturnstatus"));
        run(load(OUT, out), "unaudit");
        assertEquals("A", load(RO, ro.getPkValue()).getString("salereturnstatus"));
    }
}
