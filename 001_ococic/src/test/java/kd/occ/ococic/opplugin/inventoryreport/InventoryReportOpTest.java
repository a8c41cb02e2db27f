/*
 * Runs the inventory report bill through the host's save, submit, audit and delete operations, and
 * checks lots, channel inventory accounts and bill status in the in-memory store. Each test clears
 * the store and saves two items, one with lots enabled and one without. The report builder puts
 * those item ids on rows given as flat (item, lot, qty) triples. run passes an already saved bill
 * by pk value, so later operations act on the stored bill. Tests cover lot reuse, zero-stock
 * submit warnings, per-dimension account balances, whole-batch audit failure and deletion of lots
 * created by save.
 */
package kd.occ.ococic.opplugin.inventoryreport;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataStore;

/** Inventory report save, submit, audit and delete through the host. */
class InventoryReportOpTest {
    private static final String BILL = "ococic_inventoryreport";
    /**
     * Store ids of the two items saved in setUp, which is why they are per-instance fields.
     */
    private long lotItem;
    private long plainItem;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        lotItem = item("I1", true);
        plainItem = item("I2", false);
    }

    private static long item(String number, boolean enableLot) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("ocdbd_iteminfo");
        item.set("number", number);
        item.set("enablelot", enableLot);
        item.set("material", 13L);
        item.set("baseunit", 14L);
        item.set("stockunit", 14L);
        // save returns the pk values in input order; the single item's pk is taken as a Long.
        return (Long) SaveServiceHelper.save(new DynamicObject[]{item})[0];
    }

    /** A report of channel 21 with one row per (item, lot, qty). */
    private static DynamicObject report(Object... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", "IR-" + DataStore.newId());
        bill.set("org", 11L);
        bill.set("reportchannelid", 21L);
        // Reads rows three values at a time; a length that is not a multiple of three throws
        // ArrayIndexOutOfBoundsException on the missing lot or qty.
        for (int i = 0; i < rows.length; i += 3) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("itemid", rows[i]);
            row.set("lotnumber", rows[i + 1]);
            row.set("qty", rows[i + 2]);
            // qty and baseqty are the same because the row unit and the base unit are both 14.
            row.set("baseqty", rows[i + 2]);
            row.set("unitid", 14L);
            row.set("baseunitid", 14L);
            row.set("warehouseid", 31L);
        }
        return bill;
    }

    private static OperationResult run(String op, Object bill, boolean ignoreWarn) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(ignoreWarn));
        // An id of 0 means the bill was never saved, so the object itself goes to the operation;
        // otherwise its pk is passed, e.g. submit after save.
        Object target = bill instanceof DynamicObject && ((DynamicObject) bill).getLong("id") != 0L
                ? ((DynamicObject) bill).getPkValue() : bill;
        return OperationServiceHelper.executeOperate(op, BILL, new Object[]{target}, option);
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    private static DynamicObject stored(DynamicObject bill) {
        return DataStore.find(BILL, bill.getPkValue());
    }

    private static long lotId(DynamicObject bill, int row) {
        // Reads the lot reference id of the stored row, which is 0 when the row holds no lot.
        return stored(bill).getDynamicObjectCollection("entryentity").get(row).getLong("lotnumberid_id");
    }

    @Test
    void saveCreatesOrFindsLots() {
        // Both rows give lot L9, but only the lot-enabled item gets one, so a single lot is
        // created.
        DynamicObject first = report(lotItem, "L9", 5, plainItem, "L9", 2);
        assertTrue(run("save", first, false).isSuccess());
        List<DynamicObject> lots = DataStore.scan("ococic_lot");
        assertEquals(1, lots.size());
        assertEquals("L9", lots.get(0).getString("number"));
        assertEquals(lots.get(0).getPkValue(), lotId(first, 0));
        // 未启用批号的商品不返回批号，lotnumberid 清空
        assertEquals(0L, lotId(first, 1));

        // A second save with the same item and lot number finds the existing lot instead of
        // creating one.
        DynamicObject second = report(lotItem, "L9", 1);
        assertTrue(run("save", second, false).isSuccess());
        assertEquals(1, DataStore.scan("ococic_lot").size());
        assertEquals(lotId(first, 0), lotId(second, 0));
    }

    @Test
    void submitWarnsOnZeroQuantity() {
        // Row 2 is the non-lot item with quantity 0, which is what the warning names.
        DynamicObject bill = report(lotItem, "L9", 5, plainItem, null, 0);
        assertTrue(run("save", bill, false).isSuccess());
        assertEquals(asList("第2行存在库存为0的分录，请确认"), messages(run("submit", bill, false)));
        // Without ignoring the warning the bill stays saved (status A).
        assertEquals("A", stored(bill).getString("billstatus"));
        assertTrue(run("submit", bill, true).isSuccess());
        assertEquals("B", stored(bill).getString("billstatus"));
        // After submit the lot item's row still holds its lot id.
        assertTrue(lotId(bill, 0) != 0L);
    }

    @Test
    void auditUpdatesChannelAccount() {
        DynamicObject bill = report(lotItem, "L9", 5);
        assertTrue(run("save", bill, false).isSuccess());
        assertTrue(run("submit", bill, false).isSuccess());
        assertTrue(run("audit", bill, false).isSuccess());
        assertEquals("C", stored(bill).getString("billstatus"));
        List<DynamicObject> accs = DataStore.scan("ococic_channelinvacc");
        assertEquals(1, accs.size());
        // The account is keyed to the report's channel 21.
        assertEquals(21L, accs.get(0).getLong("channelid_id"));
        assertEquals("L9", accs.get(0).getString("lotnum"));
        assertEquals(0, new BigDecimal(5).compareTo(accs.get(0).getBigDecimal("baseqty")));
        // 再次上报同一维度：账户结存为本单该维度各行上报数量之和（不累加原结存）
        DynamicObject again = report(lotItem, "L9", 1, lotItem, "L9", 3);
        assertTrue(run("save", again, false).isSuccess() && run("submit", again, false).isSuccess()
                && run("audit", again, false).isSuccess());
        // Balance is 1 + 3 = 4 from this bill alone, not 5 + 4.
        assertEquals(0, new BigDecimal(4).compareTo(DataStore.scan("ococic_channelinvacc").get(0).getBigDecimal("baseqty")));

        // 库存账户的校验信息以 errorcode_001 返回，整批不审核
        DynamicObject negative = report(plainItem, null, -1);
        // Quantity -1 on the item without lots.
        assertTrue(run("save", negative, false).isSuccess());
        assertTrue(run("submit", negative, false).isSuccess());
        OperationResult result = run("audit", negative, false);
        assertFalse(result.isSuccess());
        // The message names row 1 and item number I2.
        assertTrue(messages(result).get(0).startsWith("第1行商品I2渠道库存不足"), messages(result).toString());
        // The bill stays submitted.
        assertEquals("B", stored(negative).getString("billstatus"));
    }

    @Test
    void batchAuditShowsTheAccountErrorOnlyOnItsBill() {
        DynamicObject good = report(lotItem, "L9", 5);
        DynamicObject negative = report(plainItem, null, -1);
        for (DynamicObject bill : asList(good, negative)) {
            assertTrue(run("save", bill, false).isSuccess() && run("submit", bill, false).isSuccess());
        }
        // One audit with both pks and default options, so warnings are not ignored.
        OperationResult result = OperationServiceHelper.executeOperate("audit", BILL,
                new Object[]{good.getPkValue(), negative.getPkValue()}, OperateOption.create());
        // Only the negative bill's pk appears on the error and validation info.
        assertEquals(asList(negative.getPkValue()), result.getAllErrorOrValidateInfo().stream()
                .map(i -> i.getPkValue()).collect(Collectors.toList()), messages(result).toString());
        // 库存账户整批不更新，两单均不审核
        assertTrue(DataStore.scan("ococic_channelinvacc").isEmpty());
        // The good bill is not audited either.
        assertEquals("B", stored(good).getString("billstatus"));
    }

    @Test
    void deleteRemovesTheLotsItsSaveCreated() {
        // A lot saved up front, which the report's save is expected to find rather than create.
        DynamicObject manual = BusinessDataServiceHelper.newDynamicObject("ococic_lot");
        manual.set("number", "LA-MAN");
        manual.set("itemid", lotItem);
        SaveServiceHelper.save(new DynamicObject[]{manual});
        DynamicObject bill = report(lotItem, "L9", 5, lotItem, "LA-MAN", 1);
        assertTrue(run("save", bill, false).isSuccess());
        // Row 1 points at the existing lot, while row 0's lot L9 is created by save.
        assertEquals(manual.getPkValue(), lotId(bill, 1));
        assertTrue(run("delete", bill, false).isSuccess());
        assertTrue(DataStore.scan(BILL).isEmpty());
        // After delete only the lot saved up front remains; L9, created by the report's save, is
        // gone.
        assertEquals(asList(manual.getPkValue()), DataStore.scan("ococic_lot").stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList()));
        // No lot move track rows are left behind.
        assertTrue(DataStore.scan("ococic_lotmovetrack").isEmpty());
    }
}
