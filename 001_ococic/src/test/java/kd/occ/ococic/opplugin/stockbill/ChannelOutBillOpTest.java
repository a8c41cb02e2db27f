/*
 * Exercises the channel out-bill through the host's operations on stock that setUp puts in with an
 * audited in-bill. That in-bill holds serials SN-A and SN-B under lot L1, so the account for that
 * item and lot starts at 2. Forward out-bills (inway "1") take in-stock serials out and lower the
 * account. Return bills (inway "2") create their own lot and serials and raise it. Tests follow
 * serial status, lot, account and bill status across save, submit, audit, unaudit and delete. They
 * also check save and audit rejections, singly and in batches.
 */
package kd.occ.ococic.opplugin.stockbill;

import static kd.occ.ococic.opplugin.stockbill.StockBillFixture.*;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Channel out-bill save, audit (no order channel), unaudit, delete, on stock put in by an in-bill. */
class ChannelOutBillOpTest {

    @BeforeEach
    void setUp() {
        init();
        // Audited in-bill of two serials, giving the starting account of 2 for lot L1.
        run(bill(true, "1", snItem, "L1", 2, "SN-A", "SN-B"), "save", "submit", "audit");
    }

    private static void assertAcc(int expected, long item, String lot) {
        // The failure message shows the account value actually found.
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(acc(item, lot)), "account " + acc(item, lot));
    }

    private static DynamicObject entry(long billId) {
        return load(OUT, billId).getDynamicObjectCollection("billentry").get(0);
    }

    @Test
    void saveLinksForwardSerialsAndCreatesReturnLotAndSerials() {
        long fwd = run(bill(false, "1", snItem, "L1", 1, "SN-A"), "save");
        // A forward save links the serial already created by the in-bill.
        assertEquals(sn("SN-A").getLong("id"), entry(fwd).getDynamicObjectCollection("chnloutbill_sn").get(0).getLong("serialid_id"));
        long ret = run(bill(false, "2", snItem, "L2", 1, "SN-R"), "save");
        // A return save creates lot L2 and links it through lotid.
        assertEquals(lot("L2").getLong("id"), entry(ret).getLong("lotid_id"));
        assertEquals(sn("SN-R").getLong("id"), entry(ret).getDynamicObjectCollection("chnloutbill_sn").get(0).getLong("serialid_id"));
        // The return serial stays in status "1" until the return bill is audited.
        assertEquals("1", sn("SN-R").getString("snstatus"));
    }

    @Test
    void auditMovesSerialsAndChangesAccountByDirection() {
        long fwd = run(bill(false, "1", snItem, "L1", 1, "SN-A"), "save", "submit", "audit");
        assertEquals("C", load(OUT, fwd).getString("billstatus"));
        assertEquals("4", sn("SN-A").getString("snstatus"));
        // Forward audit of one serial: 2 - 1 = 1 left on L1.
        assertAcc(1, snItem, "L1");
        run(bill(false, "2", snItem, "L2", 1, "SN-R"), "save", "submit", "audit");
        assertEquals("2", sn("SN-R").getString("snstatus"));
        assertEquals(warehouse, sn("SN-R").getLong("channelstockid_id"));
        // The audited return raises the new lot L2 to 1.
        assertAcc(1, snItem, "L2");
    }

    @Test
    void batchAuditShowsTheAccountErrorOnlyOnItsBill() {
        long good = run(bill(false, "1", snItem, "L1", 1, "SN-A"), "save", "submit");
        // Together the two bills ask for 1 + 2 = 3 against the 2 in stock.
        long bad = run(bill(false, "1", snItem, "L1", 2, "SN-B"), "save", "submit");
        // 跳过校验器时，由审核操作自身的库存账户更新报出库存不足
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", "true");
        OperationResult r = OperationServiceHelper.executeOperate("audit", OUT, new Object[]{good, bad}, option);
        // Only the bad bill's pk carries an error.
        assertEquals(asList((Object) bad), r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue)
                .collect(Collectors.toList()), errors(r));
        // The account stays at 2, so the good bill's quantity was not taken either.
        assertAcc(2, snItem, "L1");
    }

    @Test
    void unauditRestoresSerialsAccountAndKeepsInBillLot() {
        long fwd = run(bill(false, "1", snItem, "L1", 1, "SN-A"), "save", "submit", "audit", "unaudit");
        assertEquals("A", load(OUT, fwd).getString("billstatus"));
        assertEquals("2", sn("SN-A").getString("snstatus"));
        assertAcc(2, snItem, "L1");
        // Unaudit of the out-bill leaves the in-bill's lot L1 in place.
        assertNotNull(lot("L1"));
    }

    @Test
    void deleteRemovesReturnSerialsAndLot() {
        long ret = run(bill(false, "2", snItem, "L2", 1, "SN-R"), "save", "delete");
        assertNull(load(OUT, ret));
        assertNull(sn("SN-R"));
        assertNull(lot("L2"));
        // The in-bill's serial SN-A is untouched by deleting the return bill.
        assertNotNull(sn("SN-A"));
    }

    @Test
    void saveRejectsZeroQuantityMissingLotAndSerialNotInStock() {
        // SN-C is only saved on an in-bill, never audited, so it is not in stock.
        run(bill(true, "1", snItem, "L3", 1, "SN-C"), "save");
        String msg = errors(op("save", OUT, bill(false, "1", snItem, "L3", 1, "SN-C")));
        assertTrue(msg.contains("第1行分录中商品编码为SN-ITEM的序列号SN-C不在库。"), msg);
        // Zero quantity is refused on its own, then a lot item without a lot number.
        assertEquals("第1行， 商品数量不正确，请检查。", errors(op("save", OUT, bill(false, "1", lotItem, "L1", 0))));
        assertEquals("第1行，未填写批号，请检查。", errors(op("save", OUT, bill(false, "1", lotItem, null, 1))));
        // A return of SN-A is refused because it is already in stock.
        msg = errors(op("save", OUT, bill(false, "2", snItem, "L1", 1, "SN-A")));
        assertTrue(msg.contains("第1行，序列号SN-A状态为“在库”，不允许重复入库，请检查。"), msg);
    }

    @Test
    void auditRejectsShortStockAndUnauditRejectsSerialMovedOn() {
        // Quantity 3 against an account of 2.
        long fwd = run(bill(false, "1", snItem, "L1", 3, "SN-A", "SN-B"), "save", "submit");
        String msg = errors(op("audit", OUT, fwd));
        assertTrue(msg.contains("渠道库存不足"), msg);
        // The refused audit left the account at 2.
        assertAcc(2, snItem, "L1");
        long ret = run(bill(false, "2", snItem, "L2", 1, "SN-R"), "save", "submit", "audit");
        // A forward out-bill takes the returned SN-R on, which blocks unaudit of the return bill.
        run(bill(false, "1", snItem, "L2", 1, "SN-R"), "save", "submit", "audit");
        msg = errors(op("unaudit", OUT, ret));
        assertTrue(msg.contains("的序列号已发生后续业务。"), msg);
    }

    @Test
    void saveChecksEveryBillOfABatch() {
        run(bill(true, "1", snItem, "L3", 1, "SN-C"), "save");
        // Four bills in one save; each later bill fails for its own reason, and the message must
        // report all of them.
        String msg = errors(OperationServiceHelper.executeOperate("save", OUT, new Object[]{
                bill(false, "1", lotItem, null, 1), bill(false, "1", lotItem, "NO-LOT", 1),
                bill(false, "1", snItem, "L1", 1, "SN-X"), bill(false, "1", snItem, "L3", 1, "SN-C")},
                OperateOption.create()));
        assertTrue(msg.contains("第1行，批号不存在，请检查。"), msg);
        assertTrue(msg.contains("第1行分录商品的序列号子分录，第1行不存在。"), msg);
        assertTrue(msg.contains("第1行分录中商品编码为SN-ITEM的序列号SN-C不在库。"), msg);
    }
}
