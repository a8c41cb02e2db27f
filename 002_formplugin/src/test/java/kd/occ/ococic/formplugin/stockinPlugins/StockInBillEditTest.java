/*
 * Runs the channel in-bill form through the stub FormHost on top of StockFormFixture's data, which
 * is re-seeded before each test. Each test opens a new bill with FormHost.openBill, changes values
 * through the DataModel and invokes operations on the FormView. It then asserts the defaults,
 * picker lists, derived row values, messages and operation results. The tests treat a null
 * operation result as a refused operation, and v.getMessages() collects every refusal in the order
 * it happened. Serial rows (subentryentity) sit under a billentry row, so the row needs an item
 * before newsubentry.
 */
package kd.occ.ococic.formplugin.stockinPlugins;

import static java.util.Arrays.asList;
import static kd.occ.ococic.formplugin.stockinPlugins.StockFormFixture.*;
import static kd.occ.ococic.opplugin.stockbill.StockBillFixture.rec;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataModel;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;

/** The channel in-bill form as a user runs it, and the checks it makes on input and before operations. */
class StockInBillEditTest {

    @BeforeEach
    void setUp() {
        // init clears the DataStore and seeds the data again, so ids and serial masters from one
        // test never reach the next. The current user is 7, whose cuser record allows CH alone.
        init();
    }

    @Test
    void newBillDefaultsRowItemAndQuantityFillTheRowThenSubmit() {
        // A new bill, opened with no id, is expected to take user 7's only channel CH as
        // in-channel, with the org, sell-org channel INNER, sale org and currency following from
        // CH.
        FormView v = FormHost.openBill(IN, null);
        DataModel m = v.getModel();
        assertEquals(asList(ch), picker(v, "inchannelid", 0));
        assertEquals(asList(ch, org, inner, org, cny), ids(m.getDataEntity(), "inchannelid", "org", "sellorgchannel", "saleorg", "settlecurrencyid"));
        // Both values are expected as "1"; the in-way matches the indirection "1" stored for
        // default bill type 1101.
        assertEquals("1 1", m.getValue("inway") + " " + m.getValue("intype"));
        // The settle currency is filled from CH and is expected to be locked.
        assertFalse(v.isEnabled("settlecurrencyid", 0));

        v.invokeOperation("newentry");
        // The item picker lists only A, because each channel_authorize record lists A alone in its
        // itementry.
        assertEquals(asList(item), picker(v, "itemid", 0));
        assertEquals(asList(wh), picker(v, "warehouse", 0));
        m.setValue("itemid", item, 0);
        m.setValue("qty", new BigDecimal(5), 0);
        DynamicObject row = m.getEntryRowEntity("billentry", 0);
        // Item A fills the row from the item and the channel: box for stock, assist and serial
        // units, pcs as base unit, CH's default W1 with its default L1, the preset status and
        // type, and CH as owner and keeper.
        assertEquals(asList(material, box, pcs, box, box, wh, loc, status, type, ch, ch), ids(row, "materialid", "unitid",
                "baseunitid", "assistunitid", "serialunit", "warehouse", "locationid", "stockstatus", "stocktype", "ownerid", "keeperid"));
        // Box converts to pcs with numerator 10 over denominator 1, so 5 box gives 50 pcs. Assist
        // and serial units are also box, so both stay 5.
        assertEquals("50 5 5", qtys(row, "baseqty", "assistqty", "serialqty"));
        assertEquals("ocdbd_channel", row.getString("keepertype"));
        assertFalse(v.isEnabled("ownerid", 0));
        long onWay = sn("SN1", "1");
        sn("SN2", "2");
        FormHost.click(v, "serialnumber");
        // Of the two masters, only SN1 (status "1") is listed for the in-bill; SN2 with status "2"
        // is left out.
        assertEquals(asList(onWay), shown(v));
        v.invokeOperation("newsubentry");
        // Picking a master for the new sub-row copies its number into serialnumber.
        m.setValue("serialid", onWay, 0);
        assertEquals("SN1", m.getValue("serialnumber", 0));

        OperationResult r = v.invokeOperation("submit");
        assertTrue(r.isSuccess(), String.valueOf(r));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(m.getDataEntity().getPkValue(), IN).getString("billstatus"));
    }

    @Test
    void checksOnInputAndBeforeOperations() {
        FormView v = FormHost.openBill(IN, null);
        // Without an in-channel, newentry and the supply-channel picker are both refused. The
        // three messages are expected in this exact order.
        v.getModel().setValue("inchannelid", null);
        assertNull(v.invokeOperation("newentry"));
        assertTrue(FormHost.f7(v, "supplychannelid", 0).isCancel());
        assertEquals(asList("请先选择入库渠道", "请先维护销售组织。", "请先选择入库渠道"), v.getMessages());

        v = FormHost.openBill(IN, null);
        DataModel m = v.getModel();
        v.invokeOperation("newentry");
        m.setValue("itemid", item, 0);
        v.invokeOperation("newsubentry");
        assertEquals(1, m.getEntryRowCount("subentryentity"));
        m.setValue("itemid", other, 0);     // 换商品清空序列号
        assertEquals(0, m.getEntryRowCount("subentryentity"));
        // Item B has enableserial false, so a serial row is refused; this gives the first message
        // below.
        assertNull(v.invokeOperation("newsubentry"));
        rec("ococic_lot", "itemid", other, "number", "L9", "enable", "0");
        // The leading space is expected to be trimmed (see the lotnumber check below), and L9
        // being disabled for B gives the second message.
        m.setValue("lotnumber", " L9", 0);
        m.setValue("warehouse", null, 0);
        // With no warehouse, the location picker is cancelled and asks for a warehouse first.
        assertTrue(FormHost.f7(v, "locationid", 0).isCancel());
        // Submit is refused because B is not in CH's sellable items; the message names row 1.
        assertNull(v.invokeOperation("submit"));
        assertEquals(asList("商品未启用序列号管理，不允许录入序列号。", "商品B的批号L9被禁用,请先启用此批号", "请先选择仓库",
                "第1行，商品不在此渠道可销范围内，请检查。"), v.getMessages());
        assertEquals("L9", m.getValue("lotnumber", 0));
        assertEquals(0L, m.getDataEntity().getPkValue());      // 未提交

        // Changing the in-channel while rows exist raises a confirm; answering Yes removes every
        // row.
        m.setValue("inchannelid", oc);
        assertEquals("入库渠道发生变更，是否删除分录？", v.getConfirms().get(0).message);
        FormHost.answerConfirm(v, MessageBoxResult.Yes);
        assertEquals(0, m.getEntryRowCount("billentry"));

        BeforeImportDataEventArgs imported = FormHost.importData(FormHost.openBill(IN, null),
                JSON.parseObject("{\"billentry\": [{\"warehouse\": {\"number\": \"W1\"}}]}"));
        assertTrue(imported.isCancel());
        // W1 has locations enabled, but the imported row names no location, so that row is
        // cancelled with its message under the key "0,0".
        assertEquals(asList("仓库启用仓位，仓位不存在，请修改."), imported.getCancelMessages().get("0,0"));
        imported = FormHost.importData(FormHost.openBill(IN, null), JSON.parseObject("{\"billentry\": [{\"qty\": 1}]}"));
        assertFalse(imported.isCancel());       // 未给仓库的分录照常引入
    }

    @Test
    void billTypeChangeRereadsTheInWay() {
        // A second bill type whose parameter carries indirection "2".
        long returnType = rec("bos_billtype", "number", "ococic_in_sys002");
        rec("ococic_inbill_parm", "billtypeid", returnType, "indirection", "2");
        DataModel m = FormHost.openBill(IN, null).getModel();
        // Switching the bill type reads its parameter again, so inway changes from "1" to "2".
        m.setValue("billtypeid", returnType);
        assertEquals("2", m.getValue("inway"));
    }

    @Test
    void unauditOfABillMadeFromADeliveryRecordDeletesItAndClosesTheForm() {
        FormView v = FormHost.openBill(IN, null);
        DataModel m = v.getModel();
        v.invokeOperation("newentry");
        m.setValue("itemid", item, 0);
        m.setValue("qty", BigDecimal.ONE, 0);
        // The source entity is set straight on the row entity, marking the row as coming from a
        // delivery record.
        m.getEntryRowEntity("billentry", 0).set("srcbillentity", "ocbsoc_delivery_record");
        m.setValue("billno", "IN-1");
        m.setValue("instocktime", new Date());
        v.invokeOperation("newsubentry");
        // The serial number is typed in, because this test creates no serial masters to pick from.
        m.setValue("serialnumber", "SN9", 0);
        for (String op : asList("submit", "audit", "unaudit")) {
            assertTrue(v.invokeOperation(op).isSuccess(), op);
        }
        // After unaudit the form is expected to close itself, and the stored bill is gone.
        assertTrue(v.isClosed());
        assertNull(BusinessDataServiceHelper.loadSingle(m.getDataEntity().getPkValue(), IN));
    }
}
