/*
 * Drives the physical-inventory query form, both as the allot bill's invimport opens it and as
 * opened directly with custom parameters. Two real-balance rows of material M1, 5 in BW1 and 7 in
 * BW2, are what the query lists. Choosing them and pressing OK closes the query and turns each row
 * into an allot source on the bill, and the detail percentages of those sources then drive the
 * flat rows.
 */
package kd.occ.ococic.formplugin.entityinv;

import static java.util.Arrays.asList;
import static kd.occ.ococic.formplugin.InvFormFixture.picker;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.stub.FormHost;
import kd.bos.stub.FormView;
import kd.occ.ococic.formplugin.InvFormFixture;
import kd.occ.ococic.opplugin.stockbill.StockBillFixture;

/** The physical-inventory picker, opened by the allot bill's invimport, returning rows to it. */
class EntityInvQueryPluginTest {
    private InvFormFixture f;

    @BeforeEach
    void setUp() {
        f = new InvFormFixture();
        StockBillFixture.rec("im_inv_realbalance", "org", f.org, "warehouse", f.bdWarehouse, "material", f.material,
                "unit", f.unit, "baseunit", f.unit, "qty", 5, "baseqty", 5);
        StockBillFixture.rec("im_inv_realbalance", "org", f.org, "warehouse", f.bdWarehouse2, "material", f.material,
                "unit", f.unit, "baseunit", f.unit, "qty", 7, "baseqty", 7);
    }

    /** The rows of an entry as lists of these values (paths into a first sub-row allowed), sorted: grouping leaves
     * their order open. */
    private static List<String> rows(Iterable<DynamicObject> rows, String... keys) {
        // Each row's values become one string such as "[a, b]", so rows compare as whole strings
        // once sorted.
        List<String> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(Arrays.stream(keys).map(k -> String.valueOf(row.get(k))).collect(Collectors.toList()).toString());
        }
        Collections.sort(values);
        return values;
    }

    @Test
    void twoSelectedRowsComeBackToTheAllotBillAsSources() {
        FormView allot = FormHost.openBill("ococic_allotbill", null);
        allot.invokeOperation("invimport");
        FormView query = FormHost.show(allot.getShownForms().get(0));
        // Scoping the query to I1 and O1 lists both balance rows, which are then selected as rows
        // 0 and 1.
        query.getModel().setValue("itemscope", new Object[]{f.item});
        query.getModel().setValue("stockorgscope", new Object[]{f.org});
        BillList list = query.getControl("billlistap");
        list.selectRows(0, 1);
        FormHost.click(query, "btnok");

        assertTrue(query.isClosed());
        String w1 = String.valueOf(f.bdWarehouse), w2 = String.valueOf(f.bdWarehouse2), item = String.valueOf(f.item);
        // Each source takes its warehouse, available quantity and allot quantity from the balance,
        // plus one detail of item I1 at 100% of that quantity: 5 for BW1 and 7 for BW2.
        assertEquals(asList(asList(w1, "5", "5", item, "100", "5").toString(),
                        asList(w2, "7", "7", item, "100", "7").toString()),
                rows(allot.getModel().getEntryEntity("sentryentity"), "warehouse1_id", "invbaseqty1", "allotbaseqty1",
                        "pentryentity.item2_id", "pentryentity.percent2", "pentryentity.baseqty2"));
        assertEquals(asList(asList(w1, item, "100", "5").toString(), asList(w2, item, "100", "7").toString()),
                rows(allot.getModel().getEntryEntity("entryentity"), "warehouse_id", "item_id", "percent", "baseqty"));

        // 两个分配源的明细各自改比例，平铺行（保存的分录）各自随之变化
        for (DynamicObject source : allot.getModel().getEntryEntity("sentryentity")) {
            // Clicking a source makes its details the ones pentryentity shows, so percent2 on row
            // 0 edits that source's only detail; seq is 1-based, hence the minus one.
            FormHost.rowClick(allot, "sentryentity", source.getInt("seq") - 1);
            allot.getModel().setValue("percent2", source.get("warehouse1_id").equals(f.bdWarehouse) ? 40 : 50, 0);
        }
        // Worked: 40% of 5 gives 2 in BW1 and 50% of 7 gives 3.5 in BW2, each in its own flat row.
        assertEquals(asList(asList(w1, "40", "2").toString(), asList(w2, "50", "3.5").toString()),
                rows(allot.getModel().getEntryEntity("entryentity"), "warehouse_id", "percent", "baseqty"));
    }

    @Test
    void pickerStartsFromCustomParamsAndChecksSelectionAndStockOrg() {
        // Opened without the allot bill, the form gets saleorgid and itemscope as custom
        // parameters, and the item picker then offers only I1.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ococic_entityinvquery");
        parameter.setCustomParam("saleorgid", f.org);
        parameter.setCustomParam("itemscope", asList(f.item));
        FormView query = FormHost.openBill(parameter);
        assertEquals(asList(f.item), picker(query, "itemscope", 0));
        // Both balance rows are listed from the start, without the user setting any scope.
        assertEquals(2, ((BillList) query.getControl("billlistap")).getData().size());
        // Pressing OK with nothing selected only shows a tip, and clearing the stock org makes the
        // warehouse picker refuse with a second tip.
        FormHost.click(query, "btnok");
        query.getModel().setValue("stockorgscope", null);
        assertNull(picker(query, "warehousescope", 0));
        assertEquals(asList("请至少选中一条数据后，再返回数据.", "请先选择库存组织。"), query.getTips());
    }
}
