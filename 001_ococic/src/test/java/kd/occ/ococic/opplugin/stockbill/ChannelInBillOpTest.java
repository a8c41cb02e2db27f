/*
 * Exercises the channel in-bill through the host's operations, using the shared stock bill fixture
 * for setup, bill building, running and lookups. Each test starts from init(). A bill is built
 * with an in-bill or out-bill flag, an inway value ("1" forward, "2" reverse), an item, a lot
 * number, a quantity and serial numbers, then run through a chain of operations. Assertions follow
 * serial status, stock and channel, the lot, the channel account from acc and the move track rows
 * across save, submit, audit, unaudit and delete. Other tests cover rejected input and batches
 * where one bill's fault must not block the other.
 */
package kd.occ.ococic.opplugin.stockbill;

import static kd.occ.ococic.opplugin.stockbill.StockBillFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Channel in-bill save, submit, audit, unaudit, delete through the host's operation run. */
class ChannelInBillOpTest {

    @BeforeEach
    void setUp() {
        init();
    }

    private static DynamicObject entry(long billId) {
        // First billentry row of the stored in-bill with that id.
        return load(IN, billId).getDynamicObjectCollection("billentry").get(0);
    }

    @Test
    void saveCreatesLotAndOnWaySerialNumbersAndLinksThem() {
        // Quantity 2 matches the two serial numbers given.
        long id = run(bill(true, "1", snItem, "L1", 2, "SN-A", "SN-B"), "save");
        DynamicObject entry = entry(id);
        assertEquals(lot("L1").getLong("id"), entry.getLong("lotnumberid_id"));
        for (DynamicObject row : entry.getDynamicObjectCollection("subentryentity")) {
            DynamicObject sn = sn(row.getString("serialnumber"));
            assertEquals(sn.getLong("id"), row.getLong("serialid_id"));
            // Serials are in status "1" after save; audit moves them to "2".
            assertEquals("1", sn.getString("snstatus"));
            // Each serial records this bill's id in hbillid.
            assertEquals(id, sn.getLong("hbillid"));
        }
        assertEquals("A", load(IN, id).getString("billstatus"));
    }

    @Test
    void submitSetsStatusAndFillsLotAndSerialIds() {
        long id = run(bill(true, "1", snItem, "L1", 1, "SN-A"), "submit");
        assertEquals("B", load(IN, id).getString("billstatus"));
        assertEquals(lot("L1").getLong("id"), entry(id).getLong("lotnumberid_id"));
        assertEquals(sn("SN-A").getLong("id"), entry(id).getDynamicObjectCollection("subentryentity").get(0).getLong("serialid_id"));
    }

    @Test
    void auditPutsSerialNumbersInStockAndRaisesAccount() {
        long id = run(bill(true, "1", snItem, "L1", 2, "SN-A", "SN-B"), "save", "submit", "audit");
        assertEquals("C", load(IN, id).getString("billstatus"));
        assertEquals("2", sn("SN-A").getString("snstatus"));
        assertEquals(warehouse, sn("SN-B").getLong("channelstockid_id"));
        assertEquals(channel, sn("SN-B").getLong("channelid_id"));
        // The account for the item and lot L1 rises by the two audited serials.
        assertEquals(0, new BigDecimal(2).compareTo(acc(snItem, "L1")));
        // One move track row per audited serial.
        assertEquals(2, QueryServiceHelper.query("ococic_snmovetrack", "id", null).size());
        // 反向（inway 2）：在库序列号退出渠道，账户减少
        run(bill(true, "2", snItem, "L1", 1, "SN-A"), "save", "submit", "audit");
        assertEquals("5", sn("SN-A").getString("snstatus"));
        // The reverse bill of 1 takes the account from 2 to 1.
        assertEquals(0, BigDecimal.ONE.compareTo(acc(snItem, "L1")));
    }

    @Test
    void unauditReversesSerialNumbersLotAndAccountUntilTheBillIsSubmittedAgain() {
        // After unaudit the bill is back in status A, so it must be submitted again before it can
        // be audited.
        long id = run(bill(true, "1", snItem, "L1", 2, "SN-A", "SN-B"), "save", "submit", "audit", "unaudit");
        assertEquals("A", load(IN, id).getString("billstatus"));
        assertEquals("1", sn("SN-A").getString("snstatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(acc(snItem, "L1")));
        assertTrue(QueryServiceHelper.query("ococic_snmovetrack", "id", null).isEmpty());
        // Unaudit removed lot L1 along with the account and track changes.
        assertNull(lot("L1"));
        // Passing the loaded bill runs submit and audit on it again, which recreates lot L1 and
        // links the new id.
        run(load(IN, id), "submit", "audit");
        assertEquals(lot("L1").getLong("id"), entry(id).getLong("lotnumberid_id"));
        assertEquals("2", sn("SN-A").getString("snstatus"));
        run(bill(false, "1", snItem, "L1", 1, "SN-A"));
        // The out-bill of one serial leaves the re-audited account at 2 - 1 = 1.
        assertEquals(0, BigDecimal.ONE.compareTo(acc(snItem, "L1")));
    }

    @Test
    void deleteRemovesBillSerialNumbersAndLot() {
        long id = run(bill(true, "1", snItem, "L1", 1, "SN-A"), "save", "delete");
        assertNull(load(IN, id));
        assertNull(sn("SN-A"));
        assertNull(lot("L1"));
    }

    @Test
    void saveRejectsSerialQtyMismatchAndMissingCurrency() {
        DynamicObject bill = bill(true, "1", snItem, "L1", 3, "SN-A", "SN-B");
        // serialqty 3 against two serial rows gives the mismatch.
        bill.getDynamicObjectCollection("billentry").get(0).set("serialqty", 3);
        String msg = errors(op("save", IN, bill));
        assertTrue(msg.contains("第1行分录中商品编码为SN-ITEM的序列号数量和序列号表记录条数不一致。"), msg);
        // The refused save created no serial record.
        assertNull(sn("SN-A"));
        bill = bill(true, "1", snItem, "L1", 1, "SN-A");
        // Clears the settlement currency on an otherwise valid bill.
        bill.set("settlecurrencyid", null);
        assertEquals("缺少币别", errors(op("save", IN, bill)));
    }

    @Test
    void serialNumberAlreadyInStockIsRejected() {
        run(bill(true, "1", snItem, "L1", 1, "SN-A"), "save", "submit", "audit");
        // The same serial on a second in-bill is refused once the first bill is audited.
        String msg = errors(op("save", IN, bill(true, "1", snItem, "L1", 1, "SN-A")));
        assertTrue(msg.contains("第1行分录中商品编码为SN-ITEM的序列号SN-A已在库。"), msg);
    }

    @Test
    void unauditRefusedWhenSerialNumberMovedOnByLaterBill() {
        long in = run(bill(true, "1", snItem, "L1", 2, "SN-A", "SN-B"), "save", "submit", "audit");
        // This out-bill moves SN-A on, which blocks unaudit of the in-bill.
        run(bill(false, "1", snItem, "L1", 1, "SN-A"), "save", "submit", "audit");
        String msg = errors(op("unaudit", IN, in));
        assertTrue(msg.contains("商品编码为SN-ITEM的序列号已发生后续业务。"), msg);
        assertEquals("C", load(IN, in).getString("billstatus"));
        // The refused unaudit keeps the in-bill audited and leaves SN-A in status "4".
        assertEquals("4", sn("SN-A").getString("snstatus"));
    }

    private static OperationResult batch(String op, Object... bills) {
        // Passes the bills or pk values exactly as given, with default options.
        return OperationServiceHelper.executeOperate(op, IN, bills, OperateOption.create());
    }

    @Test
    void mixedBatchChecksEachBillsOwnSerialsAndKeepsTheReverseBillsLot() {
        // Gives lot L2 and serial SN-X that the reverse bill below refers to.
        run(bill(true, "1", snItem, "L2", 1, "SN-X"));
        DynamicObject fwd = bill(true, "1", snItem, "L1", 1, "SN-A"), rev = bill(true, "2", snItem, "L2", 1, "SN-X");
        long lot2 = lot("L2").getLong("id");
        // Points the reverse bill at the existing lot L2; save and submit must keep that id.
        rev.getDynamicObjectCollection("billentry").get(0).set("lotnumberid", lot2);
        OperationResult r = batch("save", fwd, rev);
        // Both bills succeed, so each bill is checked only against its own serials.
        assertEquals(2, r.getSuccessPkIds().size(), errors(r));
        assertEquals(lot2, entry(rev.getLong("id")).getLong("lotnumberid_id"));
        r = batch("submit", fwd.getLong("id"), rev.getLong("id"));
        assertEquals(2, r.getSuccessPkIds().size(), errors(r));
        assertEquals(lot2, entry(rev.getLong("id")).getLong("lotnumberid_id"));
    }

    @Test
    void serialRepeatedAcrossEntriesRejectsOnlyItsOwnBill() {
        DynamicObject dup = bill(true, "1", snItem, "L1", 1, "SN-A"), ok = bill(true, "1", snItem, "L1", 1, "SN-B");
        // Adds another fresh bill's entry, so this bill carries SN-A in two entries.
        dup.getDynamicObjectCollection("billentry").add(bill(true, "1", snItem, "L1", 1, "SN-A")
                .getDynamicObjectCollection("billentry").get(0));
        OperationResult r = batch("save", dup, ok);
        assertTrue(errors(r).contains("分录中序列号SN-A, 出现2次，请检查。"), errors(r));
        // Only the bill with the repeated serial is refused; the other is saved in status A.
        assertNull(load(IN, dup.getLong("id")));
        assertEquals("A", load(IN, ok.getLong("id")).getString("billstatus"));
    }
}
