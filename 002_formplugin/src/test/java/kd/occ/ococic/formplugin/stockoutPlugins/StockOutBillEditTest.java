/*
 * Runs the channel out-bill form through the stub FormHost on StockFormFixture's data, in the same
 * way as the in-bill tests. billWithRow is the usual starting point: order channel OC, one row and
 * an item on it. Row quantities derive from the quantity through material M's conversions, where
 * box is 10 pcs and tenth is 1/10 pcs. The tests also cover refusals before operations, the
 * confirm on a channel change and the range check on derived quantities.
 */
package kd.occ.ococic.formplugin.stockoutPlugins;

import static java.util.Arrays.asList;
import static kd.occ.ococic.formplugin.stockinPlugins.StockFormFixture.*;
import static kd.occ.ococic.opplugin.stockbill.StockBillFixture.rec;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.stub.DataModel;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;

/** The channel out-bill form as a user runs it, and the checks it makes on input and before operations. */
class StockOutBillEditTest {

    @BeforeEach
    void setUp() {
        init();
    }

    /** A new out-bill to OC with one row of the item. */
    private static FormView billWithRow(long itemId) {
        FormView v = FormHost.openBill(OUT, null);
        // The order channel has to be set before newentry; on a bill without it, newentry is
        // refused (see the first message in checksOnInputAndBeforeOperations).
        v.getModel().setValue("orderchannelid", oc);
        v.invokeOperation("newentry");
        v.getModel().setValue("itemid", itemId, 0);
        return v;
    }

    @Test
    void newBillDefaultsOrderChannelRowItemAndQuantityFillTheRow() {
        FormView v = FormHost.openBill(OUT, null);
        DataModel m = v.getModel();
        // Defaults come from CH, with INNER as sale-org channel. The outdirection "1" is the value
        // stored for default bill type 1201.
        assertEquals(asList(ch, org, inner, cny), ids(m.getDataEntity(), "outchannelid", "org", "saleorgchannelid", "currencyid"));
        assertEquals("1", m.getValue("outdirection"));
        // Only OC is offered, as CH is authorized to sell to OC alone.
        assertEquals(asList(oc), picker(v, "orderchannelid", 0));
        m.setValue("orderchannelid", oc);
        v.invokeOperation("newentry");
        assertEquals(asList(item), picker(v, "itemid", 0));
        m.setValue("itemid", item, 0);
        // The unit picker lists the base unit pcs plus the two multi-measure units of M.
        assertEquals(asList(pcs, box, tenth), picker(v, "unitid", 0));
        m.setValue("quantity", new BigDecimal(3), 0);
        DynamicObject row = m.getEntryRowEntity("billentry", 0);
        assertEquals(asList(material, box, pcs, box, box, wh, loc, ch, ch), ids(row, "materielid", "unitid", "baseunitid",
                "auxptyunitid", "snunit", "stockid", "stockaddrid", "ownerid", "keeperid"));
        // 3 box gives 3 × 10 = 30 pcs base; assist and serial units are box, so both are 3.
        assertEquals("3 30 3 3", qtys(row, "sendqty", "basequantity", "auxquantity", "snquantity"));
        assertFalse(v.isEnabled("org", 0));
        sn("SN1", "1");
        long inStock = sn("SN2", "2");
        FormHost.click(v, "serialnumber");
        // The out-bill lists only SN2 (status "2"), the opposite of the in-bill's choice.
        assertEquals(asList(inStock), shown(v));
    }

    @Test
    void checksOnInputAndBeforeOperations() {
        FormView v = FormHost.openBill(OUT, null);
        for (String op : asList("newentry", "save", "audit", "confirmdelivery")) {
            // On an empty bill each of the four operations is refused, in turn asking for an order
            // channel, at least one row, a submitted bill and an audited bill.
            assertNull(v.invokeOperation(op), op);
        }
        assertEquals(asList("请先选择要货渠道。", "至少要有一条分录。", "只允许对提交状态的单据进行审核。", "审核状态才能确认出库"), v.getMessages());

        v = billWithRow(other);
        DataModel m = v.getModel();
        // Item B gives three messages in turn: serial rows refused, save refused as out of the
        // sellable range, then a negative quantity rejected.
        assertNull(v.invokeOperation("newsubentry"));
        assertNull(v.invokeOperation("save"));
        m.setValue("quantity", new BigDecimal(-1), 0);
        assertEquals(asList("商品未启用序列号管理，不允许录入序列号。", "第1行，商品不在此渠道可销范围内，请检查。", "商品数量不能为负数,请检查."),
                v.getMessages());
        m.setValue("outchannelid", oc);
        assertEquals("出库渠道发生变更，是否删除分录？", v.getConfirms().get(0).message);
        FormHost.answerConfirm(v, MessageBoxResult.No);      // 保留分录：仓库、货主随新渠道
        // The kept row is expected to lose its warehouse and location (id 0), because the fixture
        // gives OC no warehouse, and to take OC as owner and keeper. The order channel is cleared
        // as well.
        assertEquals(asList(0L, oc, oc, 0L), ids(m.getEntryRowEntity("billentry", 0), "stockid", "ownerid", "keeperid", "stockaddrid"));
        assertEquals(0L, m.getValue("orderchannelid_id"));
    }

    @Test
    void billTypeChangeRereadsTheOutDirectionAndUnitChangeRecomputesTheQuantities() {
        long returnType = rec("bos_billtype", "number", "ococic_out_sys002");
        rec("ococic_outbill_parm", "billtypeid", returnType, "outdirection", "2");
        FormView v = billWithRow(item);
        DataModel m = v.getModel();
        m.setValue("billtypeid", returnType);
        // The new bill type's outdirection "2" replaces "1".
        assertEquals("2", m.getValue("outdirection"));
        m.setValue("quantity", new BigDecimal(20), 0);
        m.setValue("unitid", pcs, 0);      // 20 箱改为 20 个
        // 20 pcs is 20 base; assist and serial units are still box, so 20 / 10 = 2.
        assertEquals("20 20 2 2", qtys(m.getEntryRowEntity("billentry", 0), "sendqty", "basequantity", "auxquantity", "snquantity"));
    }

    @Test
    void assistantAndSerialQuantitiesAreRangeChecked() {
        FormView v = billWithRow(item);
        DataModel m = v.getModel();
        // Tenth units make the assist and serial quantities ten times the base quantity, pushing
        // them past the allowed range.
        m.setValue("unitid", pcs, 0);
        m.setValue("auxptyunitid", tenth, 0);
        m.setValue("snunit", tenth, 0);
        m.setValue("quantity", new BigDecimal("999999999999"), 0);   // 辅助数量 9999999999990 超限
        // Back to box for the assist unit, so only the serial quantity in tenths overflows on the
        // next value.
        m.setValue("auxptyunitid", box, 0);
        m.setValue("quantity", new BigDecimal("999999999998"), 0);   // 序列号数量 9999999999980 超限
        assertEquals(asList("数量超出精度限制，请确认数量", "数量超出精度限制，请确认数量"), v.getMessages());
        // The base quantity keeps the last input, while the overflowing serial quantity is
        // expected as 0.
        assertEquals("999999999998 0", qtys(m.getEntryRowEntity("billentry", 0), "basequantity", "snquantity"));
    }
}
