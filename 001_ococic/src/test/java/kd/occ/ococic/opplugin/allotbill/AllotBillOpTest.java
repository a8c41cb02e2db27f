/*
 * Drives the allot bill through the host's save, submit, audit and import operations against the
 * in-memory DataStore. It checks the stored bill rows, the single result-quantity pool, the
 * per-channel results and the logs. Each test starts from an emptied store. The bill builder fixes
 * stock org, warehouse, material and unit, so rows share one pool unless a test changes a field.
 * control writes the org's allot control type before audits whose outcome depends on it, and audit
 * always saves and submits first, asserting both succeed.
 */
package kd.occ.ococic.opplugin.allotbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.util.Arrays.asList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormHost;

/** Allot bill save, audit and import through the host. */
class AllotBillOpTest {
    /**
     * Entity number used for every operation run and every DataStore lookup in this class.
     */
    private static final String BILL = "ococic_allotbill";
    /**
     * Used as the bill org, as each row's stock org and as the org the control parameter is saved
     * for.
     */
    private static final long ORG = 11L;

    @BeforeEach
    void clear() {
        // Later checks such as scan(...).get(0) and exact sizes rely on the store holding only
        // what the current test wrote.
        DataStore.clear();
    }

    /** A bill with one row per item (stock org, warehouse, material, unit fixed); each row gets the channels. */
    private static DynamicObject bill(String updateType, int qty, long[] items, long... channels) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        // newId keeps bill numbers distinct when one test builds several bills.
        bill.set("billno", "AB-" + DataStore.newId());
        bill.set("org", ORG);
        bill.set("updatetype", updateType);
        // Adds one row per item, so an empty items array yields a bill with no rows, the case the
        // last save check in saveRefusesDuplicateAndEmptyRows uses.
        for (long item : items) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("stockorg", ORG);
            row.set("warehouse", 12L);
            row.set("material", 13L);
            row.set("baseunit", 14L);
            row.set("item", item);
            row.set("calculatetype", "A");
            row.set("baseqty", qty);
            // With no channels the subentry stays empty, which save reports as empty channel data.
            for (long channel : channels) {
                row.getDynamicObjectCollection("subentryentity").addNew().set("channel", channel);
            }
        }
        return bill;
    }

    private static DynamicObject bill(String updateType, int qty) {
        // Default bill: one row for item 15 with channels 21 and 22, the values behind the keys
        // expected in saveFillsKeysOfImportedRows.
        return bill(updateType, qty, new long[]{15L}, 21L, 22L);
    }

    private static OperationResult run(String op, Object bill, boolean ignoreWarn) {
        OperateOption option = OperateOption.create();
        // The flag travels as the string "true" or "false"; with true, a warning-level audit check
        // lets the audit go on (see the control type "2" case).
        option.setVariableValue("ignorewarn", String.valueOf(ignoreWarn));
        // bill is the DynamicObject for save, and a pk value for submit and audit once the bill is
        // stored.
        return OperationServiceHelper.executeOperate(op, BILL, new Object[]{bill}, option);
    }

    private static List<String> messages(OperationResult result) {
        // Flattens both errors and validation info into their message strings, so tests can
        // compare exact message lists.
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    /** Saves and submits the bill, then audits it. */
    private static OperationResult audit(DynamicObject bill, boolean ignoreWarn) {
        // Save and submit never ignore warnings; only the audit gets the caller's flag.
        assertTrue(run("save", bill, false).isSuccess());
        assertTrue(run("submit", bill.getPkValue(), false).isSuccess());
        return run("audit", bill.getPkValue(), ignoreWarn);
    }

    private static String status(DynamicObject bill) {
        // Reads the stored copy, where the operations run by pk value leave the bill status.
        return DataStore.find(BILL, bill.getPkValue()).getString("billstatus");
    }

    private static DynamicObject pool() {
        // Takes the first pool; the audit test checks that exactly one pool exists when all rows
        // share the same keys.
        return DataStore.scan("ococic_allotresultqty").get(0);
    }

    private static void control(String type) {
        List<DynamicObject> params = DataStore.scan("ocdbd_sys_params");
        // Starts from a copy of the first stored parameter when there is one, otherwise from a new
        // object, then sets org and control type and saves it.
        DynamicObject param = params.isEmpty() ? BusinessDataServiceHelper.newDynamicObject("ocdbd_sys_params")
                : params.get(0).copy(true);
        param.set("org", ORG);
        param.set("allotcontroltype", type);
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    @Test
    void saveFillsKeysOfImportedRows() {
        DynamicObject bill = bill("A", 10);
        OperationResult result = run("save", bill, false);
        assertTrue(result.isSuccess(), result.toString());
        DynamicObject row = DataStore.find(BILL, bill.getPkValue()).getDynamicObjectCollection("entryentity").get(0);
        // skey joins stock org 11, warehouse 12, material 13, a 0 and base unit 14 with '#'.
        assertEquals("11#12#13#0#14", row.getString("skey"));
        // ckey joins the row's channels 21 and 22 with a comma, in subentry order.
        assertEquals("21,22", row.getString("ckey"));
        // pkey is skey, then item 15, then ckey, again joined with '#'.
        assertEquals("11#12#13#0#14#15#21,22", row.getString("pkey"));
        assertEquals("A", row.getString("allottype"));
        // sumbaseqty equals the single row's baseqty of 10 here.
        assertEquals(0, BigDecimal.TEN.compareTo(row.getBigDecimal("sumbaseqty")));
        // 比例为0、数量不为0时切换为按数量
        assertEquals("B", row.getString("calculatetype"));
    }

    @Test
    void saveRefusesDuplicateAndEmptyRows() {
        // Each case is a separate save: channel 21 twice in one row; two rows with the same item
        // and channels; a row with no channels; a bill with no rows.
        assertEquals(asList("渠道范围 存在 重复数据."), messages(run("save", bill("A", 10, new long[]{15L}, 21L, 21L), false)));
        assertEquals(asList("分配源,分配明细,渠道范围 存在重复数据."),
                messages(run("save", bill("A", 10, new long[]{15L, 15L}, 21L), false)));
        assertEquals(asList("渠道范围 存在 空数据."), messages(run("save", bill("A", 10, new long[]{15L}), false)));
        assertEquals(asList("分配源、分配明细、渠道范围为空。"), messages(run("save", bill("A", 10, new long[0]), false)));
        // None of the refused bills reached the store.
        assertTrue(DataStore.scan(BILL).isEmpty());
    }

    @Test
    void auditWritesResultsAndLogs() {
        DynamicObject first = bill("A", 10);
        DynamicObject second = bill("A", 5);
        // Both bills use update type A on the same keys, so audits add into one pool: 10 + 5 gives
        // the 15 checked below.
        assertTrue(audit(first, false).isSuccess());
        assertTrue(audit(second, false).isSuccess());
        // The audited second bill is in status C.
        assertEquals("C", status(second));
        assertEquals(1, DataStore.scan("ococic_allotresultqty").size());
        assertEquals(0, new BigDecimal(15).compareTo(pool().getBigDecimal("avbbaseqty")));
        List<DynamicObject> results = DataStore.scan("ococic_allotresult");
        // One result per channel (21 and 22); get(1) being channel 22 relies on scan order
        // following insertion order.
        assertEquals(2, results.size());
        assertEquals(22L, results.get(1).getLong("channel_id"));
        assertEquals(pool().getPkValue(), results.get(0).get("resultqtyid"));
        List<DynamicObject> logs = DataStore.scan("ococic_allotresultlog");
        // Two logs per audited bill, one per channel, so logs.get(2) is the second bill's first
        // log, pointing at the channel 21 result.
        assertEquals(4, logs.size());
        assertEquals(results.get(0).getPkValue(), logs.get(2).get("allotresultid"));
        assertEquals(second.getPkValue(), logs.get(2).get("billid"));
    }

    @Test
    void negativeAvailableQtyIsFatalUnderStrongAndAWarningUnderWarningControl() {
        audit(bill("A", 10), false);
        // Overwrites the pool after the first audit so that only 2 stays available against 8
        // reserved.
        DynamicObject pool = pool().copy(true);
        pool.set("reservebaseqty", 8);
        pool.set("avbbaseqty", 2);
        SaveServiceHelper.save(new DynamicObject[]{pool});

        control("1");
        DynamicObject strong = bill("B", 5);
        // Under control type "1" the audit fails even though ignoreWarn is true.
        assertEquals(asList("更新可销量结果表会产生负可用量,审核失败。"), messages(audit(strong, true)));
        // A failed audit leaves the bill submitted (status B).
        assertEquals("B", status(strong));
        // 累加不会产生负可用量
        assertTrue(audit(bill("A", 5), false).isSuccess());

        control("2");
        DynamicObject warned = bill("B", 5);
        assertEquals(asList("更新可销量结果表会产生负可用量,是否继续?"), messages(audit(warned, false)));
        assertEquals("B", status(warned));
        // The bill is already submitted, so only the audit is rerun, now ignoring the warning.
        assertTrue(run("audit", warned.getPkValue(), true).isSuccess());
        assertEquals("C", status(warned));
        // The warned audit went through and left the pool at -3 available.
        assertEquals(0, new BigDecimal(-3).compareTo(pool().getBigDecimal("avbbaseqty")));
    }

    @Test
    void rowsOfOnePoolAreCheckedTogether() {
        // Seeds the pool with 3 available before strong control is switched on.
        audit(bill("A", 3), false);
        control("1");
        // 两行仅基本单位不同，落在同一结果数量池：3-2-2 为负
        DynamicObject bill = bill("A", -2, new long[]{15L, 15L}, 21L, 22L);
        // Without a different unit the two rows would repeat the same item and channels, which
        // save refuses as duplicates (see saveRefusesDuplicateAndEmptyRows).
        bill.getDynamicObjectCollection("entryentity").get(1).set("baseunit", 16L);
        assertEquals(asList("更新可销量结果表会产生负可用量,审核失败。"), messages(audit(bill, false)));
        // The refused audit left the pool untouched at 3.
        assertEquals(0, new BigDecimal(3).compareTo(pool().getBigDecimal("avbbaseqty")));
    }

    @Test
    void hostImportSavesValidRowsAndLogsTheOthers() {
        List<ImportBillData> rows = new ArrayList<>();
        // The first argument is the import row number; the logger prefixes messages with it and
        // lists it among failed rows.
        rows.add(new ImportBillData(3, JSON.parseObject("{\"billno\":\"IMP1\",\"org\":11,\"updatetype\":\"A\","
                + "\"entryentity\":[{\"stockorg\":11,\"warehouse\":12,\"material\":13,\"baseunit\":14,\"item\":15,"
                + "\"calculatetype\":\"B\",\"baseqty\":7,\"subentryentity\":[{\"channel\":21}]}]}")));
        // Row 5 repeats channel 21 in one row and has no calculatetype.
        rows.add(new ImportBillData(5, JSON.parseObject("{\"billno\":\"IMP2\",\"org\":11,\"updatetype\":\"A\","
                + "\"entryentity\":[{\"stockorg\":11,\"warehouse\":12,\"material\":13,\"baseunit\":14,\"item\":15,"
                + "\"baseqty\":7,\"subentryentity\":[{\"channel\":21},{\"channel\":21}]}]}")));
        ImportLogger logger = new ImportLogger();
        // Imports both rows through the host; the valid bill is saved and the invalid one only
        // logged.
        FormHost.importBills(BILL, rows, logger);
        assertEquals(asList("5: 渠道范围 存在 重复数据."), logger.getMessages());
        assertEquals(asList(5), logger.getFailedRows());
        assertEquals(1, DataStore.scan(BILL).size());
        DynamicObject row = DataStore.scan(BILL).get(0).getDynamicObjectCollection("entryentity").get(0);
        // The saved row has allottype B; this bill's calculatetype is B.
        assertEquals("B", row.getString("allottype"));
        // With a single channel, ckey has no comma.
        assertEquals("21", row.getString("ckey"));
    }
}
